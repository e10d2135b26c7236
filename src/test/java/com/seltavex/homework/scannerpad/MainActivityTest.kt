package com.seltavex.homework.scannerpad

import android.Manifest
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import com.wflaiedu.homeworkscanner.PageStore
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup drives the activity through create, start and resume, so every test sees a fully
     * started activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val client = shadowOf(webView).webViewClient
    private val origin = BuildConfig.HOMEWORK_BASE_URL

    @Test
    fun startOpensTheTrustedPageWithTheBridgeForItsOriginOnly() {
        // The pad loads one page under the configured base URL.
        assertEquals("$origin/homework/scanner-pad", shadowOf(webView).lastLoadedUrl)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val permission = shadowOf(activity).lastRequestedPermission
        assertEquals(1201, permission.requestCode)
        // Only the nearby Wi-Fi permission is requested.
        assertArrayEquals(arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES), permission.requestedPermissions)
        // Back is swallowed: the activity must not start finishing.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(R.style.Theme_ScannerPad to R.drawable.ic_scanner_pad, activity.applicationInfo.run { theme to icon })

        val (rules, listener) = WebViewCompat.registrations.getValue(webView).getValue("ScannerPadNative")
        assertEquals(setOf(origin), rules)
        val replies = mutableListOf<String>()
        // Posts a platform request as the page would, recording only the id of each reply.
        fun post(id: String, from: String, mainFrame: Boolean) = listener.onPostMessage(
            webView,
            WebMessageCompat(JSONObject().put("id", id).put("method", "platform").toString()),
            Uri.parse(from),
            mainFrame,
            JavaScriptReplyProxy { replies += JSONObject(it).getString("id") },
        )
        // A foreign origin and a subframe must get no reply at all; only the main frame of the
        // base origin is answered.
        post("foreign", "https://elsewhere.example", true)
        post("frame", origin, false)
        post("page", origin, true)
        // Waits for the reply by idling the main looper up to 500 times, 10 ms apart, about 5 s in
        // all.
        repeat(500) { if (replies.isEmpty()) Thread.sleep(10).also { shadowOf(Looper.getMainLooper()).idle() } }
        // Asserting the whole list also shows that neither refused post was answered late.
        assertEquals(listOf("page"), replies)
    }

    @Test
    fun trustGuardRefusesForeignNavigationAndCancelsSslErrors() {
        // Navigation stays in the WebView only for the same origin; another host, or the same host
        // on port 8443, is overridden.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("$origin:8443/x")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$origin/homework/other")))
        var cancelled = false
        // A handler that only records cancel, to show the client cancels rather than proceeds on
        // an SSL error.
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "a", "", ""), origin))
        assertTrue(cancelled)
    }

    @Test
    fun storedPagesAndThumbnailsAreServedAsJpeg() {
        val jpeg = jpeg(1200, 900)
        // The page is stored directly, without FTP, and then fetched through interception.
        val id = PageStore(activity).store(jpeg, "scan1.jpg", "127.0.0.1").getString("page_id")
        val page = client.shouldInterceptRequest(webView, request("$origin/__native-homework-scanner/pages/$id"))!!
        // Mime type and Cache-Control are joined into one string so a single assertion checks
        // both.
        assertEquals("image/jpeg no-store", "${page.mimeType} ${page.responseHeaders["Cache-Control"]}")
        // The served page must be byte-for-byte what was stored.
        assertArrayEquals(jpeg, page.data.readBytes())
        val thumbnail = client.shouldInterceptRequest(webView, request("$origin/__native-homework-scanner/thumbnails/$id"))!!
        // A width of 1200 is scaled down to the 320 thumbnail limit.
        assertEquals(320, android.graphics.BitmapFactory.decodeStream(thumbnail.data).width)
        // An unknown but well-formed UUID and a path-escaping id both give null, leaving the
        // request to the WebView itself.
        listOf(UUID.randomUUID(), "../shared_prefs/x").forEach {
            assertNull(client.shouldInterceptRequest(webView, request("$origin/__native-homework-scanner/pages/$it")))
        }
    }

    /**
     * A minimal main-frame GET, enough for both the navigation and the interception callbacks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
