/*
 * Robolectric tests of the bridge's Bluetooth side: permissions, the paired-device list, discovery
 * callbacks into the page, connecting by name or address, raw printing, disconnect, auto-reconnect
 * across activity restarts, and teardown. Each test turns on a shadow adapter bonded to a phone
 * and a printer and launches the app through AppLauncher. It then calls the bridge as the page
 * would and checks shadow state or the last script evaluated in the WebView.
 */
package com.example.printer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * These are bonded phone first and printer second, so the listing test can tell sorting apart
     * from insertion order.
     */
    private val phone = bonded("00:11:22:33:44:01", "Galaxy phone")
    private val printer = bonded("00:11:22:33:44:02", "POS-58 Printer")

    /**
     * Sets the name the bridge matches and lists, and marks the device bonded on its shadow.
     */
    private fun bonded(address: String, name: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }

    /** The RFCOMM socket that Robolectric hands to every connect. */
    private fun socket(): BluetoothSocket =
        printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))

    /**
     * True while any receiver for ACTION_FOUND is registered on the application; this is how the
     * start and teardown of discovery are observed.
     */
    private fun discoveryReceiverRegistered() =
        shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) }

    @Before
    fun bluetoothOnWithBondedDevices() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(linkedSetOf(phone, printer))
    }

    /**
     * Permissions are granted before launch, so start-up work such as auto-reconnect already runs
     * with them.
     */
    private fun grantedActivity(): Activity {
        shadowOf(app).grantPermissions(*permissions)
        return AppLauncher.launch().get()
    }

    @Test
    fun permissionsAreTheSdkPairAskedUnderTheRequestCode() {
        // Launched without grants, the first check must report false. The request must carry the
        // bridge's request code and exactly the scan and connect pair.
        val activity = AppLauncher.launch().get()
        val bridge = AppLauncher.bridge(activity)
        assertFalse(bridge.hasBluetoothPermissions())
        bridge.requestBluetoothPermissions()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(ZentryaPrinterBridge.BT_PERMISSION_REQUEST, request.requestCode)
        assertEquals(permissions.toSet(), request.requestedPermissions.toSet())
        // Granting afterwards flips the check without a relaunch, so the bridge reads the
        // permission state on each call.
        shadowOf(app).grantPermissions(*permissions)
        assertTrue(bridge.hasBluetoothPermissions())
    }

    @Test
    fun pairedDevicesListLikelyPrintersFirst() {
        val activity = grantedActivity()
        val bridge = AppLauncher.bridge(activity)
        // The printer-named device is expected first although it was bonded second. Each entry
        // carries a name, an address and a paired flag, and scanDevices must return the same JSON.
        val paired = JSONArray(bridge.getPairedDevices())
        assertEquals(listOf("POS-58 Printer", "Galaxy phone"), (0 until paired.length()).map { paired.getJSONObject(it).getString("name") })
        assertEquals(printer.address, paired.getJSONObject(0).getString("address"))
        assertTrue(paired.getJSONObject(1).getBoolean("paired"))
        assertEquals(paired.toString(), bridge.scanDevices())

        // A disabled adapter, and then denied permissions, each give an empty array rather than an
        // error. The denied case also leaves a permission request behind.
        shadowOf(adapter).setEnabled(false)
        assertEquals("[]", bridge.getPairedDevices())
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).denyPermissions(*permissions)
        assertEquals("[]", bridge.getPairedDevices())
        assertNotNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun discoveryReportsEachNewDeviceOnceThenFinishes() {
        val activity = grantedActivity()
        val bridge = AppLauncher.bridge(activity)
        // This device has no name set, so the page gets a fallback name built around its address.
        val found = Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:03"))
        // Idling after each send delivers the broadcast to the bridge's receiver and runs whatever
        // the main thread was posted.
        fun broadcast(intent: Intent) {
            activity.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(bridge.startBluetoothDiscovery())
        assertTrue(discoveryReceiverRegistered())

        broadcast(found)
        assertTrue(AppLauncher.lastScript(activity).contains("_ZPrinterOnBtDeviceFound({\"name\":\"Dispositivo BT (00:11:22:33:44:03)\""))
        // A marker script is evaluated first. If the repeated broadcast produces no script, the
        // marker stays last, which shows that a device already seen is not reported again.
        AppLauncher.webView(activity).evaluateJavascript("seen", null)
        broadcast(found)
        assertEquals("seen", AppLauncher.lastScript(activity))

        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertTrue(AppLauncher.lastScript(activity).contains("_ZPrinterOnBtScanFinished()"))

        // With the adapter off, discovery refuses to start and leaves a message in getLastError.
        shadowOf(adapter).setEnabled(false)
        assertFalse(bridge.startBluetoothDiscovery())
        assertTrue(bridge.getLastError().isNotEmpty())
    }

    @Test
    fun connectByNameOpensTheSocketAndSavesThePrinter() {
        val bridge = AppLauncher.bridge(grantedActivity())
        // An unknown name fails with an error. The lower-case name then matches the bonded device
        // regardless of case, and a successful connect saves its address and display name.
        assertFalse(bridge.connect("Unknown printer"))
        assertTrue(bridge.getLastError().isNotEmpty())

        assertTrue(bridge.connect("pos-58 printer"))
        assertTrue(socket().isConnected)
        assertTrue(bridge.isConnected())
        assertEquals("POS-58 Printer", bridge.getConnectedDeviceName())
        assertEquals(printer.address, bridge.getSavedPrinterAddress())
        assertEquals("POS-58 Printer", bridge.getSavedPrinterName())
    }

    @Test
    fun printRawWritesTheDecodedBytesToTheSocket() {
        val bridge = AppLauncher.bridge(grantedActivity())
        assertTrue(bridge.connect(printer.address))
        // The values 0 to 1299 wrap through every byte value, so lost, reordered or altered bytes
        // change the comparison.
        val ticket = ByteArray(1300) { it.toByte() }
        var received = ByteArray(0)
        // readNBytes blocks until all the bytes arrive, so the reader runs on its own thread,
        // started before printRaw. The join timeout keeps a short write from hanging the test.
        val reader = Thread { received = shadowOf(socket()).outputStreamSink.readNBytes(ticket.size) }
        reader.start()
        assertTrue(bridge.printRaw(Base64.getEncoder().encodeToString(ticket)))
        reader.join(10_000)
        assertArrayEquals(ticket, received)
    }

    @Test
    fun disconnectClosesTheSocketAndKeepsTheSavedPrinter() {
        val bridge = AppLauncher.bridge(grantedActivity())
        assertTrue(bridge.connect(printer.address))
        // Disconnect closes the socket but keeps the saved printer for the next start.
        bridge.disconnect()
        assertFalse(socket().isConnected)
        assertFalse(bridge.isConnected())
        assertEquals(printer.address, bridge.getSavedPrinterAddress())
    }

    @Test
    fun autoReconnectRestoresTheSavedPrinterAndTellsThePage() {
        val controller = AppLauncher.launch()
        shadowOf(app).grantPermissions(*permissions)
        assertTrue(AppLauncher.bridge(controller.get()).connect(printer.address))
        // Destroying this activity and launching a new one acts as an app restart, and the saved
        // printer outlives it.
        controller.pause().stop().destroy()

        val activity = AppLauncher.launch().get()
        // Auto-reconnect finishes in the background, so the test polls until the page gets a
        // status call. It then expects the script to set the saved address and the bridge to
        // report a connection.
        AppLauncher.idleUntil { AppLauncher.lastScript(activity).contains("_ZPrinterSetStatus(") }
        assertTrue(AppLauncher.lastScript(activity).contains("ZPrinter.address=\"${printer.address}\""))
        assertTrue(AppLauncher.bridge(activity).isConnected())
    }

    @Test
    fun endingTheActivityStopsDiscoveryAndClosesTheSocket() {
        val controller = AppLauncher.launch()
        shadowOf(app).grantPermissions(*permissions)
        val bridge = AppLauncher.bridge(controller.get())
        assertTrue(bridge.connect(printer.address))
        assertTrue(bridge.startBluetoothDiscovery())
        // Destruction must stop discovery, unregister the ACTION_FOUND receiver and close the
        // socket.
        controller.pause().stop().destroy()
        assertFalse(adapter.isDiscovering)
        assertFalse(discoveryReceiverRegistered())
        assertFalse(socket().isConnected)
    }
}
