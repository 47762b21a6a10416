/*
 * Tracks which Bluetooth devices currently hold an ACL link, keyed by address, and passes each
 * connect and disconnect to one optional listener. register() installs a receiver for ACL connect
 * and disconnect broadcasts, then seeds the map from devices already connected on the A2DP and
 * HEADSET profiles, so links made before registration still count. The receiver and the profile
 * callbacks both write connectedDevices, which hasAnyConnection and firstConnectedName read. Call
 * setListener before register, or devices found while seeding are not reported.
 */
package com.fenvatia.drivesafe.detection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.fenvatia.drivesafe.util.DebugLogger

/**
 * Passively monitors ALL Bluetooth ACL connections.
 * Does NOT require manual car selection — anchors to first connected device.
 */
class BluetoothCarDetector(private val context: Context) {

    /**
     * Callbacks get the raw address and a name that is null when the name could not be read.
     */
    interface BtConnectionListener {
        fun onBtDeviceConnected(address: String, name: String?)
        fun onBtDeviceDisconnected(address: String, name: String?)
    }

    private var btAdapter: BluetoothAdapter?
    private var listener: BtConnectionListener? = null
    /**
     * mutableMapOf keeps insertion order. A missing name is stored as "Unknown", and a repeated
     * connect for the same address overwrites its entry instead of adding one.
     */
    val connectedDevices = mutableMapOf<String, String>() // address to name

    /**
     * The adapter is null when the Bluetooth service is absent; register() looks it up again
     * before it is used.
     */
    init {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        btAdapter = bm?.adapter
    }

    fun setListener(l: BtConnectionListener) { listener = l }

    private val btReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // API 33 and up use the typed getParcelableExtra overload; older releases only have
            // the untyped one.
            val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }
            // Reading the name throws SecurityException without connect permission; null keeps the
            // event recorded by address alone.
            val name = try { device?.name } catch (e: SecurityException) { null }
            // A broadcast with no device or address returns here, before the map or listener is
            // touched.
            val address = device?.address ?: return

            when (intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    // Example: A then B connect, so the size is 2; A disconnects, the size is 1
                    // and firstConnectedName becomes B's name.
                    connectedDevices[address] = name ?: "Unknown"
                    DebugLogger.state("BT connected: $name ($address) \u2014 total: ${connectedDevices.size}")
                    listener?.onBtDeviceConnected(address, name)
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    // Removing an unknown address changes nothing, but the listener is still told.
                    connectedDevices.remove(address)
                    DebugLogger.state("BT disconnected: $name ($address) \u2014 total: ${connectedDevices.size}")
                    listener?.onBtDeviceDisconnected(address, name)
                }
            }
        }
    }

    fun register() {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        btAdapter = bm?.adapter
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(btReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(btReceiver, filter)
        }
        // Seeding runs after the receiver is live, so links made in between arrive as broadcasts.
        checkCurrentConnections()
        DebugLogger.state("BT detector registered (auto-anchor mode — no manual selection)")
    }

    fun unregister() {
        // Exceptions are swallowed, so calling this without a prior register, or twice, does not
        // throw.
        try { context.unregisterReceiver(btReceiver) } catch (_: Exception) {}
    }

    private fun checkCurrentConnections() {
        // Devices linked only through other profiles appear only through later broadcasts.
        val profiles = listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET)
        for (profile in profiles) {
            try {
                // The proxy arrives asynchronously in onServiceConnected, not as this call's
                // result.
                btAdapter?.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(prof: Int, proxy: BluetoothProfile) {
                        // Every profile other than A2DP is labelled HEADSET in the log.
                        val profName = if (prof == BluetoothProfile.A2DP) "A2DP" else "HEADSET"
                        val connected = try { proxy.connectedDevices } catch (e: SecurityException) {
                            DebugLogger.stateWarn("BT $profName: SecurityException — BLUETOOTH_CONNECT not granted?")
                            emptyList()
                        }
                        DebugLogger.state("BT $profName: found ${connected.size} connected devices")
                        for (device in connected) {
                            val addr = device.address ?: continue
                            val name = try { device.name } catch (_: SecurityException) { null }
                            // Skips addresses already known, so a device on both profiles, or
                            // already seen by the receiver, is reported once.
                            if (!connectedDevices.containsKey(addr)) {
                                connectedDevices[addr] = name ?: "Unknown"
                                DebugLogger.state("BT already connected ($profName): $name ($addr)")
                                listener?.onBtDeviceConnected(addr, name)
                            }
                        }
                        // Each proxy is closed after this single read.
                        btAdapter?.closeProfileProxy(prof, proxy)
                    }
                    override fun onServiceDisconnected(prof: Int) {}
                }, profile)
            } catch (e: SecurityException) {
                DebugLogger.stateWarn("Cannot check BT profile: ${e.message}")
            }
        }
    }

    // Returns true if ANY Bluetooth device is connected right now.
    fun hasAnyConnection(): Boolean = connectedDevices.isNotEmpty()

    /**
     * Name of the earliest-inserted device still connected, or null when none are.
     */
    val firstConnectedName: String? get() = connectedDevices.values.firstOrNull()
}
