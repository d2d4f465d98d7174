/*
 * Builds a DiskFileCache in the given context's cache directory; the context must be non-null.
 */
package com.usercentrics.sdk.cache

import android.content.Context

class CacheFactory {

    fun createCache(context: Context?): FileCache {
        val cachePath = context!!.cacheDir
        return DiskFileCache(cachePath)
    }
}
