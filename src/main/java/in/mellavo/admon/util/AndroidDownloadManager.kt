/*
 * Android downloads and requests for UtilPlatform over HttpURLConnection. downloadFile GETs the
 * url; sendRequest and sendInsecureRequest POST one form field "data" holding
 * {"c":controller,"a":action,"d":{...data}}, the data filled with userHashParams keys it lacks.
 * Only a 2xx answer reaches onSuccess.
 */
package `in`.mellavo.admon.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * downloadFile and both request methods end in finish, which sends the request by reading the
 * response code, reports the outcome and always disconnects. Any exception, such as a bad URL,
 * malformed userHashParams or an I/O error, is caught and passed to onFailure with its message.
 * Work runs on the calling thread, which blocks until the answer is read.
 */
object AndroidDownloadManager {

    fun downloadFile(source: String, callback: DownloadManagerCallback) {
        try {
            // No method is set, so HttpURLConnection sends a GET.
            val connection = URL(source).openConnection() as HttpURLConnection
            finish(connection, callback)
        } catch (e: Exception) {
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
        post(url, controller, action, data, userHashParams, callback)
    }

    fun sendInsecureRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        post(url, controller, action, data, userHashParams, callback)
    }

    private fun post(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        try {
            // LinkedHashMap keeps the caller's keys first, in their order; the buildJsonObject
            // below keeps that order in the body.
            val fields = LinkedHashMap(data)
            if (userHashParams.isNotEmpty()) {
                Json.decodeFromString<JsonObject>(userHashParams).forEach { (key, value) ->
                    if (!fields.containsKey(key)) {
                        // A nested object or array is stored as its JSON text rather than being
                        // flattened.
                        fields[key] = if (value is JsonPrimitive) value.content else value.toString()
                    }
                }
            }
            val body = buildJsonObject {
                put("c", controller)
                put("a", action)
                put("d", buildJsonObject { fields.forEach { (key, value) -> put(key, value) } })
            }.toString()
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use {
                // URLEncoder gives form encoding, with spaces as '+', which matches the declared
                // content type.
                it.write(("data=" + URLEncoder.encode(body, "UTF-8")).toByteArray())
            }
            finish(connection, callback)
        } catch (e: Exception) {
            callback.onFailure(e.message)
        }
    }

    private fun finish(connection: HttpURLConnection, callback: DownloadManagerCallback) {
        try {
            // Reading responseCode is what actually sends the request and waits for the answer.
            val status = connection.responseCode
            if (status in 200..299) {
                // If onSuccess itself throws, the exception reaches the caller's catch and is also
                // reported through onFailure.
                callback.onSuccess(connection.inputStream.bufferedReader().use { it.readText() })
            } else {
                // The error body is not read; only the status is reported, for example "HTTP 404".
                callback.onFailure("HTTP $status")
            }
        } finally {
            // Disconnect runs in finally, so it happens after success, after an error status, or
            // when reading throws.
            connection.disconnect()
        }
    }
}
