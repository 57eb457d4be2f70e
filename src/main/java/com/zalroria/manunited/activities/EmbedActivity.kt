/*
 * Opens a full-screen WebView with JavaScript and DOM storage turned on and loads the link from
 * the EMBEDDED_LINK extra. Console output and link loading go through the snippet clients.
 */
package com.zalroria.manunited.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.helpers.Utils

/**
 * Shows an article's snippet embed full screen; back closes it.
 */
class EmbedActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        mApp.logEvent(TAG)

        val webView = WebView(this)
        webView.webChromeClient = WebViewSnippetChromeClient()
        webView.webViewClient = WebViewSnippetClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        setContentView(webView)

        // With no extras, or no such string, the WebView is given an empty URL.
        webView.loadUrl(intent.extras?.getString(EMBEDDED_LINK) ?: "")
    }

    companion object {
        val TAG: String = EmbedActivity::class.java.simpleName
    }
}
