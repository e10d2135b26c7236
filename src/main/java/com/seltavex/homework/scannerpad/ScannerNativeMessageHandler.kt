/*
 * Takes JSON request strings from a web page and routes each one by its "method" field to scanner
 * discovery, connection setup, the inbox server, the page store or the page uploader. It answers
 * through the reply callback with an envelope holding the request id, an ok flag, and either data
 * or an error message. Most methods first check the session token's scope with the remote
 * verifier. All work runs on one single-thread executor, so requests are handled one at a time in
 * the order they arrive. Any thrown error becomes a failure reply, with its text passed through
 * friendly.
 */
package com.seltavex.homework.scannerpad

import android.content.Context
import android.os.Build
import com.wflaiedu.homeworkscanner.PageStore
import com.wflaiedu.homeworkscanner.ScannerInboxServer
import com.wflaiedu.homeworkscanner.ScannerProfileCatalog
import com.wflaiedu.homeworkscanner.ScannerRepository
import com.wflaiedu.homeworkscanner.toJsonArray
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ScannerNativeMessageHandler(
  context: Context,
  trustedOrigin: String
) {
  /**
   * One worker thread keeps requests in order and keeps the blocking verifier calls and repository
   * calls off the thread that calls dispatch.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val repository = ScannerRepository(context)
  private val pageStore = PageStore(context)
  private val inboxServer = ScannerInboxServer(context, pageStore)
  private val uploader = DirectUploader(trustedOrigin)
  private val sessionVerifier = ScannerSessionVerifier(trustedOrigin)

  fun dispatch(raw: String, reply: (String) -> Unit) {
    // The size is checked before parsing, and the id is not known yet, so the failure reply
    // carries an empty id.
    if (raw.length > 65_536) {
      reply(failure("", "原生扫描请求过大"))
      return
    }
    // getOrElse is inline, so this return leaves dispatch after the single failure reply.
    val request = runCatching { JSONObject(raw) }.getOrElse {
      reply(failure("", "原生扫描请求格式无效"))
      return
    }
    // optString gives an empty string when a key is missing. A missing params object becomes an
    // empty one, so its absent session_token reads as empty and fails the verifier's length check.
    val id = request.optString("id")
    val method = request.optString("method")
    val params = request.optJSONObject("params") ?: JSONObject()
    // Discovery reports its result through a callback, so the reply is sent from inside that
    // callback rather than at the end of the task. mapCatching starts discovery only after the
    // scope check passes. A synchronous throw from discover is caught there as well.
    if (method == "discover") {
      executor.execute {
        runCatching {
          sessionVerifier.requireScope(
            params.optString("session_token"),
            "ADMIN_SETUP"
          )
        }
          .mapCatching {
            repository.discover { result ->
              result.onSuccess { devices ->
                reply(success(id, JSONObject()
                  .put("items", devices.map { it.toJson() }.toJsonArray())
                  .put("wifi_direct_supported", false)
                  .put("network_policy", "SAME_LAN_VIA_ROUTER_OR_AP")))
              }.onFailure { reply(failure(id, friendly(it))) }
            }
          }
          .onFailure { reply(failure(id, friendly(it))) }
      }
      // Returning here stops a discover request from also reaching the general branch, which would
      // send a second, unsupported-method reply.
      return
    }
    executor.execute {
      runCatching {
        // Each branch's last expression becomes the data field of the success reply. A throw in
        // any branch, including the scope checks, skips straight to onFailure.
        val data = when (method) {
          "platform" -> JSONObject()
            .put("platform", "ANDROID")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("direct_scanner", false)
            .put("scanner_inbox", true)
            .put("scanner_driver", false)
            .put("local_gateway", false)
          "catalog" -> {
            sessionVerifier.requireScope(
              params.optString("session_token"),
              "ADMIN_SETUP"
            )
            JSONObject()
              .put("profiles", ScannerProfileCatalog.publicCatalog())
              .put("connections", repository.connections().map { it.toJson() }.toJsonArray())
              .put("wifi_direct_supported", false)
              .put("network_policy", "SAME_LAN_VIA_ROUTER_OR_AP")
          }
          "connections" -> {
            sessionVerifier.requireScope(
              params.optString("session_token"),
              "ADMIN_SETUP"
            )
            JSONObject()
              .put("items", repository.connections().map { it.toJson() }.toJsonArray())
          }
          "connect" -> {
            sessionVerifier.requireScope(
              params.optString("session_token"),
              "ADMIN_SETUP"
            )
            repository.connect(
              discoveryId = params.optString("discovery_id").takeIf { it.isNotBlank() },
              host = params.optString("host").takeIf { it.isNotBlank() },
              port = if (params.has("port")) params.optInt("port") else null,
              requestedName = params.optString("name").takeIf { it.isNotBlank() }
            ).toJson()
          }
          "startInbox" -> {
            sessionVerifier.requireScope(
              params.optString("session_token"),
              "ADMIN_SETUP",
              "TEACHER_SCAN"
            )
            // The returned connection is not used. getString throws when connection_id is missing,
            // which turns into a failure reply before the server starts.
            repository.findConnection(params.getString("connection_id"))
            inboxServer.start()
          }
          "stopInbox" -> inboxServer.stop()
          "inboxStatus" -> {
            sessionVerifier.requireScope(
              params.optString("session_token"),
              "ADMIN_SETUP",
              "TEACHER_SCAN"
            )
            inboxServer.status()
          }
          "pages" -> {
            sessionVerifier.requireScope(
              params.optString("session_token"),
              "TEACHER_SCAN"
            )
            JSONObject().put(
              "pages",
              pageStore.list().map { pageStore.publicJson(it) }.toJsonArray()
            )
          }
          "acknowledge" -> {
            sessionVerifier.requireScope(
              params.optString("session_token"),
              "TEACHER_SCAN"
            )
            // A missing page_ids array is treated as empty, so the store is called with an empty
            // list.
            val array = params.optJSONArray("page_ids") ?: JSONArray()
            val pageIds = (0 until array.length()).map { index ->
              array.getString(index)
            }
            pageStore.acknowledge(pageIds)
            JSONObject().put("acknowledged", true)
          }
          "uploadPage" -> {
            // getString and getInt throw when page_id, paper_id or session_token is missing.
            // paper_id must also be numeric.
            val file = pageStore.file(params.getString("page_id"))
            val metadata = pageStore.metadata(params.getString("page_id"))
            uploader.upload(
              page = file,
              metadata = metadata,
              paperId = params.getInt("paper_id"),
              sessionToken = params.getString("session_token")
            )
          }
          else -> throw IllegalArgumentException("不支持的原生扫描操作")
        }
        // Outside discover, this is the only success reply, so each request gets exactly one
        // reply.
        reply(success(id, data))
      }.onFailure { reply(failure(id, friendly(it))) }
    }
  }

  /**
   * shutdownNow interrupts the running task and drops queued ones, so those requests never get a
   * reply.
   */
  fun close() {
    inboxServer.close()
    repository.close()
    executor.shutdownNow()
  }

  /**
   * org.json drops the key when the value put is null, so a null result yields an envelope without
   * "data".
   */
  internal fun success(id: String, data: Any?): String =
    JSONObject().put("id", id).put("ok", true).put("data", data).toString()

  /**
   * Messages are cut to 180 characters. For example, a 300-character server message keeps only its
   * first 180.
   */
  internal fun failure(id: String, message: String): String =
    JSONObject().put("id", id).put("ok", false).put("error", message.take(180)).toString()

  fun pageFile(pageId: String): File = pageStore.file(pageId)
  fun thumbnailFile(pageId: String): File = pageStore.thumbnailFile(pageId)

  /**
   * Substrings are matched case-insensitively, and EPERM is tested first. "connect timed out"
   * gives the timeout text, and a null or blank message gives the generic retry text.
   */
  internal fun friendly(error: Throwable): String {
    val value = error.message.orEmpty()
    return when {
      value.contains("EPERM", ignoreCase = true) ->
        "没有局域网访问权限，请在系统设置中允许附近设备"
      value.contains("timeout", ignoreCase = true) ||
        value.contains("timed out", ignoreCase = true) ->
        "扫描仪响应超时，请检查校园网和设备状态"
      value.isNotBlank() -> value
      else -> "扫描操作未完成，请检查扫描仪状态后重试"
    }
  }
}
