/*
 * Resolves the language for a settings id and version by running the language service inside a
 * dispatcher task and reporting through callbacks. The service call runs in the task. On success,
 * the language and location are read back from the service's own state, not from the task's value,
 * so that call must have stored both. Failures always reach the caller as SdkException.
 */
package com.usercentrics.sdk.language

import com.usercentrics.sdk.core.language.service.LanguageService
import com.usercentrics.sdk.core.threading.dispatcher.TaskDispatcher
import com.usercentrics.sdk.errors.SdkException
import com.usercentrics.sdk.v2.location.data.LocationResult

internal class LanguageFacade(
    private val languageService: LanguageService,
    private val dispatcher: TaskDispatcher,
) : LanguageResolver {

    override fun resolveLanguage(
        settingsId: String,
        version: String,
        defaultLanguage: String,
        onSuccess: (LocationResult<String>) -> Unit,
        onError: (SdkException) -> Unit,
    ) {
        val task = dispatcher
            .createTask {
                languageService.resolveLanguage(settingsId, version, defaultLanguage)
            }
        task.onError {
            // An SdkException passes through unchanged; any other throwable is wrapped with a
            // generic message, with the original passed along.
            onError.invoke((it as? SdkException) ?: SdkException(
                "Something went wrong while fetching the available languages.",
                it,
            ))
        }
        task.onSuccess {
            // Both values are asserted non-null with !!.
            val language = languageService.getLanguage()!!
            val location = languageService.getLocation()!!
            onSuccess.invoke(
                LocationResult(
                    language,
                    location,
                ),
            )
        }
    }
}
