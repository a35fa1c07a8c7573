/*
 * Builds the only screen as a JavaScript-enabled WebView, loads the launch intent's URL when one
 * is given, and starts the bridge's auto-reconnect once it is registered. onDestroy calls the
 * bridge before the activity finishes ending.
 */
package com.example.printer

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Hosts the page in a WebView and hands it the printer bridge as "AndroidPrinter".
 */
class MainActivity : Activity() {
    private lateinit var bridge: ZentryaPrinterBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        bridge = ZentryaPrinterBridge(this, webView)
        webView.addJavascriptInterface(bridge, "AndroidPrinter")
        intent.dataString?.let { webView.loadUrl(it) }
        bridge.autoReconnect()
    }

    override fun onDestroy() {
        bridge.onDestroy()
        super.onDestroy()
    }
}
