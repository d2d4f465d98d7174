// Stand-in for the EvtaVio audio ad plugin: host language, only the values this project uses.
package enums;

public enum LanguageType { JAVA }
