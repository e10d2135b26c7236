/*
 * Confirms a scanner session token with the server at trustedOrigin and returns normally only if
 * the server accepts the token and reports a scope that the caller allows. Every failure is a
 * thrown exception, which callers turn into an error reply.
 */
package com.seltavex.homework.scannerpad

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 用页面传入的扫描凭据复核当前主工作站会话，填写设备必须服从服务端身份。 */
class ScannerSessionVerifier(private val trustedOrigin: String) {
  fun requireScope(sessionToken: String, vararg allowedScopes: String) {
    // Empty or oversized tokens are rejected before any network call is made.
    require(sessionToken.length in 40..4096) { "扫描工作站会话无效，请重新扫码" }
    val connection = (
      URL("$trustedOrigin/api/homework/scanner-pad/session")
        .openConnection() as HttpURLConnection
      ).apply {
      requestMethod = "GET"
      connectTimeout = 8_000
      readTimeout = 12_000
      useCaches = false
      // Redirects are not followed, so a 3xx response fails the status check below.
      instanceFollowRedirects = false
      setRequestProperty("Accept", "application/json")
      setRequestProperty("X-Scanner-Pad-Session", sessionToken)
    }
    val status: Int
    val payload = try {
      status = connection.responseCode
      // errorStream can be null, in which case the body becomes "{}" and the status check decides.
      val stream = if (status in 200..299) connection.inputStream else connection.errorStream
      stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
        reader.readText().take(65_536)
      } ?: "{}"
    } finally {
      // The connection is released even when reading responseCode throws.
      connection.disconnect()
    }
    require(status in 200..299) { "扫描工作站会话已失效，请重新扫码" }
    // A missing scope key or a body that is not JSON becomes an IllegalStateException.
    val scope = runCatching { JSONObject(payload).getString("scope") }.getOrElse {
      throw IllegalStateException("扫描工作站权限响应无效")
    }
    // startInbox passes ADMIN_SETUP and TEACHER_SCAN, so either scope passes, while pages accepts
    // only TEACHER_SCAN.
    require(scope in allowedScopes) { "当前扫码身份不能执行此操作" }
  }
}
