/*
 * Robolectric tests of the bridge's Wi-Fi side against FakePrinter, a loopback TCP server that
 * stands in for a network printer. They cover the connection check, connecting and the saved
 * printer list, a subnet scan reported to the page, and raw printing over TCP. They also cover
 * reuse of the saved address and port after an activity restart. Results come from bridge return
 * values, getLastError, the last evaluated script, or the bytes the fake received.
 */
package com.example.printer

import android.net.wifi.WifiManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** A Wi-Fi printer on loopback: it accepts every connection and keeps the bytes it receives. */
private class FakePrinter(host: String, port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName(host))
    private val received = ByteArrayOutputStream()
    val port: Int = server.localPort

    private val acceptor = Thread {
        // Closing the server makes accept throw, which quietly ends the loop and the thread.
        try {
            while (true) {
                // readBytes returns only at end of stream, so a connection's bytes are recorded
                // only after the client closes it.
                val bytes = server.accept().use { it.getInputStream().readBytes() }
                synchronized(received) { received.write(bytes) }
            }
        } catch (_: IOException) {}
    }.apply { start() }

    /**
     * Returns a copy taken under the same lock the acceptor writes with.
     */
    fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }

    /** The port stops listening only once the thread blocked in accept has left it. */
    override fun close() {
        server.close()
        acceptor.join()
    }
}

@RunWith(RobolectricTestRunner::class)
class WifiJobsTest {
    /**
     * The 1300 values wrap through all byte values, so any loss or corruption shows in the
     * comparison.
     */
    private val ticket = ByteArray(1300) { it.toByte() }

    private fun launchBridge() = AppLauncher.bridge(AppLauncher.launch().get())

    private fun assertPrinted(bridge: ZentryaPrinterBridge, printer: FakePrinter) {
        val printed = bridge.printRaw(Base64.getEncoder().encodeToString(ticket))
        // The bridge's last error serves as the failure message. The wait covers delivery, which
        // the fake records only once the connection ends.
        assertTrue(bridge.getLastError(), printed)
        AppLauncher.idleUntil { printer.bytes().size >= ticket.size }
        assertArrayEquals(ticket, printer.bytes())
    }

    @Test
    fun wifiCheckIsOkOnlyWhereAPrinterAnswers() {
        val bridge = launchBridge()
        val printer = FakePrinter("127.0.0.2")
        // The check is OK while the fake listens. After it closes, neither a blank host nor the
        // closed port passes, and both give a message.
        assertTrue(JSONObject(bridge.testWifiConnection("127.0.0.2", printer.port)).getBoolean("ok"))
        printer.close()
        for (ip in listOf(" ", "127.0.0.2")) {
            val result = JSONObject(bridge.testWifiConnection(ip, printer.port))
            assertFalse(result.getBoolean("ok"))
            assertTrue(result.getString("message").isNotEmpty())
        }
    }

    @Test
    fun connectWifiMakesThePrinterActiveAndKeepsTheSavedListUnique() {
        val bridge = launchBridge()
        FakePrinter("127.0.0.2").use { first ->
            val second = FakePrinter("127.0.0.3")
            // Connecting to the first printer again makes it active without duplicating it. The
            // saved list keeps first-seen order, and the saved address is ip:port.
            assertTrue(bridge.connectWifi("127.0.0.2", first.port, "Caja"))
            assertTrue(bridge.connectWifi("127.0.0.3", second.port, "Cocina"))
            assertTrue(bridge.connectWifi("127.0.0.2", first.port, "Caja"))
            assertTrue(bridge.isConnected())
            assertEquals("Caja", bridge.getConnectedDeviceName())
            assertEquals("127.0.0.2:${first.port}", bridge.getSavedPrinterAddress())
            val saved = JSONArray(bridge.getSavedWifiPrinters())
            assertEquals(listOf("127.0.0.2", "127.0.0.3"), (0 until saved.length()).map { saved.getJSONObject(it).getString("ip") })

            // Removal returns the remaining list, which must match what getSavedWifiPrinters
            // reports afterwards.
            val left = JSONArray(bridge.removeSavedWifiPrinter("127.0.0.2", first.port))
            assertEquals(1, left.length())
            assertEquals("127.0.0.3", left.getJSONObject(0).getString("ip"))
            assertEquals(left.toString(), bridge.getSavedWifiPrinters())

            // Once the second fake closes, connecting fails and sets an error; the name argument
            // may be null.
            second.close()
            assertFalse(bridge.connectWifi("127.0.0.3", second.port, null))
            assertTrue(bridge.getLastError().isNotEmpty())
        }
    }

    @Test
    fun subnetScanReportsEachListeningHostSorted() {
        val activity = AppLauncher.launch().get()
        val wifiManager = activity.applicationContext.getSystemService(WifiManager::class.java)!!
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wifiManager).setConnectionInfo(info)
        @Suppress("DEPRECATION")
        assertEquals(0x0100007f, wifiManager.connectionInfo.ipAddress)

        // Both fakes share one port because the scan takes a single port. The expected order does
        // not follow the order in which the fakes started. The scan and the wait stay inside the
        // use blocks, so both fakes listen throughout.
        FakePrinter("127.0.0.3").use { third ->
            FakePrinter("127.0.0.2", third.port).use {
                AppLauncher.bridge(activity).scanLocalWifiPrinters(third.port)
                AppLauncher.idleUntil { AppLauncher.lastScript(activity).contains("_ZPrinterOnWifiScanResult") }
            }
        }
        // The page call sits inside a try block. Its argument is a JSON string literal, so
        // JSONTokener unquotes it into the array text parsed next.
        val argument = AppLauncher.lastScript(activity).substringAfter("_ZPrinterOnWifiScanResult(").substringBefore(")}catch")
        val found = JSONArray(JSONTokener(argument).nextValue() as String)
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), (0 until found.length()).map { found.getJSONObject(it).getString("ip") })
    }

    @Test
    fun printRawSendsTheDecodedBytesOverTcp() {
        val bridge = launchBridge()
        FakePrinter("127.0.0.2").use { printer ->
            assertTrue(bridge.connectWifi("127.0.0.2", printer.port, null))
            assertPrinted(bridge, printer)
            // Text that is not Base64 is refused with an error.
            assertFalse(bridge.printRaw("@@ not base64 @@"))
            assertTrue(bridge.getLastError().isNotEmpty())
        }
    }

    @Test
    fun printAfterRestartUsesTheSavedPort() {
        val controller = AppLauncher.launch()
        // The first fake closes before the restart, so auto-reconnect at start fails. The test
        // then reopens a fake on the saved port and expects printRaw to reach it.
        val port = FakePrinter("127.0.0.2").use { printer ->
            assertTrue(AppLauncher.bridge(controller.get()).connectWifi("127.0.0.2", printer.port, null))
            printer.port
        }
        controller.pause().stop().destroy()
        val bridge = launchBridge()
        // Auto-reconnect at start finds the printer off.
        AppLauncher.idleUntil { bridge.getLastError().isNotEmpty() }
        FakePrinter("127.0.0.2", port).use { assertPrinted(bridge, it) }
    }

    @Test
    fun autoReconnectRestoresTheSavedPrinterAndTellsThePage() {
        FakePrinter("127.0.0.2").use { printer ->
            val controller = AppLauncher.launch()
            assertTrue(AppLauncher.bridge(controller.get()).connectWifi("127.0.0.2", printer.port, "Barra"))
            controller.pause().stop().destroy()
            val activity = AppLauncher.launch().get()
            // The page must be told the saved display name, and the restored connection must
            // report it.
            AppLauncher.idleUntil { AppLauncher.lastScript(activity).contains("_ZPrinterSetStatus(\"Barra\"") }
            assertEquals("Barra", AppLauncher.bridge(activity).getConnectedDeviceName())
        }
    }
}
