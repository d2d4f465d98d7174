/*
 * Logs each paid impression of multi-mediation to Firebase Analytics as "ad_impression_shown".
 */
package `in`.mellavo.admon.multiMediation

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.model.adUnitModel.AdUnit

/**
 * Each call logs one "ad_impression_shown" event; when no activity is set, the impression is
 * dropped, because FirebaseAnalytics needs a context.
 */
fun sendImpressionInfoToFirebase(adUnit: AdUnit, revenue: Double) {
    val context = AdmonMediationSettings.instance.activity ?: return
    val params = Bundle()
    params.putString("adunit_id", adUnit.adUnitId)
    params.putString("adunit_name", adUnit.name)
    // Revenue goes out as text, so 0.0123 is sent as "0.0123"; the currency and precision fields
    // carry no value.
    params.putString("publisher_revenue", "" + revenue)
    params.putString("currency", "")
    params.putString("network_name", adUnit.loadedNetwork)
    params.putString("precision", "")
    FirebaseAnalytics.getInstance(context).logEvent("ad_impression_shown", params)
}
