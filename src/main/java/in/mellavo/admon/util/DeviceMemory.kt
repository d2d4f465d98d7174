/*
 * Free device memory in bytes, for Kotlin callers that name the top-level function
 * (custom adapter destroy tracking).
 */
package `in`.mellavo.admon.util

fun getAvailableMemory(): Long = DeviceUtil.INSTANCE.getAvailableMemory()
