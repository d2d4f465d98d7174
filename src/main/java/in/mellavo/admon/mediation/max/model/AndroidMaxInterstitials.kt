/*
 * Keeps one MaxInterstitialAd per ad unit ID and routes readiness checks, loads, shows, dynamic
 * bids and destroys through it. Like AndroidMaxAppOpen it keeps three maps: ad unit ID to name,
 * name to AdUnitIt, and ad unit ID to the live ad object. createAdObj must run for a unit before
 * isReady, load or show; destroy drops the object so a later createAdObj builds a fresh one. Every
 * SDK callback for these objects goes to AndroidMaxController.
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxInterstitialAd
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxInterstitials {
    private const val TAG = "Mediation: Max:"

    private val adUnitIdToNameMap = HashMap<String, String>() //key: adUnitId, value: Name
    private val nameToAdUnitMap = HashMap<String, AdUnitIt>() //key: Name, value: AdUnit Object
    private val adUnitIdToAdObjMap = HashMap<String, MaxInterstitialAd>() // key: adUnitId value: Ad Object

    /**
     * Ad unit id of the newest ad object created through createAdObj.
     */
    private var lastInitializedAdUnitId = ""

    fun getAdUnitForName(name: String): AdUnitIt? {
        return nameToAdUnitMap[name]
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt> {
        return nameToAdUnitMap
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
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
            Logger.e(TAG, "MaxInterstitials: Interstitial updateAdUnitIdToNameMap could not write to map")
        }
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        val name = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(name)
    }

    /**
     * The unit whose ad object was created last, or null when that object has been destroyed.
     */
    val adUnitWithLastInitializedAdObj: AdUnitIt?
        get() {
            if (adUnitIdToAdObjMap[lastInitializedAdUnitId] == null) return null
            return getAdUnitForAdUnitId(lastInitializedAdUnitId) as AdUnitIt?
        }

    /**
     * Scans names in sorted order for the first registered unit without an ad object.
     */
    val adUnitWithNullAdObj: AdUnitIt?
        get() = nameToAdUnitMap.keys.sorted()
            .firstNotNullOfOrNull { name -> nameToAdUnitMap[name]?.takeIf { adUnitIdToAdObjMap[it.adUnitId] == null } }

    /**
     * Sorted names of the registered units that have an ad object.
     */
    fun getInitializedPlacementNames(): List<String> {
        return nameToAdUnitMap.keys.sorted().filter { name ->
            nameToAdUnitMap[name]?.let { adUnitIdToAdObjMap[it.adUnitId] } != null
        }
    }

    val numberOfAdUnitsInitialised: Int
        get() = adUnitIdToAdObjMap.size

    // generating the base adObj
    fun createAdObj(adUnit: AdUnitIt) {
        // An existing object is kept as is, so repeated calls leave its listeners and load state
        // untouched.
        if (adUnitIdToAdObjMap[adUnit.adUnitId] != null) return

        val adObj = MaxInterstitialAd(adUnit.adUnitId, AdmonMediationSettings.instance.activity!!)

        // set listeners
        adObj.setRevenueListener(AndroidMaxController)
        adObj.setListener(AndroidMaxController)
        adObj.setAdReviewListener(AndroidMaxController)
        adObj.setRequestListener(AndroidMaxController)

        adUnitIdToAdObjMap[adUnit.adUnitId] = adObj
        lastInitializedAdUnitId = adUnit.adUnitId
    }

    fun destroy(adUnit: AdUnitIt) {
        val adObj = adUnitIdToAdObjMap.remove(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e(TAG, "MaxInterstitials: adObj not present for interstitial in destroy " + adUnit.name)
            return
        }
        adObj.destroy()
    }

    fun isReady(adUnit: AdUnitIt): Boolean {
        val adObj = adUnitIdToAdObjMap[adUnit.adUnitId]
        if (adObj == null) {
            Logger.e(TAG, "MaxInterstitials: adObj not present for interstitial in isReady " + adUnit.name)
            return false
        }
        return adObj.isReady
    }

    /**
     * With useAmazon the object goes through AndroidMaxAmazon, which loads it once the APS bid is
     * in; otherwise it loads directly.
     */
    fun load(adUnit: AdUnitIt, useAmazon: Boolean): Boolean {
        val adObj = adUnitIdToAdObjMap[adUnit.adUnitId]
        if (adObj == null) {
            Logger.e(TAG, "MaxInterstitials: adObj not present for interstitial in load " + adUnit.name)
            return false
        }
        if (useAmazon) {
            AndroidMaxAmazon.getAmazonInterstitialBids(adObj)
        } else {
            adObj.loadAd()
        }
        return true
    }

    /**
     * Same keys as AndroidMaxBanners.setDynamicBids: an empty ceiling or floor is replaced with a
     * fixed default, a null one is left unset.
     */
    fun setDynamicBids(adUnit: AdUnitIt, bid1: String?, bid2: String?, disablePrecache: Boolean): Boolean {
        val adObj = adUnitIdToAdObjMap[adUnit.adUnitId]
        if (adObj == null) {
            Logger.e(TAG, "MaxInterstitials: adObj not present for interstitial in set dynamic bids " + adUnit.name)
            return false
        }
        val newBid1 = if (bid1 == "") "1000.0" else bid1
        val newBid2 = if (bid2 == "") "0.0" else bid2
        if (MediationUtil.isValidString(newBid1)) {
            adObj.setExtraParameter("mCv4b", newBid1)
        }
        if (MediationUtil.isValidString(newBid2)) {
            adObj.setExtraParameter("jC7Fp", newBid2)
        }
        if (disablePrecache) {
            adObj.setExtraParameter("disable_precache", "true")
        }
        return true
    }

    fun show(adUnit: AdUnitIt): Boolean {
        val adObj = adUnitIdToAdObjMap[adUnit.adUnitId]
        if (adObj == null) {
            Logger.e(TAG, "MaxInterstitials: adObj not present for interstitial in show " + adUnit.name)
            return false
        }
        adObj.showAd(adUnit.name)
        return true
    }
}
