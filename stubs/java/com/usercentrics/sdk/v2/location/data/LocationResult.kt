// Stand-in for the Usercentrics SDK's LocationResult: type only, as the fetcher and resolver interfaces name it.
package com.usercentrics.sdk.v2.location.data

class LocationResult<T>
