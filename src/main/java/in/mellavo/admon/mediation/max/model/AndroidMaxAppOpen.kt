/*
 * Keeps one MaxAppOpenAd per ad unit ID and routes readiness checks, loads and shows through it.
 * Three maps link the data: ad unit ID to name, name to AdUnitAo, and ad unit ID to the live ad
 * object. getAdUnitForAdUnitId walks the first two maps to turn an ID back into its unit model.
 * createAdObj must run for a unit before isReady, load or show, because those look up the ad
 * object and return false when it is absent. Every SDK callback for these objects goes to
 * AndroidMaxController.
 */
package `in`.mellavo.admon.mediation.max.model

import com.applovin.mediation.ads.MaxAppOpenAd
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxAppOpen {

    // -- variables --
    private val adUnitIdToNameMap = HashMap<String, String?>() //key: adUnitId, value: Name
    val nameToAdUnitMap = HashMap<String, AdUnitAo?>() //key: Name, value: AdUnit Object
    private val adUnitIdToAdObjMap = HashMap<String, MaxAppOpenAd?>() // key: adUnitId value: Ad Object

    private// maintain map of adUnitId and adObj
    // get the ad object
    fun getAdObjForAdUnitId(adUnitId: String): MaxAppOpenAd? {
        return adUnitIdToAdObjMap[adUnitId]
    }

    /**
     * Passing null removes the entry instead of storing null, so a missing key is the only state
     * that means no ad object.
     */
    private//Update the Map
    fun updateAdUnitIdToAdObjMap(adUnitId: String, ad: MaxAppOpenAd?) {
        if (ad == null) {
            adUnitIdToAdObjMap.remove(adUnitId)
            return
        }

        //Update the Map
        adUnitIdToAdObjMap[adUnitId] = ad

        //Check if we could write to the Map
        val adObj = adUnitIdToAdObjMap[adUnitId]
        // The read-back compares by identity, so only the exact object passed in counts as
        // written. A failed write is only logged.
        if (adObj == null || adObj !== ad) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateAdUnitIdToAdObjMap could not write to map")
        }
    }

    // maintain map of name and adUnit object
    // get adUnit object
    fun getAdUnitForName(name: String): AdUnitAo? {
        return nameToAdUnitMap[name]
    }

    fun updateNameToAdUnitMap(name: String, ao: AdUnitAo?) {
        //Update the Map
        nameToAdUnitMap[name] = ao

        //Check if we could write to the Map
        val adUnitObj = nameToAdUnitMap[name]
        if (adUnitObj == null || adUnitObj !== ao) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateNameToAdUnitMap could not write to map")
        }
    }

    // get and update adUnitId to Name Map
    fun getNameForAdUnitId(adUnitId: String): String? {
        return adUnitIdToNameMap[adUnitId]
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        //Update the Map
        adUnitIdToNameMap[adUnitId] = name

        //Check if we could write to the Map
        val adUnitName = adUnitIdToNameMap[adUnitId]
        // An invalid stored name, as judged by MediationUtil.isValidString, or a name that differs
        // from the one passed in, is logged as a failed write.
        if (!MediationUtil.isValidString(adUnitName) || adUnitName != name) {
            Logger.e("Mediation: Max:", "MaxAppOpen: AppOpen updateAdUnitIdToNameMap could not write to map")
        }
    }

    // generating the base adObj
    fun createAdObj(adUnit: AdUnitAo) {
        // Creation runs once per ad unit ID. An existing object is kept as is, so repeated calls
        // leave its listeners and load state untouched.
        var adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj != null) return

        // create object
        adObj = MaxAppOpenAd(adUnit.adUnitId, AdmonMediationSettings.instance.activity!!)

        // set listeners
        adObj.setRevenueListener(AndroidMaxController)
        adObj.setListener(AndroidMaxController)
        adObj.setAdReviewListener(AndroidMaxController)
        adObj.setRequestListener(AndroidMaxController)

        // update ad obj to Map along with AdUnitId. Map is also used in load/show functions
        updateAdUnitIdToAdObjMap(adUnit.adUnitId, adObj)
    }

    fun isReady(adUnit: AdUnitAo): Boolean {
        // get the adObj
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        // A unit whose object was never created reports not ready instead of throwing.
        if (adObj == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in isAvailable")
            return false
        }

        // check isReady
        return adObj.isReady
    }

    fun load(adUnit: AdUnitAo): Boolean {
        // get the adObj
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load " + adUnit.name)
            return false
        }

        // load app open
        adObj.loadAd()
        return true
    }

    fun show(adUnit: AdUnitAo): Boolean {
        // get the adObj
        val adObj = getAdObjForAdUnitId(adUnit.adUnitId)
        if (adObj == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load")
            return false
        }

        // show ad
        adObj.showAd(adUnit.name)
        return true
    }

    /**
     * Returns null when the ID was never registered through updateAdUnitIdToNameMap, or when its
     * name maps to no unit.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // get the name from the Map
        val name = getNameForAdUnitId(adUnitId) ?: return null

        // get the ad object using name
        return getAdUnitForName(name)
    }
}
