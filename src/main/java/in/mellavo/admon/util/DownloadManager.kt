/*
 * Sends downloads and controller/action requests to a backend and reports every outcome through a
 * DownloadManagerCallback. downloadFile and sendRequest hand their work to the platform
 * implementation through ExecutorUtil.launchIO, and any exception they throw reaches
 * callback.onFailure. sendInsecureRequest is a suspend function that builds the JSON body itself
 * and posts it with the shared Ktor client.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DownloadManager {

    /**
     * One client is shared by every sendInsecureRequest call for the lifetime of the object.
     */
    private val httpClient = HttpClient()

    fun downloadFile(source: String, callback: DownloadManagerCallback) {
        // Any exception from the platform download is logged and sent to onFailure with its
        // message, which may be null.
        ExecutorUtil.launchIO(
            block = {
                AdmonMediation.instance.utilPlatform.downloadFile(source, callback)
            },
            onError =  { t: Exception ->
                Logger.e("Util:", "DownloadManager: downloadFile failed", t)
                callback.onFailure(t.message)
            }
        )
    }

    // Posts {"c", "a", "d"} as JSON in the "data" form field; userHashParams fill in missing data keys
    suspend fun sendInsecureRequest(
        url: String,
        controller: String,
        action: String,
        data: MutableMap<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        try {
            // Only keys the caller did not already set are added, and they are written into the
            // caller's own map. If parsing fails, a warning is logged and the request goes ahead
            // with the original data.
            if (userHashParams.isNotEmpty()) {
                try {
                    val userHashMap = Json.decodeFromString<JsonObject>(userHashParams)
                    // toString on a JSON string keeps its quotes, so {"uid":"ab","lvl":3} adds
                    // uid=ab and lvl=3.
                    userHashMap.forEach { (key, value) ->
                        if (!data.containsKey(key)) {
                            // Remove quotes if it's a string
                            data[key] = value.toString().trim('"')
                        }
                    }
                } catch (e: Exception) {
                    Logger.w("Util:", "DownloadManager: Failed to parse userHashParams: ${e.message}")
                }
            }

            val requestJson = buildJsonObject {
                put("c", controller)
                put("a", action)
            }

            val dataJson = buildJsonObject {
                data.forEach { (key, value) ->
                    put(key, value)
                }
            }

            // Gives {"c":controller,"a":action,"d":{...data}}, for example
            // {"c":"user","a":"get","d":{"uid":"ab"}}.
            val finalJson = requestJson.toMutableMap().apply {
                put("d", dataJson)
            }
            val jsonString = buildJsonObject{
                finalJson.forEach { (key, value) ->
                    put(key, value)
                }
            }.toString()

            // submitForm sends a form-url-encoded POST whose only field is "data".
            val response = httpClient.submitForm(
                url = url,
                formParameters = parameters {
                    append("data", jsonString)
                }
            )

            // Only 2xx statuses count as success; a 404, for example, reports "HTTP 404".
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                Logger.d("Util:", "DownloadManager: Insecure request successful for $url")
                callback.onSuccess(body)
            } else {
                Logger.w("Util:", "DownloadManager: Insecure request failed with status ${response.status.value}")
                callback.onFailure("HTTP ${response.status.value}")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.e("Util:", "DownloadManager: Insecure request failed", e)
            callback.onFailure(e.message)
        }
    }

    fun sendRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        ExecutorUtil.launchIO(
            block = {
                AdmonMediation.instance.utilPlatform.sendRequest(url, controller, action, data, userHashParams, callback)
            },
            onError =  { t: Exception ->
                Logger.e("Util:", "DownloadManager: sendRequest failed", t)
                callback.onFailure(t.message)
            }
        )
    }
}
