/*
 * Receives the outcome of a platform download or request: the response body on success, or an
 * error text (possibly null) on failure.
 */
package `in`.mellavo.admon.util

interface DownloadManagerCallback {
    fun onSuccess(data: String)

    fun onFailure(error: String?)
}
