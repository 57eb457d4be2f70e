package com.zalroria.manunited.activities

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps the snippet page and the links it follows inside its own WebView.
 */
class WebViewSnippetClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = false
}
