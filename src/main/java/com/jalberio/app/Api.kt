package com.jalberio.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Error que contesta el backend: status HTTP y su texto `error` como mensaje. */
class ApiException(val status: Int, message: String) : IOException(message)

/** Cliente JSON del backend. */
object Api {
    /** La URL del servidor; la propiedad jalberio.server la apunta a otra (pruebas y ensayos locales). */
    val base: String get() = System.getProperty("jalberio.server") ?: BuildConfig.SERVER_URL

    fun get(path: String, auth: String? = null): JSONObject = JSONObject(String(call("GET", path, null, auth)))

    fun post(path: String, body: JSONObject, auth: String? = null): JSONObject =
        JSONObject(String(call("POST", path, body.toString(), auth)))

    fun bytes(url: String, auth: String? = null): ByteArray = call("GET", url, null, auth)

    private fun call(method: String, path: String, body: String?, auth: String?): ByteArray {
        val c = URL(URL(base.trimEnd('/') + "/"), path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            auth?.let { c.setRequestProperty("Authorization", it) }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val bytes = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (code >= 400) {
                val text = try { JSONObject(String(bytes)).optString("error") } catch (e: Exception) { "" }
                throw ApiException(code, text.ifEmpty { "Error del servidor ($code)" })
            }
            return bytes
        } finally {
            c.disconnect()
        }
    }
}
