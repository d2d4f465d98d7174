// Stand-in for the Usercentrics SDK's exception type: type only, as LanguageResolver names it.
package com.usercentrics.sdk.errors

class SdkException : Throwable()
