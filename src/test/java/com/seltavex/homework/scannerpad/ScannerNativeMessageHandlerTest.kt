package com.seltavex.homework.scannerpad

import android.content.Context
import android.graphics.Bitmap
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.seltavex.homework.api.HomeworkApiStandIn
import com.wflaiedu.homeworkscanner.PageStore
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Encodes a blank bitmap as a JPEG at quality 90; MainActivityTest, in the same package, uses it
 * too.
 */
fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

@RunWith(RobolectricTestRunner::class)
class ScannerNativeMessageHandlerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    // start runs at construction, so each test instance has its own live server on a free port.
    private val api = HomeworkApiStandIn().start()
    // Tokens of the two scopes the tests compare: catalog refuses the teacher one, and uploadPage
    // refuses the admin one.
    private val admin = api.issueToken("ADMIN_SETUP")
    private val teacher = api.issueToken("TEACHER_SCAN")
    private val handler = ScannerNativeMessageHandler(context, api.origin)

    @After
    fun tearDown() {
        handler.close()
        api.stop()
    }

    // Every call carries session_token, and extra pairs are merged into the same object.
    private fun params(token: String, vararg pairs: Pair<String, Any>) = JSONObject(mapOf("session_token" to token, *pairs))

    // Replies arrive through the callback; a blocking queue lets the test wait with a timeout on
    // whatever thread answers.
    private fun send(raw: String) = LinkedBlockingQueue<JSONObject>().also { replies -> handler.dispatch(raw) { replies.put(JSONObject(it)) } }

    private fun send(method: String, params: JSONObject) =
        send(JSONObject().put("id", "r1").put("method", method).put("params", params).toString())

    // Waits up to 20 s, fails through !! if nothing arrives, and checks that the reply echoes the
    // request id.
    private fun call(method: String, params: JSONObject) =
        send(method, params).poll(20, TimeUnit.SECONDS)!!.also { assertEquals("r1", it.getString("id")) }

    // Fails with the whole reply printed when ok is false.
    private fun data(method: String, params: JSONObject) =
        call(method, params).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("data")

    private fun error(method: String, params: JSONObject) =
        call(method, params).also { assertFalse(it.getBoolean("ok")) }.getString("error")

    // True if something accepts connections on that loopback port.
    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    @Test
    fun platformAndRefusals() {
        assertEquals("ANDROID", data("platform", JSONObject()).getString("platform"))
        // A 65,537-character message and malformed JSON both get a failed reply with an empty id.
        for (raw in listOf("x".repeat(65_537), "{x")) {
            assertEquals("" to false, send(raw).poll(5, TimeUnit.SECONDS)!!.run { getString("id") to getBoolean("ok") })
        }
        // An unknown method is refused with a fixed message.
        assertEquals("不支持的原生扫描操作", error("scan", JSONObject()))
        // A malformed short token, a well-formed token the API does not know, and a known token of
        // the wrong scope each give a different error.
        assertTrue(error("catalog", params("short")).contains("会话无效"))
        assertTrue(error("catalog", params("u".repeat(40))).contains("会话已失效"))
        assertTrue(error("catalog", params(teacher)).contains("不能执行"))
        // uploadPage without page_id names the missing parameter.
        assertTrue(error("uploadPage", params(teacher)).contains("page_id"))
        // friendly maps raw exception text to a message for the user: EPERM to a permission hint
        // and a connect timeout to a timeout hint.
        assertTrue(handler.friendly(Exception("EPERM (timeout)")).contains("权限"))
        assertTrue(handler.friendly(SocketTimeoutException("Connect timed out")).contains("超时"))
    }

    @Test
    fun uploadPageSendsThePageAndItsMetadata() {
        val bytes = jpeg(60, 40)
        // The page is put straight into the files the handler reads, as if the inbox had received
        // it.
        val id = PageStore(context).store(bytes, "scan1.jpg", "10.0.0.9").getString("page_id")
        val page = params(teacher, "page_id" to id, "paper_id" to 7)
        val answer = data("uploadPage", page)
        val upload = api.uploads.single()
        // The returned upload_id, the page id in the sent metadata and the paper id are compared
        // as one string.
        assertEquals("${answer["upload_id"]} $id 7", "${upload.id} ${upload.metadata["page_id"]} ${upload.paperId}")
        assertArrayEquals(bytes, upload.bytes)
        assertEquals("无权上传扫描页", error("uploadPage", page.put("session_token", admin)))
    }

    @Test
    fun discoverConnectCatalogAndConnections() {
        // A listening socket stands in for the scanner, so connect's reachability check succeeds.
        val scanner = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val replies = send("discover", params(admin))
        val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // Waits up to 5 s until the handler has posted its discovery timer to the main looper,
        // which means discovery has started.
        repeat(500) { if (shadowOf(Looper.getMainLooper()).nextScheduledTaskTime == Duration.ZERO) Thread.sleep(10) }
        val service = NsdServiceInfo().apply { serviceName = "Office MFP"; serviceType = "_uscan._tcp" }
        // The shadow NSD is driven by hand: the service is found first, then given an address and
        // port before it is resolved.
        nsd.getDiscoveryListeners("_uscan._tcp")!!.single().onServiceFound(service)
        service.host = InetAddress.getLoopbackAddress()
        service.port = scanner.localPort
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service)
        // Advancing the paused main looper by 5 s passes the 4 s window, which sends the reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val device = replies.poll(5, TimeUnit.SECONDS)!!.getJSONObject("data").getJSONArray("items").getJSONObject(0)

        // Connecting by discovery_id takes the discovered name, host and port.
        val saved = data("connect", params(admin, "discovery_id" to device.getString("discovery_id")))
        assertEquals("Office MFP 127.0.0.1 ${scanner.localPort}", "${saved["name"]} ${saved["host"]} ${saved["port"]}")
        val again = params(admin, "host" to "127.0.0.1", "port" to scanner.localPort, "name" to "Room 2")
        // Connecting again by host and port updates the same entry, keeping its id but renaming
        // it.
        assertEquals(saved["id"], data("connect", again)["id"])
        scanner.close()
        // Once the port is closed, the reachability check fails and the socket's refusal text
        // reaches the reply.
        assertTrue(error("connect", again).contains("refused"))
        // An id absent from the last discovery asks for a new search.
        assertTrue(error("connect", params(admin, "discovery_id" to "stale")).contains("重新搜索"))

        val catalog = data("catalog", params(admin))
        assertEquals("_uscan._tcp", catalog.getJSONArray("profiles").getJSONObject(0)["service_type"])
        assertEquals("Room 2", catalog.getJSONArray("connections").getJSONObject(0)["name"])
        // There is only one connection, because the renamed entry replaced the first rather than
        // being added.
        assertEquals(1, data("connections", params(admin)).getJSONArray("items").length())
    }

    @Test
    fun inboxTurnsAnFtpUploadIntoAPage() {
        val scanner = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // A saved connection is needed before the inbox can start.
        val connection = data("connect", params(admin, "host" to "127.0.0.1", "port" to scanner.localPort))
        // startInbox requires a connection_id, and that id must be saved.
        assertTrue(error("startInbox", params(admin)).contains("connection_id"))
        assertTrue(error("startInbox", params(admin, "connection_id" to "none")).contains("不存在"))
        // Nothing listens on 2121 before the inbox starts.
        assertFalse(listening(2121))

        // The teacher scope may start the inbox; the port is read from its reply.
        val port = data("startInbox", params(teacher, "connection_id" to connection.getString("id"))).getInt("port")
        val bytes = jpeg(800, 600)
        // The JDK's ftp: URL handler plays the scanner: it logs in and stores scan1.jpg with STOR.
        URL("ftp://scanner:pw@127.0.0.1:$port/scan1.jpg").openConnection().getOutputStream().use { it.write(bytes) }
        var pages = JSONArray()
        // Polls pages until the upload appears; each call is a full round trip, so no sleep is
        // needed.
        repeat(500) { if (pages.length() == 0) pages = data("pages", params(teacher)).getJSONArray("pages") }
        val page = pages.getJSONObject(0)
        // The FTP file name, the byte count and the thumbnail URL all reach the page list.
        assertEquals("scan1.jpg ${bytes.size} /__native-homework-scanner/thumbnails/${page["id"]}", "${page["name"]} ${page["size"]} ${page["thumbnail_url"]}")
        data("acknowledge", params(teacher, "page_ids" to JSONArray(listOf(page["id"]))))
        // Acknowledging deletes the page, so the list is empty afterwards.
        assertEquals(0, data("pages", params(teacher)).getJSONArray("pages").length())
        val store = PageStore(context)
        // The store refuses a non-JPEG and a path-escaping id.
        assertTrue(runCatching { store.store("%PDF".toByteArray(), "a.pdf", "x") }.isFailure && runCatching { store.file("../x") }.isFailure)
        assertTrue(data("inboxStatus", params(teacher)).getBoolean("running"))
        assertFalse(data("stopInbox", JSONObject()).getBoolean("running"))
        // Polls for up to 5 s until the port stops accepting, then asserts that it is closed.
        repeat(500) { if (listening(port)) Thread.sleep(10) }
        assertFalse(listening(port))
    }
}
