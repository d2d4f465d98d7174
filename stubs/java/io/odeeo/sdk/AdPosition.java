// Stand-in for the Odeeo audio ad SDK: icon positions, only the values this project uses.
package io.odeeo.sdk;

public final class AdPosition {
    private AdPosition() {}

    public enum IconPosition { CenterRight, CenterLeft, TopRight, TopLeft, BottomRight }
}
