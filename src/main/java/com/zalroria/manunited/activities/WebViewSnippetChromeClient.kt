package com.zalroria.manunited.activities

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import com.zalroria.manunited.helpers.Utils

/**
 * Chrome client of the snippet pages; their console output goes to the app's log.
 */
class WebViewSnippetChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Utils.log(TAG, consoleMessage?.message() ?: "")
        return true
    }

    companion object {
        val TAG: String = WebViewSnippetChromeClient::class.java.simpleName
    }
}
