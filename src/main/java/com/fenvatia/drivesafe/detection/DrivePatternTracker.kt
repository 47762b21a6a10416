package com.fenvatia.drivesafe.detection

import android.content.Context
import android.content.SharedPreferences
import com.fenvatia.drivesafe.util.DebugLogger

/**
 * ====================================================================
 *  adaptive Driver Detection — "Second Chance" System
 * ====================================================================
 *
 * Instead of failing when BT is not found, this system LEARNS
 * the user's driving patterns over time and builds a confidence score.
 *
 * Patterns tracked:
 * 1. BT Car Connection   — in how many trips was Bluetooth connected?
 * 2. Automatic Connection — in how many trips did BT connect automatically
 *                           or while the screen was OFF?
 * 3. Charging Cycle      — in how many trips was charging started?
 * 4. BT + Charging Combo — the strongest indicator (both co-occurring)
 *
 * The counts are kept across all recorded trips and turned into a
 * Confidence Score (0–100).
 */
class DrivePatternTracker(context: Context) {

    /**
     * All counters persist here across app restarts. Missing keys read as 0.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("cosmic_bell_prefs", Context.MODE_PRIVATE)

    // ─── Keys for persistent storage ───────────────────────────────────────────
    companion object {
        private const val KEY_TOTAL_TRIPS            = "pattern_total_trips"
        private const val KEY_BT_TRIPS               = "pattern_bt_trips"          // trips where BT was connected
        private const val KEY_CHARGING_TRIPS         = "pattern_charging_trips"    // trips with charging
        private const val KEY_BT_CHARGING_TRIPS      = "pattern_bt_charging_trips" // trips with BT AND charging
        private const val KEY_AUTO_CONNECT_TRIPS     = "pattern_auto_connect_trips"// BT connected while screen OFF
        private const val KEY_LAST_BT_ADDRESS        = "pattern_last_bt_address"
        private const val KEY_CONFIDENCE_SCORE       = "pattern_confidence_score"  // 0–100

        // Minimum required trips before the system takes patterns seriously
        const val CONFIDENCE_THRESHOLD_TRIPS  = 5
        // Confidence score above which the system relies only on patterns
        const val CONFIDENCE_THRESHOLD_SCORE  = 80
    }

    // ─── Temporary trip data (reset per drive) ────────────────────────────────
    private var tripBtConnected       = false
    private var tripCharging          = false
    private var tripBtAutoConnect     = false   // BT connected while screen was OFF
    private var btConnectedBeforeScreenOn = false
    private var screenWasOnBeforeBt   = false

    // ─── Called when BT connects ─────────────────────────────────────────────────
    fun onBtCarConnected(wasAutomatic: Boolean) {
        tripBtConnected   = true
        // This overwrites the flag, so a later non-automatic connect in the same trip clears an
        // earlier automatic one.
        tripBtAutoConnect = wasAutomatic
        DebugLogger.state("Pattern: BT car connected this trip (auto=$wasAutomatic)")
    }

    // ─── Called when charging begins ──────────────────────────────────────────────
    fun onChargingDetected() {
        tripCharging = true
        DebugLogger.state("Pattern: Charging detected this trip")
    }

    // ─── Called when BT connects while the screen is OFF (automatic!) ─────────────
    fun onBtConnectedWhileScreenOff() {
        // This counts toward the auto-connect total on its own, whatever wasAutomatic was.
        btConnectedBeforeScreenOn = true
        DebugLogger.state("Pattern: BT connected while screen OFF \u2192 automatic connection")
    }

    // ─── Called when the screen turns on (before any BT) ──────────────────────────
    fun onScreenTurnedOn() {
        screenWasOnBeforeBt = true
    }

    // ─── Stop Trip — record data and compute score ─────────────────────────────────
    fun recordTripEnd(btAddress: String?) {
        val prevTotal    = prefs.getInt(KEY_TOTAL_TRIPS, 0)
        val prevBt       = prefs.getInt(KEY_BT_TRIPS, 0)
        val prevCharging = prefs.getInt(KEY_CHARGING_TRIPS, 0)
        val prevBtCharging = prefs.getInt(KEY_BT_CHARGING_TRIPS, 0)
        val prevAutoConn = prefs.getInt(KEY_AUTO_CONNECT_TRIPS, 0)

        val newTotal       = prevTotal + 1
        val newBt          = prevBt + if (tripBtConnected) 1 else 0
        val newCharging    = prevCharging + if (tripCharging) 1 else 0
        val newBtCharging  = prevBtCharging + if (tripBtConnected && tripCharging) 1 else 0
        // Either flag counts the trip, but at most once. Each counter grows by at most 1 per trip,
        // so no count exceeds the total.
        val newAutoConn    = prevAutoConn + if (tripBtAutoConnect || btConnectedBeforeScreenOn) 1 else 0

        // The score uses the updated counts, so it includes this trip.
        val score = calculateConfidence(newTotal, newBt, newCharging, newBtCharging, newAutoConn)

        prefs.edit()
            .putInt(KEY_TOTAL_TRIPS, newTotal)
            .putInt(KEY_BT_TRIPS, newBt)
            .putInt(KEY_CHARGING_TRIPS, newCharging)
            .putInt(KEY_BT_CHARGING_TRIPS, newBtCharging)
            .putInt(KEY_AUTO_CONNECT_TRIPS, newAutoConn)
            .putInt(KEY_CONFIDENCE_SCORE, score)
            .apply()

        // A null address keeps the previously stored one.
        if (btAddress != null) {
            prefs.edit().putString(KEY_LAST_BT_ADDRESS, btAddress).apply()
        }

        DebugLogger.state(
            "Pattern: Trip #$newTotal recorded. " +
            "BT=$newBt/$newTotal, Charging=$newCharging/$newTotal, " +
            "BT+Charging=$newBtCharging/$newTotal, AutoConnect=$newAutoConn/$newTotal, " +
            "Confidence=$score%"
        )

        // The trip flags are cleared only here or by a direct resetTrip call. Otherwise they would
        // carry into the next trip.
        resetTrip()
    }

    fun resetTrip() {
        tripBtConnected           = false
        tripCharging              = false
        tripBtAutoConnect         = false
        btConnectedBeforeScreenOn = false
        screenWasOnBeforeBt       = false
    }

    // ─── Confidence Score ─────────────────────────────────────────────────────
    // Weights:
    //  - BT connection ratio:        30 pts
    //  - Charging ratio:             15 pts
    //  - BT + Charging co-occurrence: 35 pts  ← strongest signal
    //  - Automatic connection ratio: 20 pts
    private fun calculateConfidence(
        totalTrips: Int,
        btTrips: Int,
        chargingTrips: Int,
        btChargingTrips: Int,
        autoConnectTrips: Int
    ): Int {
        // From 3 trips on the score is computed, but isDriverByPattern also needs 5 trips. Trips 3
        // and 4 only update the stored score.
        if (totalTrips < 3) return 0 // Not enough data yet

        val btRatio          = btTrips.toFloat() / totalTrips
        val chargingRatio    = chargingTrips.toFloat() / totalTrips
        val btChargingRatio  = btChargingTrips.toFloat() / totalTrips
        val autoConnectRatio = autoConnectTrips.toFloat() / totalTrips

        // The weights add up to 100, and each ratio is at most 1. Example with 10 trips (BT 8,
        // charging 6, both 5, auto 4): 24 + 9 + 17.5 + 8 = 58.5.
        val score = (btRatio * 30) +
                    (chargingRatio * 15) +
                    (btChargingRatio * 35) +
                    (autoConnectRatio * 20)

        // toInt truncates, so 58.5 becomes 58.
        return score.toInt().coerceIn(0, 100)
    }

    // ─── Public Getters ───────────────────────────────────────────────────────────

    val confidenceScore: Int
        get() = prefs.getInt(KEY_CONFIDENCE_SCORE, 0)

    val totalTrips: Int
        get() = prefs.getInt(KEY_TOTAL_TRIPS, 0)

    val btTrips: Int
        get() = prefs.getInt(KEY_BT_TRIPS, 0)

    val btChargingTrips: Int
        get() = prefs.getInt(KEY_BT_CHARGING_TRIPS, 0)

    val autoConnectTrips: Int
        get() = prefs.getInt(KEY_AUTO_CONNECT_TRIPS, 0)

    /**
     * Special Driver verdict based solely on patterns — even when BT is not found!
     * Relevant only when:
     *  - Total trips >= CONFIDENCE_THRESHOLD_TRIPS
     *  - Confidence Score >= CONFIDENCE_THRESHOLD_SCORE
     */
    fun isDriverByPattern(): Boolean {
        // This reads the stored score, which changes only in recordTripEnd or resetAllPatterns.
        val score = confidenceScore
        val total = totalTrips
        return total >= CONFIDENCE_THRESHOLD_TRIPS && score >= CONFIDENCE_THRESHOLD_SCORE
    }

    /**
     * Returns a short, readable summary of the learning status.
     */
    fun getPatternSummary(): String {
        val total = totalTrips
        // With no recorded trips a fixed text is returned and no counters are shown.
        if (total == 0) return "\u05d0\u05d9\u05df \u05d4\u05d9\u05e1\u05d8\u05d5\u05e8\u05d9\u05d4 \u05e2\u05d3\u05d9\u05d9\u05df"
        val score = confidenceScore
        val bt    = btTrips
        val auto  = autoConnectTrips
        return buildString {
            append("$total \u05e0\u05e1\u05d9\u05e2\u05d5\u05ea")
            if (bt > 0) append(" | BT: $bt/$total")
            if (auto > 0) append(" | \u05d0\u05d5\u05d8\u05d5\u05de\u05d8\u05d9: $auto/$total")
            append(" | \u05d1\u05d9\u05d8\u05d7\u05d5\u05df: $score%")
        }
    }

    /**
     * Reset all learning
     */
    fun resetAllPatterns() {
        // This clears only the stored counters and address. The in-memory trip flags keep their
        // values.
        prefs.edit()
            .remove(KEY_TOTAL_TRIPS)
            .remove(KEY_BT_TRIPS)
            .remove(KEY_CHARGING_TRIPS)
            .remove(KEY_BT_CHARGING_TRIPS)
            .remove(KEY_AUTO_CONNECT_TRIPS)
            .remove(KEY_CONFIDENCE_SCORE)
            .remove(KEY_LAST_BT_ADDRESS)
            .apply()
        DebugLogger.state("Pattern: All pattern data RESET")
    }
}
