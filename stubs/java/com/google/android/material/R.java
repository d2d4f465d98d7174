// Stand-in for Material Components' resource class (served only as an AAR): the one style id this
// project uses, pointed at a framework theme.
package com.google.android.material;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static final int l = android.R.style.Theme_DeviceDefault_Light;
    }
}
