/*
 * Gives page script in a WebView a raw printing link to one Bluetooth SPP printer or one TCP
 * network printer. The page lists paired or discovered Bluetooth devices, or probes and scans TCP
 * hosts. It then picks a printer with connect or connectWifi and sends Base64 print data to
 * printRaw, which routes by the live mode or, failing that, the saved mode. Live connection state
 * sits in volatile fields that are shared by the JavaScript bridge thread, the UI thread and
 * worker threads. The chosen printer is also written to SharedPreferences, so printRaw and
 * autoReconnect can reach it after a restart or a disconnect. Results that arrive later (found
 * devices, end of a scan, subnet scan hits, reconnect status) reach the page through notifyJs; the
 * host calls onDestroy to unregister the receiver and close the socket.
 */
package com.example.printer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class ZentryaPrinterBridge(
    private val activity: Activity,
    private val webView: WebView
) {
    companion object {
        private const val TAG = "ZentryaPrinter"
        private const val PREFS_NAME = "zentrya_printer_prefs"
        /**
         * The saved printer address holds either a Bluetooth MAC or an "ip:port" string; later
         * code tells them apart only by whether the text contains a dot.
         */
        private const val KEY_PRINTER_ADDRESS = "printer_address"
        private const val KEY_PRINTER_NAME = "printer_name"
        private const val KEY_MODE = "printer_mode" // bluetooth | wifi
        private const val KEY_WIFI_IP = "wifi_ip"
        private const val KEY_WIFI_PORT = "wifi_port"
        private const val KEY_WIFI_NAME = "wifi_name"
        private const val KEY_ESCPOS_MODE = "escpos_mode"
        /**
         * Stores a JSON array of {ip, port, name} objects, newest first, with at most one entry
         * per ip and port pair.
         */
        private const val KEY_SAVED_WIFI_LIST = "saved_wifi_printers_json"
        
        // Standard Serial Port Profile UUID for POS printers
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        /**
         * Request code passed to requestPermissions; it is public so the activity's permission
         * callback can match the result.
         */
        const val BT_PERMISSION_REQUEST = 1001

        // Fallback fingerprints returned when the signing certificate cannot be read
        private const val DEFAULT_CERT_SHA1 = "A0:04:AF:25:E6:44:1B:D3:40:35:A7:94:B9:59:A9:98:C8:CC:3C:15"
        private const val DEFAULT_CERT_SHA256 = "92:8C:87:7F:E6:F1:40:67:2D:FA:54:2D:0B:7D:A6:CD:2B:A0:BE:03:25:78:9F:97:96:5F:93:85:57:C1:E9:3C"
    }

    /**
     * Private app preferences, so the chosen printer and the Wi-Fi history outlive the process.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Prefers the adapter from BluetoothManager and falls back to the default adapter; it is null
     * on hardware without Bluetooth, and every Bluetooth entry point returns early in that case.
     */
    private val btAdapter: BluetoothAdapter? by lazy {
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * The socket and its output stream are set together in connect and cleared together in
     * closeBluetoothSocketOnly; both are volatile because bridge and worker threads read them.
     */
    @Volatile private var btSocket: BluetoothSocket? = null
    @Volatile private var btOutputStream: OutputStream? = null

    // Connection state
    @Volatile private var connectedMode: String = ""
    /**
     * The mode is "bluetooth", "wifi" or empty; empty means nothing is live, and printRaw then
     * falls back to the saved mode.
     */
    @Volatile private var connectedDeviceName: String = ""
    @Volatile private var connectedBtAddress: String = ""
    @Volatile private var connectedWifiIp: String = ""
    /**
     * This port is used whenever a caller passes a port outside 1..65535; disconnect leaves it as
     * it was, and printRaw reads it only while connectedWifiIp is non-empty.
     */
    @Volatile private var connectedWifiPort: Int = 9100
    /**
     * User-facing Spanish text for getLastError; most operations clear it on entry and set it on
     * failure, so the page reads it right after a false or empty result.
     */
    @Volatile private var lastErrorMessage: String = ""

    // Bluetooth discovery listener
    @Volatile private var receiverRegistered = false
    /**
     * Removes repeat ACTION_FOUND reports. The set is synchronized because the receiver adds from
     * the main thread and getPairedDevices adds from the bridge thread; nothing here clears it, so
     * an address once added is never reported to the page again.
     */
    private val discoveredAddresses = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Turns discovery broadcasts into page callbacks, one per new address and one when the inquiry
     * ends.
     */
    private val btDiscoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // API 33 and later use the typed getParcelableExtra; older releases only have
                    // the untyped, deprecated form.
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    }
                    device?.let { dev ->
                        if (hasBluetoothPermissions()) {
                            val addr = dev.address ?: return@let
                            // add returns false for an address already seen, so each device
                            // produces at most one callback.
                            if (discoveredAddresses.add(addr)) {
                                var name: String? = null
                                // Reading the name can throw SecurityException if permission was
                                // revoked mid-scan; a null or blank name becomes the "Dispositivo
                                // BT (address)" label.
                                try { name = dev.name } catch (e: SecurityException) {}
                                val safeName = name?.takeIf { it.isNotBlank() } ?: "Dispositivo BT ($addr)"
                                var isPaired = false
                                try {
                                    isPaired = dev.bondState == BluetoothDevice.BOND_BONDED
                                } catch (e: SecurityException) {}

                                val obj = JSONObject().apply {
                                    put("name", safeName)
                                    put("address", addr)
                                    put("paired", isPaired)
                                }
                                // JSONObject.toString yields an object literal that is also valid
                                // JavaScript, so it is placed directly as the callback argument.
                                notifyJs("_ZPrinterOnBtDeviceFound($obj)")
                            }
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    notifyJs("_ZPrinterOnBtScanFinished()")
                }
            }
        }
    }

    // --------------------------------------------------------------
    // JAVASCRIPT INTERFACE METHODS
    // --------------------------------------------------------------

    @JavascriptInterface
    fun hasBluetoothPermissions(): Boolean {
        // API 31 and later need the runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions;
        // older releases need BLUETOOTH plus fine location. Both grants must be present, and this
        // check gates listing, discovery, connecting and the Bluetooth branch of autoReconnect.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The prompt is asynchronous: the answer arrives in the activity's onRequestPermissionsResult,
     * and every caller here returns false or an empty list at once, so the page must retry after
     * the grant.
     */
    @JavascriptInterface
    fun requestBluetoothPermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            // On older releases this asks for BLUETOOTH_ADMIN and coarse location as well,
            // although hasBluetoothPermissions checks only BLUETOOTH and fine location.
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
        ActivityCompat.requestPermissions(activity, permissions, BT_PERMISSION_REQUEST)
    }

    /**
     * Returns a JSON array string of paired devices. It is "[]" when there is no adapter,
     * Bluetooth is off, permission is missing (which also starts the prompt) or listing fails
     * before any device is added.
     */
    @JavascriptInterface
    fun getPairedDevices(): String {
        val array = JSONArray()
        val adapter = btAdapter ?: return array.toString()
        if (!adapter.isEnabled) return array.toString()

        if (!hasBluetoothPermissions()) {
            requestBluetoothPermissions()
            return array.toString()
        }

        try {
            @Suppress("DEPRECATION")
            val bonded = adapter.bondedDevices
            // sortedByDescending on a Boolean puts likely printers first because true ranks above
            // false; the sort is stable, so ties keep the bonded-set order.
            bonded?.sortedByDescending { isLikelyPrinter(it) }?.forEach { device ->
                val address = device.address ?: return@forEach
                // Recording paired addresses here stops a later discovery from reporting the same
                // devices again.
                discoveredAddresses.add(address)
                val obj = JSONObject().apply {
                    val name = device.name?.takeIf { it.isNotBlank() } ?: "Impresora BT ($address)"
                    put("name", name)
                    put("address", address)
                    put("paired", true)
                }
                array.put(obj)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error listing paired Bluetooth devices", e)
            // On failure the array still returns whatever devices were added before the exception.
            lastErrorMessage = e.message ?: "Error al listar dispositivos Bluetooth"
        }
        return array.toString()
    }

    /**
     * Only lists bonded devices; it does not start discovery.
     */
    @JavascriptInterface
    fun scanDevices(): String {
        // Returns the currently paired devices
        return getPairedDevices()
    }

    /**
     * The return value only says whether discovery started; devices arrive later through the
     * receiver callbacks.
     */
    @JavascriptInterface
    fun startBluetoothDiscovery(): Boolean {
        val adapter = btAdapter ?: return false
        if (!adapter.isEnabled) {
            lastErrorMessage = "El Bluetooth está desactivado en el dispositivo."
            return false
        }
        if (!hasBluetoothPermissions()) {
            requestBluetoothPermissions()
            return false
        }

        return try {
            // The receiver is registered before the inquiry starts, so the first ACTION_FOUND
            // broadcast has a listener.
            registerDiscoveryReceiverIfNeeded()
            // Cancelling a running inquiry and starting again restarts the scan instead of joining
            // the old one.
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
            adapter.startDiscovery()
        } catch (e: Exception) {
            Log.w(TAG, "Error starting Bluetooth discovery: ${e.message}")
            false
        }
    }

    /**
     * Errors are ignored; connect and disconnect call this first so no inquiry is running while a
     * socket opens or closes.
     */
    @JavascriptInterface
    fun stopBluetoothDiscovery() {
        try {
            val adapter = btAdapter
            if (adapter != null && hasBluetoothPermissions() && adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
        } catch (_: Exception) {}
    }

    /**
     * Blocks the calling thread until the RFCOMM link is up or fails. It shares the instance
     * monitor with printOverBluetooth and disconnect; the monitor is reentrant, so
     * printOverBluetooth can call it while already holding the lock.
     */
    @JavascriptInterface
    @Synchronized
    fun connect(addressOrName: String): Boolean {
        lastErrorMessage = ""
        val adapter = btAdapter
        if (adapter == null || !adapter.isEnabled) {
            lastErrorMessage = "Bluetooth desactivado o no disponible."
            return false
        }
        if (!hasBluetoothPermissions()) {
            requestBluetoothPermissions()
            lastErrorMessage = "Permisos de Bluetooth requeridos."
            return false
        }

        // The socket being connected, closed in the catch blocks if its connect fails.
        var pending: BluetoothSocket? = null
        return try {
            stopBluetoothDiscovery()
            // After this any earlier Bluetooth link is gone even if the new target fails, while
            // connectedMode and the name and address fields keep their old values until success.
            closeBluetoothSocketOnly() // cleanup active connection

            val target = addressOrName.trim()
            var device: BluetoothDevice? = null
            
            // A valid MAC must be uppercase for checkBluetoothAddress. Any other text, such as a
            // lowercase MAC or a printer name, is matched without case against the bonded devices'
            // names and addresses.
            if (BluetoothAdapter.checkBluetoothAddress(target)) {
                device = adapter.getRemoteDevice(target)
            } else {
                @Suppress("DEPRECATION")
                val bonded = adapter.bondedDevices
                // The first bonded device in set order wins when two share a name.
                device = bonded?.firstOrNull { 
                    it.name.equals(target, ignoreCase = true) || it.address.equals(target, ignoreCase = true)
                }
            }

            if (device == null) {
                lastErrorMessage = "No se encontró la impresora Bluetooth ($target)."
                return false
            }

            // Connect to SPP UUID
            val socket = try {
                // The secure SPP socket is tried first; connect blocks until the link is made or
                // throws IOException.
                val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                pending = s
                s.connect()
                s
            } catch (primaryErr: IOException) {
                // The failed secure socket is closed before the insecure one opens. Only an
                // IOException leads here; any other error, or a failure of the fallback, goes to
                // the outer catch.
                try { pending?.close() } catch (_: Exception) {}
                // Fallback to insecure connection if primary secure pairing fails
                Log.w(TAG, "Standard RFCOMM failed, trying insecure RFCOMM fallback: ${primaryErr.message}")
                val s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                pending = s
                s.connect()
                s
            }

            // State is assigned only after a socket has connected, so any failure above leaves no
            // half-set connection.
            btSocket = socket
            btOutputStream = socket.outputStream
            connectedMode = "bluetooth"
            // The device's MAC is stored in preference to the typed target, so later reconnects
            // use an address even when connect was given a name.
            connectedBtAddress = device.address ?: target
            connectedDeviceName = device.name?.takeIf { it.isNotBlank() } ?: "Impresora BT ($connectedBtAddress)"

            // Persist settings
            prefs.edit()
                .putString(KEY_MODE, "bluetooth")
                .putString(KEY_PRINTER_ADDRESS, connectedBtAddress)
                .putString(KEY_PRINTER_NAME, connectedDeviceName)
                .apply()

            Log.i(TAG, "Connected to Bluetooth printer: $connectedDeviceName ($connectedBtAddress)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Bluetooth connect failed for $addressOrName: ${e.message}")
            lastErrorMessage = "No se pudo conectar con la impresora Bluetooth. Verifica que esté encendida y vinculada."
            // pending holds whichever socket was created last, including an unconnected fallback
            // socket, so it is closed before the fields are cleared.
            try { pending?.close() } catch (_: Exception) {}
            closeBluetoothSocketOnly()
            false
        }
    }

    /**
     * Probe only: it opens a TCP connection with a 3000 ms timeout, closes it and returns {"ok",
     * "message"} JSON. Connection state is untouched; only lastErrorMessage changes on failure.
     */
    @JavascriptInterface
    fun testWifiConnection(ip: String, port: Int): String {
        val cleanIp = ip.trim()
        // A port outside 1..65535 falls back to 9100, so 0 or 70000 both become 9100.
        val targetPort = if (port in 1..65535) port else 9100
        val res = JSONObject()
        if (cleanIp.isEmpty()) {
            res.put("ok", false)
            res.put("message", "Dirección IP vacía.")
            return res.toString()
        }

        var socket: Socket? = null
        try {
            socket = Socket()
            socket.connect(InetSocketAddress(cleanIp, targetPort), 3000)
            res.put("ok", true)
            res.put("message", "Impresora Wi-Fi disponible en $cleanIp:$targetPort")
            return res.toString()
        } catch (e: Exception) {
            lastErrorMessage = "Sin respuesta en $cleanIp:$targetPort (${e.localizedMessage ?: "Tiempo agotado"})"
            res.put("ok", false)
            res.put("message", lastErrorMessage)
            return res.toString()
        } finally {
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Wi-Fi holds no open socket: a successful 3500 ms probe only records ip, port and name, and
     * each print opens its own connection in printOverWifiTcp.
     */
    @JavascriptInterface
    fun connectWifi(ip: String, port: Int, customName: String?): Boolean {
        lastErrorMessage = ""
        val cleanIp = ip.trim()
        val targetPort = if (port in 1..65535) port else 9100

        if (cleanIp.isEmpty()) {
            lastErrorMessage = "Introduce una dirección IP válida."
            return false
        }

        var testSocket: Socket? = null
        return try {
            // Provide immediate verification of connection availability
            testSocket = Socket()
            testSocket.connect(InetSocketAddress(cleanIp, targetPort), 3500)

            // Wi-Fi test is successful, configure as active printer
            closeBluetoothSocketOnly()

            val finalName = customName?.trim()?.takeIf { it.isNotEmpty() } ?: "Impresora Wi-Fi ($cleanIp:$targetPort)"
            // Switching the mode to wifi makes printRaw use TCP. The preferences written next
            // store the address as "ip:port", and its dot is what printOverBluetooth and
            // autoReconnect use to refuse it as a Bluetooth target.
            connectedMode = "wifi"
            connectedWifiIp = cleanIp
            connectedWifiPort = targetPort
            connectedDeviceName = finalName

            // Persist configuration
            prefs.edit()
                .putString(KEY_MODE, "wifi")
                .putString(KEY_WIFI_IP, cleanIp)
                .putInt(KEY_WIFI_PORT, targetPort)
                .putString(KEY_WIFI_NAME, finalName)
                .putString(KEY_PRINTER_ADDRESS, "$cleanIp:$targetPort")
                .putString(KEY_PRINTER_NAME, finalName)
                .apply()

            // Add to saved list JSON
            saveWifiPrinterToHistory(cleanIp, targetPort, finalName)
            Log.i(TAG, "Configured Wi-Fi printer: $finalName ($cleanIp:$targetPort)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Wi-Fi printer connection check failed for $cleanIp:$targetPort", e)
            lastErrorMessage = "No se pudo conectar a $cleanIp:$targetPort. Verifica la IP, el puerto y la red Wi-Fi."
            false
        } finally {
            try { testSocket?.close() } catch (_: Exception) {}
        }
    }

    @JavascriptInterface
    fun getSavedWifiPrinters(): String {
        // Returns the stored JSON text unparsed, or "[]" when nothing has been saved.
        return prefs.getString(KEY_SAVED_WIFI_LIST, "[]") ?: "[]"
    }

    @JavascriptInterface
    fun removeSavedWifiPrinter(ip: String, port: Int): String {
        val cleanIp = ip.trim()
        val targetPort = if (port in 1..65535) port else 9100
        // Stored text that does not parse is treated as an empty list, so the removal then
        // overwrites the store with "[]".
        val currentArr = try {
            JSONArray(getSavedWifiPrinters())
        } catch (e: Exception) {
            JSONArray()
        }
        val nextArr = JSONArray()
        for (i in 0 until currentArr.length()) {
            val obj = currentArr.optJSONObject(i) ?: continue
            val objIp = obj.optString("ip")
            // Entries without a port count as 9100, the same default that connectWifi and
            // saveWifiPrinterToHistory apply.
            val objPort = obj.optInt("port", 9100)
            // Every entry matching both ip and port is dropped; the returned string is the new
            // stored list.
            if (objIp == cleanIp && objPort == targetPort) {
                continue // Skip/remove this printer
            }
            nextArr.put(obj)
        }
        prefs.edit().putString(KEY_SAVED_WIFI_LIST, nextArr.toString()).apply()
        return nextArr.toString()
    }

    /**
     * Returns at once; the hits are delivered later through _ZPrinterOnWifiScanResult, even when
     * the local address is unknown and the list is empty.
     */
    @JavascriptInterface
    fun scanLocalWifiPrinters(port: Int) {
        val targetPort = if (port in 1..65535) port else 9100
        // Run in background thread to avoid blocking JS
        Thread {
            val found = ConcurrentLinkedQueue<JSONObject>()
            try {
                val localIp = getLocalWifiIpv4Address()
                if (localIp != null && localIp.contains(".")) {
                    val prefix = localIp.substringBeforeLast(".")
                    // Each of the 253 probes waits up to 260 ms, and with 32 threads that is about
                    // 8 rounds, roughly 2.1 s in the worst case, inside the 5 s wait below.
                    val executor = Executors.newFixedThreadPool(32)
                    
                    for (host in 1..254) {
                        val ipToScan = "$prefix.$host"
                        if (ipToScan == localIp) continue
                        executor.execute {
                            var s: Socket? = null
                            try {
                                s = Socket()
                                // Any host that accepts a TCP connection on the port is listed;
                                // nothing checks that it is a printer.
                                s.connect(InetSocketAddress(ipToScan, targetPort), 260)
                                // If connected, it might be a printer!
                                found.add(JSONObject().apply {
                                    put("ip", ipToScan)
                                    put("port", targetPort)
                                    put("name", "Impresora Wi-Fi ($ipToScan)")
                                })
                            } catch (_: Exception) {} finally {
                                try { s?.close() } catch (_: Exception) {}
                            }
                        }
                    }
                    // shutdown lets queued probes finish, and awaitTermination blocks this worker
                    // thread for at most 5 seconds.
                    executor.shutdown()
                    executor.awaitTermination(5, TimeUnit.SECONDS)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error scanning local Wi-Fi subnet: ${e.message}")
            }

            // Serialise found array and emit callback
            val resultArr = JSONArray()
            found.sortedBy { it.optString("ip") }.forEach { resultArr.put(it) }
            // Format as standard array output for callback
            val jsArrayStr = JSONObject.quote(resultArr.toString()) // Wrap inside string
            notifyJs("_ZPrinterOnWifiScanResult($jsArrayStr)")
        }.start()
    }

    @JavascriptInterface
    fun setEscPosMode(enabled: Boolean) {
        // This only stores the flag; isEscPosMode reads it back.
        prefs.edit().putBoolean(KEY_ESCPOS_MODE, enabled).apply()
    }

    @JavascriptInterface
    fun isEscPosMode(): Boolean {
        // The value is true until setEscPosMode has stored something.
        return prefs.getBoolean(KEY_ESCPOS_MODE, true)
    }

    @JavascriptInterface
    fun printRaw(base64Data: String): Boolean {
        lastErrorMessage = ""
        val bytes = try {
            // Base64.DEFAULT accepts line breaks; text that does not decode fails before any
            // connection is tried.
            Base64.decode(base64Data, Base64.DEFAULT)
        } catch (e: Exception) {
            lastErrorMessage = "Datos de impresión inválidos."
            return false
        }

        // The live mode wins; otherwise the saved mode is used, so printing still works after a
        // restart or a disconnect. Any value other than "wifi", including empty, goes to
        // Bluetooth.
        val currentMode = connectedMode.ifEmpty { prefs.getString(KEY_MODE, "") ?: "" }

        if (currentMode == "wifi") {
            val ip = connectedWifiIp.ifEmpty { prefs.getString(KEY_WIFI_IP, "") ?: "" }
            // When no Wi-Fi printer is live, the saved port is used, as the saved IP is.
            val port = if (connectedWifiIp.isNotEmpty()) connectedWifiPort else prefs.getInt(KEY_WIFI_PORT, 9100)
            
            if (ip.isEmpty()) {
                lastErrorMessage = "No hay dirección IP configurada para la impresora Wi-Fi."
                return false
            }
            return printOverWifiTcp(ip, port, bytes)
        } else {
            return printOverBluetooth(bytes)
        }
    }

    /**
     * Reconnects lazily when no usable socket is open, then writes the whole payload, with one
     * reconnect-and-resend if the first write throws IOException.
     */
    private fun printOverBluetooth(bytes: ByteArray): Boolean {
        // Serialises Bluetooth prints on this object so two calls cannot interleave chunks on one
        // stream or both reconnect at once. connect and disconnect take the same lock.
        synchronized(this) {
            // A null stream or a socket that is not connected triggers a reconnect with the live
            // address, or else the saved one.
            if (btOutputStream == null || btSocket?.isConnected != true) {
                val addr = connectedBtAddress.ifEmpty { prefs.getString(KEY_PRINTER_ADDRESS, "") ?: "" }
                // An address with a dot is an "ip:port" written by connectWifi, not a MAC.
                if (addr.isEmpty() || addr.contains(".")) {
                    lastErrorMessage = "Sin impresora Bluetooth conectada."
                    return false
                }
                // On failure connect has already set lastErrorMessage, which is returned to the
                // page unchanged.
                val reconnected = connect(addr)
                if (!reconnected) return false
            }

            return try {
                // The stream is non-null here because connect set it, or it was already set when
                // the check above passed.
                writeChunked(btOutputStream!!, bytes)
                true
            } catch (e: IOException) {
                Log.w(TAG, "Bluetooth write failed on first attempt, retrying reconnect: ${e.message}")
                val addr = connectedBtAddress.ifEmpty { prefs.getString(KEY_PRINTER_ADDRESS, "") ?: "" }
                closeBluetoothSocketOnly()
                // The retry resends the payload from its first byte, so bytes written before the
                // failure are sent again.
                if (addr.isNotEmpty() && !addr.contains(".") && connect(addr)) {
                    try {
                        writeChunked(btOutputStream!!, bytes)
                        return true
                    } catch (e2: Exception) {
                        lastErrorMessage = "Error al enviar datos por Bluetooth: ${e2.localizedMessage ?: "Fallo de envío"}"
                        closeBluetoothSocketOnly()
                        return false
                    }
                }
                // Reached when there is no Bluetooth address or the reconnect fails; this message
                // replaces the one connect set.
                lastErrorMessage = "Se perdió la conexión con la impresora Bluetooth."
                false
            }
        }
    }

    /**
     * Opens a fresh socket for each job with a 4000 ms connect timeout and a 6000 ms read timeout;
     * both streams are closed in finally whether the write succeeded or not.
     */
    private fun printOverWifiTcp(ip: String, port: Int, bytes: ByteArray): Boolean {
        var socket: Socket? = null
        var out: OutputStream? = null
        return try {
            socket = Socket()
            socket.soTimeout = 6000
            socket.connect(InetSocketAddress(ip, port), 4000)
            out = socket.getOutputStream()
            writeChunked(out, bytes)
            out.flush()
            // Adds a short pause between the last flush and the close in finally.
            try { Thread.sleep(120) } catch (_: InterruptedException) {}
            true
        } catch (e: Exception) {
            Log.e(TAG, "Wi-Fi TCP print error to $ip:$port", e)
            lastErrorMessage = "Error de conexión Wi-Fi con $ip:$port (${e.localizedMessage ?: "Sin respuesta"})."
            false
        } finally {
            try { out?.close() } catch (_: Exception) {}
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Writes in 512-byte pieces with a 15 ms pause between them and none after the last. For
     * example, 1300 bytes go out as 512, 512 and 276 with two pauses; an empty array only flushes.
     */
    private fun writeChunked(out: OutputStream, bytes: ByteArray) {
        val chunkSize = 512
        var offset = 0
        while (offset < bytes.size) {
            val size = minOf(chunkSize, bytes.size - offset)
            out.write(bytes, offset, size)
            offset += size
            if (offset < bytes.size) {
                try { Thread.sleep(15) } catch (_: InterruptedException) {}
            }
        }
        out.flush()
    }

    /**
     * For Bluetooth this reflects the socket's connected flag; for Wi-Fi it only means an IP was
     * configured, since no socket stays open.
     */
    @JavascriptInterface
    fun isConnected(): Boolean {
        return when (connectedMode) {
            "bluetooth" -> btSocket?.isConnected == true
            "wifi" -> connectedWifiIp.isNotEmpty()
            else -> false
        }
    }

    @JavascriptInterface
    fun getConnectedDeviceName(): String {
        // Returns an empty string instead of a stale name whenever isConnected is false.
        return if (isConnected()) connectedDeviceName else ""
    }

    @JavascriptInterface
    fun getSavedPrinterAddress(): String {
        // The value is either a Bluetooth MAC or an "ip:port" string; see the key's comment.
        return prefs.getString(KEY_PRINTER_ADDRESS, "") ?: ""
    }

    @JavascriptInterface
    fun getSavedPrinterName(): String {
        return prefs.getString(KEY_PRINTER_NAME, "") ?: ""
    }

    @JavascriptInterface
    fun getLastError(): String {
        return lastErrorMessage
    }

    /**
     * Clears the live state but not the preferences, so printRaw and autoReconnect still fall back
     * to the saved printer; connectedWifiPort keeps its value.
     */
    @JavascriptInterface
    @Synchronized
    fun disconnect() {
        stopBluetoothDiscovery()
        closeBluetoothSocketOnly()
        connectedMode = ""
        connectedDeviceName = ""
        connectedBtAddress = ""
        connectedWifiIp = ""
    }

    /**
     * Closes the stream before the socket and ignores errors from either; the mode, name and
     * address fields stay as they are.
     */
    private fun closeBluetoothSocketOnly() {
        try { btOutputStream?.close() } catch (_: Exception) {}
        try { btSocket?.close() } catch (_: Exception) {}
        btOutputStream = null
        btSocket = null
    }

    /**
     * Not exposed to script. The saved mode picks the Wi-Fi or Bluetooth path, the attempt runs on
     * a new thread, and the page is told only on success.
     */
    fun autoReconnect() {
        val savedMode = prefs.getString(KEY_MODE, "") ?: ""
        if (savedMode == "wifi") {
            val ip = prefs.getString(KEY_WIFI_IP, "") ?: ""
            val port = prefs.getInt(KEY_WIFI_PORT, 9100)
            // A missing saved name becomes the same "Impresora Wi-Fi (ip:port)" label that
            // connectWifi would build.
            val name = prefs.getString(KEY_WIFI_NAME, "Impresora Wi-Fi ($ip:$port)") ?: "Impresora Wi-Fi ($ip:$port)"
            if (ip.isNotEmpty()) {
                Thread { 
                    // connectWifi probes again and saves the printer again, which moves its
                    // history entry to the front.
                    val success = connectWifi(ip, port, name)
                    if (success) {
                        val ipJs = JSONObject.quote(ip)
                        val addressJs = JSONObject.quote("$ip:$port")
                        val statusJs = JSONObject.quote("✅ Wi-Fi lista ($ip:$port)")
                        // The script runs only if the page defines _ZPrinterSetStatus; it first
                        // sets fields on the global ZPrinter, and each text value goes through
                        // JSONObject.quote so it is a valid JavaScript string.
                        notifyJs("if(window._ZPrinterSetStatus){ZPrinter.wifiIp=$ipJs;ZPrinter.wifiPort=$port;ZPrinter.address=$addressJs;_ZPrinterSetStatus(${JSONObject.quote(name)},$statusJs,true,'android_bridge');}")
                    }
                }.start()
            }
            return
        }

        val savedAddr = getSavedPrinterAddress()
        val savedName = getSavedPrinterName()
        // This runs when the saved mode is bluetooth or empty. It needs a MAC-like address and
        // permissions that are already granted, so it never prompts.
        if (savedAddr.isNotEmpty() && !savedAddr.contains(".") && hasBluetoothPermissions()) {
            Thread { 
                val success = connect(savedAddr)
                if (success) {
                    // Falls back to the saved name if connect left no device name.
                    val display = connectedDeviceName.ifEmpty { savedName }
                    notifyJs("if(window._ZPrinterSetStatus){ZPrinter.address=${JSONObject.quote(savedAddr)};_ZPrinterSetStatus(${JSONObject.quote(display)},'✅ Conectada por Bluetooth',true,'android_bridge');}")
                }
            }.start()
        }
    }

    /**
     * Returns JSON with the package name, version name and colon-separated SHA-1 and SHA-256
     * digests of the first signing certificate. Any failure keeps the companion defaults and
     * "1.0.0".
     */
    @JavascriptInterface
    fun getCertificateFingerprints(): String {
        val json = JSONObject()
        json.put("packageName", activity.packageName)
        var sha1 = DEFAULT_CERT_SHA1
        var sha256 = DEFAULT_CERT_SHA256
        var versionName = "1.0.0"

        try {
            val packageManager = activity.packageManager
            @Suppress("DEPRECATION")
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            }
            versionName = packageInfo.versionName ?: "1.0.0"

            var signatureBytes: ByteArray? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageInfo.signingInfo
                // With several signers the current signer set is read, otherwise the signing
                // history; in both cases the first entry is digested.
                val signatures = if (signingInfo != null) {
                    if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
                    else signingInfo.signingCertificateHistory
                } else null
                signatureBytes = signatures?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val signatures = packageInfo.signatures
                signatureBytes = signatures?.firstOrNull()?.toByteArray()
            }

            if (signatureBytes != null) {
                // Both digests are taken over the certificate's encoded bytes from
                // Signature.toByteArray.
                val sha1Digest = MessageDigest.getInstance("SHA-1").digest(signatureBytes)
                sha1 = formatDigest(sha1Digest)
                val sha256Digest = MessageDigest.getInstance("SHA-256").digest(signatureBytes)
                sha256 = formatDigest(sha256Digest)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Using fallback certificate fingerprints: ${e.message}")
        }

        json.put("versionName", versionName)
        json.put("sha1", sha1)
        json.put("sha256", sha256)
        return json.toString()
    }

    private fun formatDigest(bytes: ByteArray): String {
        // Each byte becomes two uppercase hex digits joined by colons; the bytes 0x0A and 0xFF
        // give "0A:FF", since %X prints a negative Byte as its unsigned value.
        return bytes.joinToString(":") { "%02X".format(it) }
    }

    /**
     * Puts the new entry first and copies the old ones except any with the same ip and port, so
     * reconnecting to a printer moves it to the front and updates its name. Failures are ignored,
     * and the list has no size limit.
     */
    private fun saveWifiPrinterToHistory(ip: String, port: Int, name: String) {
        try {
            val arr = JSONArray(getSavedWifiPrinters())
            val nextArr = JSONArray()
            val newItem = JSONObject().apply {
                put("ip", ip)
                put("port", port)
                put("name", name)
            }
            nextArr.put(newItem)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("ip") != ip || obj.optInt("port", 9100) != port) {
                    nextArr.put(obj)
                }
            }
            prefs.edit().putString(KEY_SAVED_WIFI_LIST, nextArr.toString()).apply()
        } catch (_: Exception) {}
    }

    private fun getLocalWifiIpv4Address(): String? {
        try {
            val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val info = wifiManager?.connectionInfo
            val intIp = info?.ipAddress ?: 0
            if (intIp != 0) {
                // WifiManager packs the address with its first octet in the lowest byte:
                // 0x0100A8C0 reads as 192.168.0.1.
                val ip = "${intIp and 0xff}.${intIp shr 8 and 0xff}.${intIp shr 16 and 0xff}.${intIp shr 24 and 0xff}"
                if (ip != "0.0.0.0") return ip
            }
        } catch (_: Exception) {}

        try {
            // Fallback: the first IPv4 address on an up, non-loopback interface whose text starts
            // with "192.", "10." or "172.", a text test only.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (nif in Collections.list(interfaces)) {
                if (nif.isUp && !nif.isLoopback) {
                    for (addr in Collections.list(nif.inetAddresses)) {
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            val hostAddr = addr.hostAddress ?: continue
                            if (hostAddr.startsWith("192.") || hostAddr.startsWith("10.") || hostAddr.startsWith("172.")) {
                                return hostAddr
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return null
    }

    /**
     * Used only to order the paired list. It matches keyword substrings against the lowercased
     * name, so short keys such as "58" or "pos" match many names, and it also accepts the imaging
     * and uncategorized major device classes.
     */
    private fun isLikelyPrinter(device: BluetoothDevice): Boolean {
        val name = try { (device.name ?: "").lowercase(Locale.ROOT) } catch (e: SecurityException) { "" }
        val printerKeywords = listOf(
            "print", "pos", "thermal", "receipt", "rp", "mtp", "bt-", "spp", 
            "58", "80", "mpt", "xprinter", "epson", "star", "bixolon", "zebra",
            "goojprt", "milestone", "rongta", "hoin", "zjiang", "netum", "nyear"
        )
        if (printerKeywords.any { name.contains(it) }) return true

        try {
            val majorDeviceClass = device.bluetoothClass?.majorDeviceClass ?: 0
            if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING || majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
                return true
            }
        } catch (_: Exception) {}

        return false
    }

    /**
     * The flag makes registration happen once per instance; a failure leaves it false, so the next
     * discovery start tries again.
     */
    private fun registerDiscoveryReceiverIfNeeded() {
        if (receiverRegistered) return
        try {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later require an explicit export flag when registering a receiver at
                // runtime.
                activity.registerReceiver(btDiscoveryReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                activity.registerReceiver(btDiscoveryReceiver, filter)
            }
            receiverRegistered = true
        } catch (e: Exception) {
            Log.w(TAG, "Could not register Bluetooth discovery receiver: ${e.message}")
        }
    }

    /**
     * Stops discovery, unregisters the receiver and closes the Bluetooth socket; saved preferences
     * and the Wi-Fi history are kept.
     */
    fun onDestroy() {
        stopBluetoothDiscovery()
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(btDiscoveryReceiver)
            } catch (_: Exception) {}
            receiverRegistered = false
        }
        closeBluetoothSocketOnly()
    }

    private fun notifyJs(jsCode: String) {
        // evaluateJavascript must run on the UI thread, and callers include the broadcast receiver
        // and worker threads. The wrapping try/catch makes a missing page callback or a script
        // error fail silently.
        activity.runOnUiThread {
            try {
                webView.evaluateJavascript("try{$jsCode}catch(e){}", null)
            } catch (_: Exception) {}
        }
    }
}
