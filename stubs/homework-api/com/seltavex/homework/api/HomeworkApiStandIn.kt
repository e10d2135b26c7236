// Stand-in for the homework API server, which is not part of this project: the two endpoints the
// pad calls, for the tests and for a run on 127.0.0.1 (main prints a token of each scope).
package com.seltavex.homework.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID
import org.json.JSONObject

class HomeworkApiStandIn(port: Int = 0) {
    class Upload(val id: String, val paperId: Int, val bytes: ByteArray, val metadata: JSONObject)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val scopes = Collections.synchronizedMap(mutableMapOf<String, String>())
    val uploads: MutableList<Upload> = Collections.synchronizedList(mutableListOf())
    val origin get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/homework/scanner-pad/session") { exchange ->
            when (val scope = exchange.scope()) {
                null -> exchange.answer(401, JSONObject().put("detail", "会话无效"))
                else -> exchange.answer(200, JSONObject().put("scope", scope))
            }
        }
        server.createContext("/api/homework/scanner-pad/uploads", ::upload)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun issueToken(scope: String) = (UUID.randomUUID().toString() + UUID.randomUUID()).also { scopes[it] = scope }

    private fun HttpExchange.scope() = scopes[requestHeaders.getFirst("X-Scanner-Pad-Session")]

    private fun upload(exchange: HttpExchange) {
        if (exchange.scope() != "TEACHER_SCAN") {
            return exchange.answer(403, JSONObject().put("detail", "无权上传扫描页"))
        }
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        // Multipart parts by name, read as ISO-8859-1 so the file's bytes come through unchanged.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        val parts = body.split("--$boundary")
            .filter { it.contains("\r\n\r\n") }
            .associate { part ->
                part.substringAfter("name=\"").substringBefore('"') to
                    part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
        val paperId = parts["paper_id"]?.let { String(it).toIntOrNull() }
        val metadata = parts["processing_metadata"]?.let { runCatching { JSONObject(String(it)) }.getOrNull() }
        val file = parts["file"]
        if (paperId == null || metadata == null || file == null || file.isEmpty()) {
            return exchange.answer(422, JSONObject().put("detail", JSONObject().put("message", "上传内容不完整")))
        }
        val upload = Upload(UUID.randomUUID().toString(), paperId, file, metadata)
        uploads += upload
        exchange.answer(201, JSONObject().put("upload_id", upload.id).put("paper_id", paperId)
            .put("file_name", body.substringAfter("filename=\"").substringBefore('"')).put("bytes", file.size))
    }

    private fun HttpExchange.answer(status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.set("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val api = HomeworkApiStandIn(args.firstOrNull()?.toInt() ?: 8765).start()
    println("Homework API stand-in on ${api.origin}")
    listOf("ADMIN_SETUP", "TEACHER_SCAN").forEach { println("$it token: ${api.issueToken(it)}") }
}
