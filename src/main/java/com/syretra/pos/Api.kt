/*
 * Sends JSON requests to the server at posBaseUrl and hands each result to a callback posted on
 * the main looper. request wraps send so that every exception becomes a failed Result, and send
 * carries the shared session cookie and stores the one the server sets.
 */
package com.syretra.pos

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** A non-2xx answer from the server, with its HTTP status and the server's message. */
class ApiException(val code: Int, message: String) : Exception(message)

/** JSON requests to the backend; results come back on the main thread. */
object Api {
    @Volatile var cookie: String? = null
    private val dispatch = RequestDispatch()
    private val main = Handler(Looper.getMainLooper())

    fun request(method: String, path: String, body: JSONObject?, onDone: (Result<JSONObject>) -> Unit) {
        dispatch.execute(method, path) {
            // runCatching turns network, parsing and ApiException failures into a failed Result.
            val result = runCatching { send(method, path, body) }
            main.post { onDone(result) }
        }
    }

    private fun send(method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL(posBaseUrl() + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 20_000
            connection.requestMethod = method
            cookie?.let { connection.setRequestProperty("Cookie", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Read on every answer, errors included; only the name=value part before the first ';'
            // is kept, e.g. 'sid=ab; Path=/' becomes 'sid=ab'.
            connection.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty object, so an error message then falls
            // back to the HTTP status text.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code !in 200..299) throw ApiException(code, json.optString("error").ifEmpty { "HTTP $code" })
            return json
        } finally {
            connection.disconnect()
        }
    }
}
