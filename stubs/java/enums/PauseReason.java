// Stand-in for the EvtaVio audio ad plugin: pause reason, only the values this project uses.
package enums;

public enum PauseReason { AppInBackground }
