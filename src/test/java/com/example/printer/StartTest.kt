/*
 * Smoke test that the launcher activity shows a JavaScript-enabled WebView with a bridge
 * registered under the name the page uses.
 */
package com.example.printer

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherActivityRegistersBridgeOnJavaScriptWebView() {
        val activity = AppLauncher.launch().get()
        val webView = AppLauncher.webView(activity)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(AppLauncher.bridge(activity))
    }
}
