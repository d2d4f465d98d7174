/*
 * Keeps one MaxRewardedAd per ad unit ID and routes readiness checks, loads, shows and destroys
 * through it. Like AndroidMaxAppOpen it keeps three maps: ad unit ID to name, name to AdUnitRv,
 * and ad unit ID to the live ad object. createAdObj must run for a unit before isReady, load or
 * show; destroy drops the object so a later createAdObj builds a fresh one. Every SDK callback for
 * these objects, the reward included, goes to AndroidMaxController.
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxRewardedAd
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxRewardedVideos {
    private const val TAG = "Mediation: Max:"

    private val adUnitIdToNameMap = HashMap<String, String>() //key: adUnitId, value: Name
    private val nameToAdUnitMap = HashMap<String, AdUnitRv>() //key: Name, value: AdUnit Object
    private val adUnitIdToAdObjMap = HashMap<String, MaxRewardedAd>() // key: adUnitId value: Ad Object

    fun getAdUnitForName(name: String): AdUnitRv? {
        return nameToAdUnitMap[name]
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitRv> {
        return nameToAdUnitMap
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitRv?) {
        if (adUnit == null) {
            nameToAdUnitMap.remove(name)
            return
        }
        nameToAdUnitMap[name] = adUnit
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return adUnitIdToNameMap[adUnitId]
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name
        if (!MediationUtil.isValidString(adUnitIdToNameMap[adUnitId])) {
            Logger.e(TAG, "MaxRewardedVideos: Rewarded video updateAdUnitIdToNameMap could not write to map")
        }
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        val name = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(name)
    }

    // generating the base adObj
    fun createAdObj(adUnit: AdUnitRv) {
        // An existing object is kept as is, so repeated calls leave its listeners and load state
        // untouched.
        if (adUnitIdToAdObjMap[adUnit.adUnitId] != null) return

        val adObj = MaxRewardedAd.getInstance(adUnit.adUnitId, AdmonMediationSettings.instance.activity!!)

        // set listeners
        adObj.setRevenueListener(AndroidMaxController)
        adObj.setListener(AndroidMaxController)
        adObj.setAdReviewListener(AndroidMaxController)
        adObj.setRequestListener(AndroidMaxController)

        adUnitIdToAdObjMap[adUnit.adUnitId] = adObj
    }

    fun destroy(adUnit: AdUnitRv) {
        val adObj = adUnitIdToAdObjMap.remove(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e(TAG, "MaxRewardedVideos: adObj not present for rewarded video in destroy " + adUnit.name)
            return
        }
        adObj.destroy()
    }

    fun isReady(adUnit: AdUnitRv): Boolean {
        val adObj = adUnitIdToAdObjMap[adUnit.adUnitId]
        if (adObj == null) {
            Logger.e(TAG, "MaxRewardedVideos: adObj not present for rewarded video in isReady " + adUnit.name)
            return false
        }
        return adObj.isReady
    }

    /**
     * With useAmazon the object goes through AndroidMaxAmazon, which loads it once the APS bid is
     * in; otherwise it loads directly.
     */
    fun load(adUnit: AdUnitRv, useAmazon: Boolean): Boolean {
        val adObj = adUnitIdToAdObjMap[adUnit.adUnitId]
        if (adObj == null) {
            Logger.e(TAG, "MaxRewardedVideos: adObj not present for rewarded video in load " + adUnit.name)
            return false
        }
        if (useAmazon) {
            AndroidMaxAmazon.getAmazonRewardedVideoBids(adObj)
        } else {
            adObj.loadAd()
        }
        return true
    }

    fun show(adUnit: AdUnitRv): Boolean {
        val adObj = adUnitIdToAdObjMap[adUnit.adUnitId]
        if (adObj == null) {
            Logger.e(TAG, "MaxRewardedVideos: adObj not present for rewarded video in show " + adUnit.name)
            return false
        }
        adObj.showAd(adUnit.name)
        return true
    }
}
