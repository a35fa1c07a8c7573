/*
 * Test helpers that start the app through its launcher intent rather than naming the activity
 * class. They then reach the WebView, the bridge object registered on it, and the last script
 * evaluated in the page, and they offer a polling wait. launch gets the launcher component from
 * the package manager and drives it through setup. The other helpers depend on MainActivity's
 * content view holding the WebView as its first child.
 */
package com.example.printer

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as its host does and reaches the bridge as the page does. */
object AppLauncher {
    fun launch(): ActivityController<Activity> {
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.example.printer")!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    fun webView(activity: Activity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun bridge(activity: Activity): ZentryaPrinterBridge =
        shadowOf(webView(activity)).getJavascriptInterface("AndroidPrinter") as ZentryaPrinterBridge

    /**
     * Returns empty when nothing has run yet, so contains checks fail instead of throwing.
     */
    fun lastScript(activity: Activity): String =
        shadowOf(webView(activity)).lastEvaluatedJavascript ?: ""

    /** Runs the main looper until [condition] holds, while background threads finish. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Idling runs callbacks that background threads posted to the main thread, such as
            // script evaluations. The 20 ms sleep lets those threads progress, and the test fails
            // after 10 s.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met in time")
    }
}
