/*
 * Audio ad lifecycle and toaster callbacks. Each has an empty default, so implementers override
 * only those they need.
 */
package `in`.mellavo.admon.callbacks

interface AudioMediationListeners {

    fun onAudioAdLoaded() {}

    fun onAudioAdDisplayed() {}

    fun onAudioAdClosed() {}

    fun showAudioAdToasterOnStart(intCount: Int, rvCount: Int) {}

    fun showAudioAdToasterOnEnd(audioTime: Int) {}

    fun updateAudioAdsGameSideRuntime(audioAdsGameSideRuntime: String) {}
}
