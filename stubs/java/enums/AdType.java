// Stand-in for the EvtaVio audio ad plugin: ad type, only the values this project uses.
package enums;

public enum AdType { SKIPPABLE }
