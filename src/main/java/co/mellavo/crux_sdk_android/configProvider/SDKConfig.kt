/*
 * Holds one optional GlobalSettings value that callers can read or replace.
 */
package co.mellavo.crux_sdk_android.configProvider

public class SDKConfig(var g: GlobalSettings?)
