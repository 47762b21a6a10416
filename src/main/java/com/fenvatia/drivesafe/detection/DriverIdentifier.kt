package com.fenvatia.drivesafe.detection

import android.app.UiModeManager
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.fenvatia.drivesafe.util.DebugLogger

/**
 * Identifies who is driving using a combination of:
 * - Bluetooth connection state (any BT, includes car head unit)
 * - Car anchor device connection (specific learned car device)
 * - Charging state (car charger is secondary signal)
 * - Driving state (speed-based)
 * - User pre-session driver/passenger choice
 * - Learned auto-anchor device
 *
 * Reads the anchor trust level from AutoAnchorTracker.status.
 * The current status is available for display via getStatusText()/getStatusColorHex().
 */
class DriverIdentifier(
    private val context: Context,
    private val anchorTracker: AutoAnchorTracker? = null
) {
    /** Any Bluetooth device connected (includes car head unit) */
    private var isAnyBtConnected: Boolean = false

    /** Specific learned car anchor device is connected */
    private var isCarAnchorConnected: Boolean = false

    /**
     * Set only by update(); the passenger flag alone is changed by the override methods.
     */
    private var isCharging: Boolean = false
    private var isDrivingBySecondarySignals: Boolean = false
    private var isPassengerOverride: Boolean = false

    /**
     * Written with postValue, so callers may be on any thread; reading value gives the last
     * delivered state, which can trail a pending post.
     */
    val status = MutableLiveData(DriverStatus.UNKNOWN)

    /**
     * Called on every secondary signals update.
     */
    fun update(
        hasBtConnection: Boolean,
        isBtCarAnchor: Boolean,
        isCharging: Boolean,
        isDriving: Boolean
    ) {
        this.isAnyBtConnected = hasBtConnection
        this.isCarAnchorConnected = isBtCarAnchor
        this.isCharging = isCharging
        this.isDrivingBySecondarySignals = isDriving

        val newStatus = computeStatus()
        // Only a change is posted and logged; repeated identical updates stay silent.
        if (newStatus != status.value) {
            val anchorStatus = anchorTracker?.getStatus()
            DebugLogger.state("Driver: ${status.value} → $newStatus " +
                    "(bt=$isAnyBtConnected anchor=$isCarAnchorConnected " +
                    "charge=$isCharging driving=$isDrivingBySecondarySignals " +
                    "auto=${isAndroidAutoActive()} anchorStatus=$anchorStatus)")
            status.postValue(newStatus)
        }
    }

    /**
     * Passing false only clears the flag; the shown status stays until the next update()
     * recomputes it.
     */
    fun setPassengerOverride(isPassenger: Boolean) {
        isPassengerOverride = isPassenger

        if (isPassenger) {
            status.postValue(DriverStatus.PASSENGER)
            DebugLogger.state("Driver: → PASSENGER (user override)")
        }
    }

    /**
     * Clears the flag without recomputing, so PASSENGER stays visible until update() runs again.
     */
    fun resetPassengerOverride() {
        if (isPassengerOverride) {
            DebugLogger.state("Driver: Passenger override RESET")
        }
        isPassengerOverride = false
    }

    /**
     * Keeps the last BT, charging and driving inputs until the next update() replaces them.
     */
    fun resetForNewSession() {
        isPassengerOverride = false
        status.postValue(DriverStatus.UNKNOWN)
        DebugLogger.state("Driver: Reset for new session")
    }

    /**
     * Rules are checked top to bottom and the first match wins. Example: driving, anchor absent,
     * BT connected and charging gives DRIVER_LIKELY before the auto-anchor status is read.
     */
    private fun computeStatus(): DriverStatus {
        // User override always wins
        if (isPassengerOverride) return DriverStatus.PASSENGER

        // Not secondary-driving → unknown
        if (!isDrivingBySecondarySignals) return DriverStatus.UNKNOWN

        // Android Auto active → DRIVER
        if (isAndroidAutoActive()) return DriverStatus.DRIVER_CONFIRMED

        // Car BT anchor connected → DRIVER confirmed when charging, otherwise likely
        if (isCarAnchorConnected && isCharging) return DriverStatus.DRIVER_CONFIRMED
        if (isCarAnchorConnected) return DriverStatus.DRIVER_LIKELY

        // Any BT connected while charging → DRIVER likely
        if (isAnyBtConnected && isCharging) return DriverStatus.DRIVER_LIKELY

        // Auto-anchor trust level from AutoAnchorTracker
        val anchorStatus = anchorTracker?.getStatus()
        // A null tracker or any other anchor status falls through to AMBIGUOUS.
        when (anchorStatus) {
            AutoAnchorTracker.AnchorStatus.DRIVER_CONFIRMED -> {
                return if (isAnyBtConnected) DriverStatus.DRIVER_CONFIRMED else DriverStatus.DRIVER_LIKELY
            }
            AutoAnchorTracker.AnchorStatus.CAR_IDENTIFIED -> {
                // If BT is connected and car is identified → DRIVER_LIKELY
                if (isAnyBtConnected) return DriverStatus.DRIVER_LIKELY
                // Just car identified, no BT connected yet → still ambiguous
            }
            else -> {}
        }

        // BT connected without stronger signals → still ambiguous
        if (isAnyBtConnected) return DriverStatus.AMBIGUOUS

        // Once driving is detected the result is never UNKNOWN; that state comes only from not
        // driving or a reset.
        return DriverStatus.AMBIGUOUS
    }

    // ───────── Helpers ─────────

    private fun isAndroidAutoActive(): Boolean {
        // Car UI mode stands in for Android Auto; any failure reading it counts as not in car
        // mode.
        return try {
            val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            uiMode.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_CAR
        } catch (e: Exception) {
            false
        }
    }

    // ───────── Display helpers ─────────

    /**
     * Returns a human-readable status text for display.
     */
    fun getStatusText(): String {
        // LiveData value is nullable, so null needs a branch and shares UNKNOWN's label.
        return when (status.value) {
            DriverStatus.DRIVER_CONFIRMED -> "נהג מאומת"
            DriverStatus.DRIVER_LIKELY -> "כנראה נהג"
            DriverStatus.AMBIGUOUS -> "לא ברור"
            DriverStatus.PASSENGER -> "נוסע"
            DriverStatus.UNKNOWN -> "ממתין"
            null -> "ממתין"
        }
    }

    /**
     * Returns an ARGB color to use for the state indicator.
     */
    fun getStatusColorHex(): Int {
        // These literals exceed Int.MAX_VALUE, so toInt() keeps the ARGB bits as a negative Int
        // with full alpha. AMBIGUOUS, UNKNOWN and null share one grey.
        return when (status.value) {
            DriverStatus.DRIVER_CONFIRMED -> 0xFF43A047.toInt()  // 🟢 Green
            DriverStatus.DRIVER_LIKELY -> 0xFFFFA000.toInt()     // 🟠 Orange
            DriverStatus.AMBIGUOUS -> 0xFF757575.toInt()
            DriverStatus.PASSENGER -> 0xFF1976D2.toInt()          // 🔵 Blue
            DriverStatus.UNKNOWN -> 0xFF757575.toInt()
            null -> 0xFF757575.toInt()
        }
    }
}
