// Stand-in for the Usercentrics SDK's settings response type: type only, as SettingsFetcher names it.
package com.usercentrics.sdk.remote.http.model

class SettingsResponse
