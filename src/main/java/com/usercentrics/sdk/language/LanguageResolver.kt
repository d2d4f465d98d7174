/*
 * Callback-based contract for resolving a language from settings id, version and default language,
 * reporting a LocationResult or an SdkException.
 */
package com.usercentrics.sdk.language

import com.usercentrics.sdk.errors.SdkException
import com.usercentrics.sdk.v2.location.data.LocationResult

internal interface LanguageResolver {

    fun resolveLanguage(
        settingsId: String,
        version: String,
        defaultLanguage: String,
        onSuccess: (LocationResult<String>) -> Unit,
        onError: (SdkException) -> Unit,
    )
}
