/*
 * Builds a multipart/form-data POST to the homework upload endpoint under trustedOrigin and
 * returns the parsed JSON reply. upload first checks its inputs and opens the connection.
 * configureRequest then sets the method, timeouts, chunked streaming and headers. writeField
 * writes two text parts, and the JPEG part is streamed from disk after them. The reply is read
 * from the success or error stream before the connection is disconnected, and a reply outside 200
 * to 299 becomes an IllegalStateException.
 */
package com.seltavex.homework.scannerpad

import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID

import org.json.JSONObject

/** Streams a JPEG and its processing metadata straight to the trusted homework API. */
class DirectUploader(private val trustedOrigin: String) {
    fun upload(
        page: File,
        metadata: JSONObject,
        paperId: Int,
        sessionToken: String,
    ): JSONObject {
        // A missing path, a directory or a zero-length file fails here with
        // IllegalArgumentException, before any connection is opened.
        require(page.isFile && page.length() > 0) { "扫描页不存在" }
        require(sessionToken.length in 40..4096) { "扫描工作站会话无效" }
        val base = URI(trustedOrigin)
        // Only https passes in release builds, while debug builds accept any scheme.
        require(base.scheme == "https" || BuildConfig.DEBUG) { "上传服务必须使用 HTTPS" }
        // Each call gets a new random boundary. The Content-Type header and every part delimiter
        // must use this same value.
        val boundary = "${UUID.randomUUID()}"
        val connection = (URL("$trustedOrigin/api/homework/scanner-pad/uploads")
            .openConnection() as HttpURLConnection).apply {
            configureRequest(boundary, sessionToken)
        }
        val code: Int
        val response = try {
            DataOutputStream(connection.outputStream).use { body ->
                body.writeField(boundary, "paper_id", paperId.toString())
                body.writeField(boundary, "processing_metadata", metadata.toString())
                // The file part is written inline rather than through writeField because its body
                // is raw JPEG bytes, not a UTF-8 string.
                body.writeBytes("--$boundary\r\n")
                body.writeBytes(
                    "Content-Disposition: form-data; name=\"file\"; filename=\"${page.name}\"\r\n",
                )
                body.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                FileInputStream(page).use { input -> input.copyTo(body, BUFFER_SIZE) }
                // The closing delimiter ends with two dashes after the boundary, which marks the
                // end of the multipart body.
                body.writeBytes("\r\n--$boundary--\r\n")
            }
            // Reading responseCode after the output stream is closed waits for the reply. If the
            // chosen stream is null, the body becomes "{}".
            code = connection.responseCode
            (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        } finally {
            connection.disconnect()
        }
        // An error body that is not JSON parses to an empty object, so detail falls back to the
        // status code. For example, a 413 with an HTML body gives the message "413".
        if (code !in 200..299) {
            val body = runCatching { JSONObject(response) }.getOrDefault(JSONObject())
            val detail = when (val value = body.opt("detail")) {
                is String -> value
                is JSONObject -> value.optString("message")
                else -> "$code"
            }
            // The message is cut to at most 160 characters.
            throw IllegalStateException(detail.take(160))
        }
        return JSONObject(response)
    }

    /**
     * Chunked streaming sends the body in 128 KiB pieces without knowing its total length.
     * Redirects are not followed, so a 3xx reply is returned as an error code.
     */
    private fun HttpURLConnection.configureRequest(boundary: String, sessionToken: String) {
        requestMethod = "POST"
        connectTimeout = 15_000
        readTimeout = 120_000
        doOutput = true
        useCaches = false
        instanceFollowRedirects = false
        setChunkedStreamingMode(BUFFER_SIZE)
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("X-Scanner-Pad-Session", sessionToken)
    }

    /**
     * The value goes through UTF-8 encoding because DataOutputStream.writeBytes keeps only the low
     * byte of each char. That is enough for the ASCII delimiters but would corrupt non-ASCII text
     * in the JSON metadata.
     */
    private fun DataOutputStream.writeField(boundary: String, name: String, value: String) {
        writeBytes("--$boundary\r\n")
        writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        write(value.toByteArray(Charsets.UTF_8))
        writeBytes("\r\n")
    }

    private companion object {
        /**
         * Used both as the file copy buffer size and as the chunk length.
         */
        const val BUFFER_SIZE = 128 * 1024
    }
}
