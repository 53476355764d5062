/*
 * Posts one batch string as JSON to the endpoint of the gpsLogging config and logs the response.
 * request() opens the connection on the caller's thread, then does the exchange on a new thread.
 * The connection field is shared by both threads and acts as a busy flag: while it is set, further
 * calls return at once and their batch is dropped. The worker clears it after a response or a
 * failure.
 */
package eu.midetec.engine.api

import com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import timber.log.Timber

class JSAPIGpsLogging(apiConfig: JSAPI.ConfigItem?) : JSAPI(apiConfig) {
    /**
     * Looks the config up under CONFIG_NAME; if none is found, apiConfig is null and every
     * request() call returns without doing anything.
     */
    constructor() : this(JSAPIConfigManager.getConfig(CONFIG_NAME))

    fun request(batch: String) {
        if (apiConfig == null || connection != null) {
            return
        }

        try {
            // This sets the process-wide default, so every HttpsURLConnection created afterwards
            // uses TLSEnabledSocketFactory.
            HttpsURLConnection.setDefaultSSLSocketFactory(TLSEnabledSocketFactory())
            val url = URL(apiConfig.urlFormat)
            Timber.e("Request: %s", url.toString())
            val urlConnection = url.openConnection()
            // The field is set here, before the worker starts, so a request() that comes in
            // meanwhile already sees it as non-null and returns.
            connection = urlConnection as HttpURLConnection
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.requestMethod = "POST"
            urlConnection.connectTimeout = apiConfig.timeoutMs
            urlConnection.readTimeout = apiConfig.timeoutMs
            thread( start = true ) {
                try {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("batch", batch)
                    // The batch is wrapped as {"batch": <batch>} and passed to the inherited
                    // helper before connect().
                    applyJsonBodyParameters( urlConnection, jsonObject )
                    urlConnection.connect()
                    val baos = ByteArrayOutputStream()
                    val bis = BufferedInputStream(urlConnection.getInputStream())
                    val payloadBuffer = ByteArray(1024)
                    var payloadBytesRead: Int
                    // Reads chunks of at most 1024 bytes until read() returns -1; a 2500-byte body
                    // arrives as 1024, 1024 and 452 bytes.
                    while (bis.read(payloadBuffer).also { payloadBytesRead = it } > -1) {
                        baos.write(payloadBuffer, 0, payloadBytesRead)
                    }
                    bis.close()
                    // a newer request has replaced this connection
                    if (connection !== urlConnection) {
                        Timber.e("Outdated. Ignored.")
                        return@thread
                    }
                    Timber.e("RESPONSE: %s", baos.toString())
                    connection = null
                } catch (e: Exception) {
                    // Clearing the field lets a later request() go ahead, as after an answer.
                    connection = null
                    Timber.e(e.toString())
                } finally {
                    urlConnection.disconnect()
                }
            }
        } catch (e: IOException) {
            Timber.e(e.toString())
        }
    }

    companion object {
        const val CONFIG_NAME = "gpsLogging"
    }
}
