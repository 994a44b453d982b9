/*
 * Wraps one shared OkHttp client for JSON requests to the configured base and builds a WebSocket
 * URL from it. get and post both go through request, which adds a Bearer header when token is set,
 * sends asynchronously and answers on OkHttp's thread. base and token are read at call time, so
 * changing them affects every later request.
 */
package com.garrilin.watch

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** HTTP + WebSocket to the GarriLin backend. */
object Api {
    var base: String = "https://203.0.113.10/garrilin"
    var token: String? = null

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * pingInterval applies only to WebSocket connections made with this client.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    fun wsUrl(): String {
        val host = base.replaceFirst("https://", "").replaceFirst("http://", "").trimEnd(*charArrayOf())
        return "$host/ws?token=${token ?: ""}"
    }

    /** callback(json, error) — exactly one is non-null. */
    fun get(path: String, callback: (JSONObject?, String?) -> Unit) = request("GET", path, null, callback)
    fun post(path: String, body: JSONObject, callback: (JSONObject?, String?) -> Unit) = request("POST", path, body, callback)

    private fun request(method: String, path: String, body: JSONObject?,
                        callback: (JSONObject?, String?) -> Unit) {
        // An unparsable URL makes url() throw, so the callback gets a fixed message and nothing is
        // sent.
        val builder = try {
            Request.Builder().url(base.trimEnd(*charArrayOf()) + path)
        } catch (e: Exception) {
            callback(null, "服务器地址无效")
            return
        }
        token?.let { builder.header("Authorization", "Bearer $it") }
        if (body != null) builder.method(method, body.toString().toRequestBody(JSON))
        else builder.method(method, null)

        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(null, e.message ?: "")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val raw = resp.body?.string() ?: ""
                    // An empty or non-JSON body gives null; success then passes an empty
                    // JSONObject, and failure falls back to the status code when detail is
                    // missing.
                    val json = try { JSONObject(raw) } catch (e: Exception) { null }
                    if (resp.isSuccessful) callback(json ?: JSONObject(), null)
                    else callback(null, json?.optString("detail").orEmpty()
                        .ifEmpty { "${resp.code})" })
                }
            }
        })
    }
}
