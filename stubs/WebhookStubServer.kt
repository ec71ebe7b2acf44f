// Stand-in for the user's webhook server, which can't be had here: a small working replacement
// written from WebhookClient, its only caller. Tests start it in-process on 127.0.0.1.
package com.peltevel.smsbridge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Serves POST {base}/ingest (JSON sender, body, received_at) and
 * PATCH {base}/transactions/by-code/{code} (JSON mpesa_code, category, note) for [token].
 */
class WebhookStubServer(port: Int, private val token: String, private val base: String = "/hook") {
    data class Message(val sender: String, val body: String, val receivedAt: String, val code: String?)
    data class Category(val category: String?, val note: String?)

    val messages = CopyOnWriteArrayList<Message>()
    val categories = ConcurrentHashMap<String, Category>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
    }

    val ingestUrl: String get() = "http://127.0.0.1:${server.address.port}$base/ingest"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val json = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val prefix = "$base/transactions/by-code/"
        val status = when {
            !authorised(exchange) -> 401
            exchange.requestMethod == "POST" && path == "$base/ingest" -> {
                val body = json.getString("body")
                val code = CODE.find(body)?.groupValues?.get(1)?.uppercase()
                messages += Message(json.getString("sender"), body, json.getString("received_at"), code)
                200
            }
            exchange.requestMethod == "PATCH" && path.startsWith(prefix) -> {
                val code = URLDecoder.decode(path.removePrefix(prefix), "UTF-8")
                if (messages.none { it.code == code }) 404
                else {
                    categories[code] = Category(json.optString("category").takeUnless { json.isNull("category") },
                        json.optString("note").takeUnless { json.isNull("note") })
                    200
                }
            }
            else -> 404
        }
        println("webhook stub: ${exchange.requestMethod} $path -> $status")
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
    }

    private fun authorised(exchange: HttpExchange): Boolean {
        val headers = exchange.requestHeaders
        return headers.getFirst("X-Webhook-Token") == token || headers.getFirst("Authorization") == "Bearer $token"
    }

    private companion object {
        val CODE = Regex("""^\s*([A-Z0-9]{10})\b""", RegexOption.IGNORE_CASE)
    }
}
