/*
 * Sends JSON requests to a webhook through OkHttp and sorts each HTTP outcome into a PostResult.
 * post builds a new-message body, and patchCategory builds a category update whose URL comes from
 * the webhook URL. Both hand their request builders to send, which adds the token headers, runs
 * the call with the blocking execute(), and classifies the response. Network failures surface as
 * Transient results rather than exceptions, so callers must call these methods off the main
 * thread.
 */
package com.peltevel.smsbridge.sync

import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POSTs one message to the webhook; the response code decides ack vs retry vs give-up. */
class WebhookClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build(),
) {
    fun post(url: String, token: String, sender: String, body: String, receivedAt: Long): PostResult {
        // received_at is an ISO-8601 UTC instant; for example, 0 becomes "1970-01-01T00:00:00Z".
        val json = JSONObject()
            .put("sender", sender)
            .put("body", body)
            .put("received_at", Instant.ofEpochMilli(receivedAt).toString())
            .toString()

        return send(Request.Builder().url(url).post(json.toRequestBody(JSON)), token)
    }

    /** Set (or clear with a null category) the category of an existing transaction. */
    fun patchCategory(webhookUrl: String, token: String, code: String, category: String?, note: String?): PostResult {
        // JSONObject.NULL keeps the category and note keys present with a JSON null, instead of
        // dropping them, so a null argument clears the value on the server.
        val json = JSONObject()
            .put("mpesa_code", code)
            .put("category", category ?: JSONObject.NULL)
            .put("note", note ?: JSONObject.NULL)
            .toString()
        val url = categoryUrl(webhookUrl, code)
        return send(Request.Builder().url(url).patch(json.toRequestBody(JSON)), token)
    }

    private fun send(builder: Request.Builder, token: String): PostResult {
        val request = builder
            .header("Content-Type", "application/json")
            // The token is sent both as TOKEN_HEADER and as a bearer Authorization header.
            .header(TOKEN_HEADER, token)
            .header("Authorization", "Bearer $token")
            .build()

        return try {
            // use closes the response once it is classified. The 2xx check comes first and the
            // auth check second, so any other code, such as 400 or 404, falls through to Rejected
            // with that code.
            client.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> PostResult.Ok
                    response.code == 401 || response.code == 403 -> PostResult.Unauthorized
                    // 408/429 are explicit "try later" signals.
                    response.code == 408 || response.code == 429 || response.code >= 500 ->
                        PostResult.Transient("HTTP ${response.code}")
                    else -> PostResult.Rejected(response.code)
                }
            }
        } catch (e: IOException) {
            // The exception class name becomes the reason; a timeout, for example, yields
            // "SocketTimeoutException".
            PostResult.Transient(e.javaClass.simpleName)
        }
    }

    companion object {
        const val TOKEN_HEADER = "X-Webhook-Token"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** The ingest endpoint minus its /ingest suffix. */
        fun baseUrl(webhookUrl: String): String {
            val trimmed = webhookUrl.trim().trimEnd('/')
            return if (trimmed.endsWith("/ingest", ignoreCase = true)) trimmed.dropLast(7) else trimmed
        }

        fun categoryUrl(webhookUrl: String, code: String): String =
            "${baseUrl(webhookUrl)}/transactions/by-code/${URLEncoder.encode(code, "UTF-8")}"
    }
}
