/*
 * App open ad units of multi-mediation, by name and by id. Multi-mediation creates none yet, so
 * lookups find a unit only once one is registered.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.model.adUnitModel.AdUnitAo

class AppOpenModel {
    private val nameToAdUnitMap: HashMap<String, AdUnitAo> = HashMap()

    fun getAdUnitForName(adUnitName: String?): AdUnitAo? = nameToAdUnitMap[adUnitName]

    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitAo? =
        nameToAdUnitMap.values.firstOrNull { it.adUnitId == adUnitId }
}
