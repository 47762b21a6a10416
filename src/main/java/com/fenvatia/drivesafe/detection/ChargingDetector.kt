/*
 * Keeps three flags that say whether the device is on external power and from which source, all
 * taken from the sticky battery-changed broadcast. register listens for power connect and
 * disconnect broadcasts. Each of these, and register itself, calls checkCurrentState, which reads
 * the latest battery status and passes it to updateFromIntent. The listener fires only when
 * isCharging flips, not when only the source changes.
 */
package com.fenvatia.drivesafe.detection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import com.fenvatia.drivesafe.util.DebugLogger

// Detects a USB or wireless charging cycle (Start and Stop of charging).
class ChargingDetector(private val context: Context) {

    interface ChargingListener {
        fun onChargingChanged(isCharging: Boolean, isUsb: Boolean, isWireless: Boolean)
    }

    var isCharging: Boolean = false
        private set
    var isUsbCharging: Boolean = false
        private set
    var isWirelessCharging: Boolean = false
        private set

    private var listener: ChargingListener? = null

    fun setListener(l: ChargingListener) { listener = l }

    private val chargingReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // The received intent's contents are ignored; the state is read again from the sticky
            // broadcast.
            checkCurrentState()
        }
    }

    fun register() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(chargingReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(chargingReceiver, filter)
        }
        // The initial read sets the flags. If power is already connected, false to true fires an
        // already set listener.
        checkCurrentState()
        DebugLogger.state("Charging detector registered. charging=$isCharging usb=$isUsbCharging wireless=$isWirelessCharging")
    }

    fun unregister() {
        try { context.unregisterReceiver(chargingReceiver) } catch (_: Exception) {}
    }

    fun checkCurrentState() {
        // A null receiver returns the current sticky intent without registering anything, or null
        // if there is none.
        val batteryStatus = context.registerReceiver(null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        batteryStatus?.let { updateFromIntent(it) }
    }

    private fun updateFromIntent(intent: Intent) {
        // Missing extras default to -1, which counts as not charging.
        val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)

        val prevCharging = isCharging
        // Example: status discharging but plugged USB still gives true through plugged > 0; a full
        // battery also counts.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                     status == BatteryManager.BATTERY_STATUS_FULL ||
                     plugged > 0
        // AC power also sets the USB flag.
        isUsbCharging = plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                        plugged == BatteryManager.BATTERY_PLUGGED_AC
        isWirelessCharging = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS

        // Example: lifting the phone off a wireless pad changes true to false, and the listener
        // gets (false, false, false).
        if (isCharging != prevCharging) {
            DebugLogger.state("Charging: $prevCharging \u2192 $isCharging (plugged=$plugged)")
            listener?.onChargingChanged(isCharging, isUsbCharging, isWirelessCharging)
        }
    }
}
