/*
 * Wraps the Usercentrics consent SDK in a small bridge: the two initialisers build
 * UsercentricsOptions and report readiness through a callback, and the other methods then read the
 * TC string and settings or open the consent UI. Every UI path reports back through callbacks the
 * caller supplies. Failures, whether thrown or passed to the SDK's error lambda, are logged
 * through the shared companion logger. showCMPIfNeeded either shows the first layer through
 * collectConsent or hands the current consents straight to applyConsents. The readers fall back to
 * an empty string or a partial map when a call throws.
 */
package co.mellavo.crux_sdk_android.compliance.UserCentrics

import android.app.Activity
import android.content.Context
import co.mellavo.crux_sdk_android.utils.UtilLogger
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.e
import com.usercentrics.sdk.f1.i
import com.usercentrics.sdk.h0
import com.usercentrics.sdk.j0
import com.usercentrics.sdk.k0
import com.usercentrics.sdk.l0
import com.usercentrics.sdk.o
import kotlin.reflect.KFunction

class UserCentricBridgePlugin {
    companion object{
        /**
         * Shared by all instances and declared var, so every method logs through whichever logger
         * is assigned here.
         */
        var log = UtilLogger()
    }

    /**
     * Only reached from showCMPIfNeeded's first branch; showFirstLayer waits on readiness again
     * before building the UI.
     */
    private fun collectConsent(context : Context, onUserResponse: KFunction<Unit>) {
        showFirstLayer(context,onUserResponse)
    }

    /**
     * Reports (true, status.b()) when readiness arrives; both the error lambda and a thrown
     * exception report (false, false), so the second flag means something only when the first is
     * true. That flag is the same status.b() value showCMPIfNeeded branches on.
     */
    private fun initialiseUC(context : Context, options: UsercentricsOptions, onInitialised: (Boolean, Boolean) -> Unit) {
        try {
            h0.b(context, options)
            h0.c({ status: UsercentricsReadyStatus ->
                onInitialised(true, status.b())
            }) { error: i ->
                onInitialised(false, false)
                log.error(msg = "initialiseUC error : $error ", throwable = error)
            }
        }catch (e : Exception) {
            log.error(msg = "Exception in initialiseUC : ${e.message}", throwable = e)
            onInitialised(false,false)
        }


    }

    fun getTcString() : String {
        var tcString = ""
        try {
            // The result is whatever this lambda assigned before the method returns; if it has not
            // run by then, or the call throws, the empty initial value is returned.
            h0.a().i({ tcfData ->
                tcString = tcfData.f()
            })
        }  catch (e : Exception) {
            log.error(msg = "Exception in getTcString : ${e.message}", throwable = e)
        }
        return tcString
    }

    fun getUcSettings() : Map<String, String?>{
        // LinkedHashMap keeps keys in insertion order, and a failing lookup returns only the
        // entries already written; for example, if settings.c() throws, the map holds just
        // controllerId and settingsId.
        val settingsMap: MutableMap<String, String?> = LinkedHashMap()
        try {
            val settings: k0 = h0.a().f()
            settingsMap["controllerId"] = h0.a().h()
            settingsMap["settingsId"] = settings.b().z()
            settingsMap["userCountryCode"] = settings.c().a()
            settingsMap["userRegionCode"] = settings.c().b()
            // Stores the enum constant's name, not the constant itself.
            settingsMap["variant"] = settings.a().name
            settingsMap["version"] = settings.b().E()
        } catch (e : Exception) {
            log.error(msg = "Exception in getUcSettings : ${e.message}", throwable = e)
        }
        return settingsMap
    }

    fun initialiseWithRuleSetId(context : Context, rI: String, onInitialised: (Boolean, Boolean) -> Unit) {
        // rI is passed by name as ruleSetId, while initialiseWithSettingId passes sI positionally
        // as the first argument; both set consentMediation to true.
        val options = UsercentricsOptions(
            ruleSetId = rI,
            consentMediation = true
        )
        initialiseUC(context, options,onInitialised)
    }

    fun initialiseWithSettingId(context : Context, sI : String, onInitialised: (Boolean,Boolean) -> Unit) {
        val options = UsercentricsOptions(
            sI,
            consentMediation = true
        )
        initialiseUC(context, options,onInitialised)
    }

    fun setGetTCStringCallback(onTCStringResponse : KFunction<Unit>) {
        try {
            // onTCStringResponse must reference a function taking one String? parameter, because
            // it is invoked through that function type with tcfData.f().
            h0.a().i({ tcfData ->
                (onTCStringResponse as (String?) -> Unit)(tcfData.f())
            })
        } catch (e : Exception) {
            log.error(msg = "Exception in setGetTCStringCallback : ${e.message}", throwable = e)
        }
    }

    fun showCMPIfNeeded(activity : Activity, onUserResponse: KFunction<Unit>, applyConsents: (List<UsercentricsServiceConsent>) -> Unit) {
        try {
            h0.c({ status: UsercentricsReadyStatus ->
                log.debug(msg = "received UserCentrics.shouldCollectConsent : ${status.b()}")
                // True sends control to the first layer; otherwise status.a() goes to
                // applyConsents. On the error lambda neither callback is invoked, and the error is
                // only logged.
                if(status.b()) {
                    collectConsent(activity,onUserResponse)
                } else {
                    applyConsents(status.a())
                    log.debug(msg = "received consents : ${status.a()}")
                }
            }, { error: i ->
                log.error(msg = "showCMPIfNeeded error : $error ", throwable = error)
            })
        } catch (e : Exception) {
            log.error(msg = "Exception in showCMPIfNeeded : ${e.message}", throwable = e)
        }
    }

    fun showFirstLayer(context : Context, onUserResponse: KFunction<Unit>) {
        try {
            h0.c({ status: UsercentricsReadyStatus ->
                var uiSettings = e(
                    o(disableSystemBackButton = true))
                j0(context, uiSettings).k({
                    log.debug(msg = "received userResponse  : $it")
                    (onUserResponse as (l0?) -> Unit)(it)
                })
            }, { error: i ->
                log.error(msg = "showFirstLayer error : $error ", throwable = error)
            })
        } catch (e : Exception) {
            log.error(msg = "Exception in showFirstLayer : ${e.message}", throwable = e)
        }
    }

    fun showSecondLayer(context : Context, onUserResponse: KFunction<Unit>) {
        try {
            h0.c({ status: UsercentricsReadyStatus ->
                j0(context).l({
                    log.debug(msg = "received userResponse  : $it")
                    (onUserResponse as (l0?) -> Unit)(it)
                })
            }, { error: i ->
                log.error(msg = "showSecondLayer error : $error ", throwable = error)
            })
        } catch (e : Exception) {
            log.error(msg = "Exception in showSecondLayer : ${e.message}", throwable = e)
        }
    }
}
