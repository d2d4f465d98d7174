/*
 * Hands MaxController the MAX platform of this build: the Android one.
 */
package `in`.mellavo.admon

fun getMaxPlatform(): MaxPlatform {
    return AndroidMaxPlatform()
}
