/*
 * Audio ad units (rewarded and skippable) of the audio sources, by name. The audio sources
 * register their units here; an SDK init notice is only logged.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.model.adUnitModel.AdUnitAudio
import `in`.mellavo.admon.util.Logger

open class AudioAdModel {
    val nameToAdUnitMap: HashMap<String, AdUnitAudio> = HashMap()

    fun getAdUnitForName(adUnitName: String?): AdUnitAudio? = nameToAdUnitMap[adUnitName]

    fun onSdkInitialized(mediationSource: Int) {
        Logger.d("MultiMediation:", "audioAdModel: sdk initialized: $mediationSource")
    }
}

class AudioAdRewardedModel : AudioAdModel()

class AudioAdSkippableModel : AudioAdModel()
