/*
 * Returns a SettingsResponse fetched from a URL and path, sending the given headers.
 */
package com.usercentrics.sdk.network

import com.usercentrics.sdk.remote.http.model.SettingsResponse

interface SettingsFetcher {

    fun fetchSettings(url: String, path: String, headers: Map<String, String>): SettingsResponse
}
