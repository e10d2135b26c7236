// Stand-in for androidx.webkit, which no registry here serves: only what MainActivity calls. It keeps
// each registered listener, so the page's side (a test, a run) can post to it as the WebView would.
package androidx.webkit

import android.net.Uri
import android.webkit.WebView

class WebMessageCompat(val data: String?)

fun interface JavaScriptReplyProxy {
    fun postMessage(message: String)
}

object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy,
        )
    }

    /** Each WebView's listeners with their allowed origin rules, by JS object name. */
    val registrations = mutableMapOf<WebView, MutableMap<String, Pair<Set<String>, WebMessageListener>>>()

    @JvmStatic
    fun addWebMessageListener(
        webView: WebView,
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: WebMessageListener,
    ) {
        // This only records the listener, unlike androidx.webkit, which also injects the JS object
        // into pages and rejects invalid origin rules.
        registrations.getOrPut(webView) { mutableMapOf() }[jsObjectName] = allowedOriginRules to listener
    }
}
