/*
 * Returns language strings fetched from a URL and path, paired with location.
 */
package com.usercentrics.sdk.location

import com.usercentrics.sdk.v2.location.data.LocationResult

interface LanguagesFetcher {

    fun fetchLanguages(url: String, path: String): LocationResult<List<String>>
}
