/*
 * Hosts one full-screen WebView that loads the scanner-pad page from the origin taken from
 * HOMEWORK_BASE_URL, and connects that page to ScannerNativeMessageHandler. onCreate checks the
 * scheme, sets the window flags, asks for a LAN-related permission and creates the bridge, then
 * builds and loads the WebView. Navigation, intercepted image requests and web messages are each
 * checked against the same scheme, host and port. onDestroy closes the bridge and destroys the
 * WebView.
 */
package com.seltavex.homework.scannerpad

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat

/** Immersive WebView host: raw filesystem access is never exposed to web content. */
class MainActivity : Activity() {
    private val trustedBase = Uri.parse(BuildConfig.HOMEWORK_BASE_URL)
    private val trustedOrigin by lazy { "${trustedBase.scheme}://${trustedBase.encodedAuthority}" }
    private lateinit var webView: WebView
    private lateinit var scannerBridge: ScannerNativeMessageHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A release build stops here with IllegalArgumentException when the base URL is not https.
        require(trustedBase.scheme == "https" || BuildConfig.DEBUG) {
            "Release scanner Pad requires an HTTPS HOMEWORK_BASE_URL"
        }
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, and
        // keep-screen-on stops the display from sleeping.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SECURE)
        requestLanPermissionIfNeeded()
        // The bridge must exist before configureWebView, because the interceptor and the message
        // listener call it.
        scannerBridge = ScannerNativeMessageHandler(this, trustedOrigin)
        configureWebView()
        setContentView(webView)
        webView.loadUrl(
            "$trustedOrigin/homework/scanner-pad",
        )
        enterImmersiveMode()
    }

    private fun configureWebView() {
        webView = WebView(this)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
        }
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the load, so a URL whose scheme, host or port differs from
            // the base never opens in the WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                !isTrusted(request.url)

            // Any certificate error cancels the load instead of proceeding.
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) = handler.cancel()

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // GET requests to these virtual paths on the base origin are answered from local
                // files. All other requests take the normal path.
                val pagePrefix = "/__native-homework-scanner/pages/"
                val thumbnailPrefix = "/__native-homework-scanner/thumbnails/"
                val path = request.url.path.orEmpty()
                if (
                    request.method != "GET" ||
                    !isTrusted(request.url) ||
                    !path.startsWith(pagePrefix) && !path.startsWith(thumbnailPrefix)
                ) {
                    return super.shouldInterceptRequest(view, request)
                }
                val thumbnail = path.startsWith(thumbnailPrefix)
                // Whatever follows the prefix becomes the id. For example,
                // /__native-homework-scanner/thumbnails/abc gives abc.
                val pageId = path.removePrefix(if (thumbnail) thumbnailPrefix else pagePrefix)
                // An exception from the bridge lookup becomes null, so an unknown or rejected id
                // falls through to the normal request.
                val file = runCatching {
                    if (thumbnail) scannerBridge.thumbnailFile(pageId)
                    else scannerBridge.pageFile(pageId)
                }.getOrNull()
                if (file == null || !file.isFile) return super.shouldInterceptRequest(view, request)
                // no-store keeps page images out of the HTTP cache, and nosniff holds the browser
                // to the declared JPEG type.
                return WebResourceResponse("image/jpeg", null, file.inputStream()).apply {
                    responseHeaders = mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff")
                }
            }
        }
        // ScannerPadNative is injected only into frames from trustedOrigin. The callback also
        // drops subframe messages and any other origin. A null payload is sent as "{}", and
        // runOnUiThread posts each reply on the main thread whatever thread the bridge calls back
        // on.
        WebViewCompat.addWebMessageListener(
            webView,
            "ScannerPadNative",
            setOf(trustedOrigin),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (!isMainFrame || sourceOrigin.toString() != trustedOrigin) return@addWebMessageListener
            scannerBridge.dispatch(message.data ?: "{}") { value ->
                runOnUiThread { replyProxy.postMessage(value) }
            }
        }
    }

    private fun isTrusted(uri: Uri): Boolean = uri.scheme == trustedBase.scheme &&
        uri.host == trustedBase.host && effectivePort(uri) == effectivePort(trustedBase)

    /**
     * A missing port (-1) maps to the scheme default: 443 for https and 80 for anything else.
     */
    private fun effectivePort(uri: Uri): Int = if (uri.port >= 0) uri.port else when (uri.scheme) {
        "https" -> 443
        else -> 80
    }

    /**
     * Android 13 and later ask for NEARBY_WIFI_DEVICES, and older versions ask for fine location.
     * The request is asynchronous, and onCreate carries on without waiting for the answer.
     */
    private fun requestLanPermissionIfNeeded() {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), 1201)
        }
    }

    @Suppress("DEPRECATION")
    private fun enterImmersiveMode() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
    }

    /**
     * Regaining focus, for example after a dialog closes, reapplies the immersive flags so the
     * system bars hide again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersiveMode()
    }

    /**
     * Back presses are swallowed, so the back key neither navigates the WebView nor finishes the
     * activity.
     */
    override fun onBackPressed() = Unit

    override fun onDestroy() {
        // The bridge is closed before the WebView is destroyed and before the superclass teardown.
        scannerBridge.close()
        webView.destroy()
        super.onDestroy()
    }
}
