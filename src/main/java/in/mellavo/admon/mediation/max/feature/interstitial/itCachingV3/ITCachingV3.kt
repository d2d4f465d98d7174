/*
 * Lets plain synchronous callers wait on a deferred bucket lookup, with a bounded blocking
 * timeout.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

// Blocks for at most 2 seconds waiting for the bucket data; null when it does not arrive in time.
fun getAdLoadedBucketData(future: Deferred<ITCachingV3.ITCachingV3BucketData>): ITCachingV3.ITCachingV3BucketData? {
    return try {
        // Parks the calling thread so code that cannot suspend can use the result.
        runBlocking {
            withTimeout(2000L) { future.await() }
        }
    } catch (exception: TimeoutCancellationException) {
        // Only timeouts become null; a failure inside the deferred is rethrown by await.
        null
    }
}
