// Stand-in for the EvtaVio audio ad plugin: banner size, only the values this project uses.
package enums;

public enum BannerSize { MEDIUM_RECTANGLE }
