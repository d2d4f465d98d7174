/*
 * Hands AudioController the audio platform of this build: the Android one.
 */
package `in`.mellavo.admon

fun getAudioPlatform(): AudioPlatform {
    return AndroidAudioPlatform()
}
