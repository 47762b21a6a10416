package com.fenvatia.drivesafe.detection

import android.content.Context
import android.content.SharedPreferences
import com.fenvatia.drivesafe.util.Constants
import com.fenvatia.drivesafe.util.DebugLogger
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Auto-Anchor Learning — passive car Bluetooth identification for DriveSafe.
 *
 * During a session, records which Bluetooth device stayed connected for ≥60 seconds
 * while speed was detected. Over a 14-day window, the device with the highest
 * score becomes the car anchor.
 *
 * Scoring:
 *   - Normal ride (connected ≥60s, speed detected):  +1 point
 *   - Ride during which device charged:               +2 total points
 *   - If best device score ≥ 5 with ≥2 charging points → "Driver Confirmed"
 *   - If best device score ≥ 3 → "Car Identified"
 *   - If data exists but not enough → "Learning"
 *   - No data → "Waiting"
 *
 * Lifecycle:
 *   1. onBtConnected(address, name) starts tracking a device
 *   2. onBtDisconnected(address) marks its disconnect time
 *   3. recordSessionEnd() evaluates all connected devices for the ride
 *
 * Storage: SharedPreferences key "auto_anchor_events" (JSON array, 14-day window)
 */
class AutoAnchorTracker(private val context: Context) {

    companion object {
        private const val PREFS_KEY_EVENTS = "auto_anchor_events"
        private const val MIN_CONNECTION_SECONDS = 60
        private const val WINDOW_DAYS = 14
        private const val DRIVER_CONFIRMED_THRESHOLD = 5
        private const val CAR_IDENTIFIED_THRESHOLD = 3

        /** Strip trailing digits so Bolt1/Bolt2 resolve to the same device key. */
        fun normalizeDeviceName(name: String, fallbackAddress: String = ""): String {
            val cleaned = name.trim()
            // A blank name falls back to the lowercased address, so address keys and name keys
            // share one key space.
            if (cleaned.isBlank()) return fallbackAddress.lowercase(Locale.ROOT)
            // Trailing digits are dropped and the result lowercased, so "Bolt2 " gives "bolt". If
            // stripping leaves nothing, as with "123", the trimmed name is kept whole, giving
            // "123".
            return cleaned.replace(Regex("\\d+$"), "").trim().ifBlank { cleaned }.lowercase(Locale.ROOT)
        }
    }

    data class AnchorEvent(
        val btAddress: String,
        val btName: String,
        val timestamp: Long,
        val wasCharging: Boolean,
        val connectionDurationSeconds: Int,
        val hadSpeed: Boolean,
        val points: Int
    )

    data class AnchorInfo(
        val name: String,
        val address: String,
        val totalScore: Int,
        val rideCount: Int,
        val chargingRideCount: Int,
        val status: AnchorStatus
    )

    enum class AnchorStatus {
        WAITING,           // כל עוד אין נסיעות
        LEARNING,          // נסיעות לומדות, אין רכב בוודאות
        CAR_IDENTIFIED,    // רכב ודאי/מאוד סביר
        DRIVER_CONFIRMED   // נהג מזוהה בוודאות
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Track which BT devices were connected during the current ride session.
     * Maps BT address → device info with connect/disconnect timestamps.
     */
    data class ConnectedDevice(
        val address: String,
        val name: String,
        val connectTime: Long,
        var disconnectTime: Long? = null
    )
    /**
     * Entries are keyed by raw address. Name normalization happens only when scoring.
     */
    private val connectedDevices = mutableMapOf<String, ConnectedDevice>()

    /** Whether speed was detected during the current session */
    private var sessionHadSpeed = false

    /** Whether charging was detected during the current session */
    private var sessionCharging = false

    // ==========================================================
    // SESSION TRACKING
    // ==========================================================

    /** Called when BT connection is established. Starts tracking this device for the session. */
    fun onBtConnected(address: String, name: String) {
        // A repeat connect for the same address replaces the entry, so duration counts only from
        // the latest connect.
        connectedDevices[address] = ConnectedDevice(
            address = address,
            name = name,
            connectTime = System.currentTimeMillis()
        )
        DebugLogger.state("AutoAnchor: BT connected — $name ($address)")
    }

    /** Called when a BT device disconnects; marks its disconnect time. */
    fun onBtDisconnected(address: String) {
        // A disconnect for an address never seen this session is ignored. A repeat disconnect
        // overwrites the earlier time.
        connectedDevices[address]?.disconnectTime = System.currentTimeMillis()
        DebugLogger.state("AutoAnchor: BT disconnected — $address")
    }

    /** Called when speed is confirmed during the session. */
    fun onSpeedDetected() {
        sessionHadSpeed = true
    }

    /** Called when charging is detected during the session. */
    fun onChargingDetected() {
        sessionCharging = true
    }

    /** Called when a driving session begins — resets per-session tracking. */
    fun resetForNewSession() {
        connectedDevices.clear()
        sessionHadSpeed = false
        sessionCharging = false
        DebugLogger.state("AutoAnchor: Reset for new session")
    }

    /**
     * Called when a driving session ends.
     * Evaluates all devices that were connected during the session and
     * records anchor events for qualifying ones.
     */
    fun recordSessionEnd() {
        // One timestamp serves as the event time for every device this session and as the end time
        // for devices still connected.
        val now = System.currentTimeMillis()
        val events = loadEvents().toMutableList()
        var recorded = 0

        for ((address, device) in connectedDevices) {
            val endTime = device.disconnectTime ?: now
            // Integer division truncates, so a 59.9 s connection counts as 59 and is skipped. A
            // device with no disconnect time is measured up to the session end.
            val durationSeconds = ((endTime - device.connectTime) / 1000).toInt()

            // Rule 1: Must be connected ≥60 seconds
            if (durationSeconds < MIN_CONNECTION_SECONDS) {
                DebugLogger.state(
                    "AutoAnchor: SKIP $address — only ${durationSeconds}s (need ≥${MIN_CONNECTION_SECONDS}s)"
                )
                continue
            }

            // Rule 2: Speed must have been confirmed
            if (!sessionHadSpeed) {
                DebugLogger.state("AutoAnchor: SKIP $address — no speed detected")
                continue
            }

            // Rule 3: Calculate points
            var points = 1 // base: normal ride
            if (sessionCharging) {
                points += 1 // bonus: also charged
            }

            val event = AnchorEvent(
                btAddress = address,
                btName = device.name,
                timestamp = now,
                wasCharging = sessionCharging,
                connectionDurationSeconds = durationSeconds,
                hadSpeed = true,
                points = points
            )

            events.add(event)
            recorded++

            DebugLogger.state(
                "AutoAnchor: RECORDED ${device.name} ($address) — ${durationSeconds}s, " +
                "charging=$sessionCharging, points=$points, " +
                "key=${normalizeDeviceName(device.name, address)}"
            )
        }

        // When nothing qualifies, storage is left untouched, so expired events are pruned only on
        // the next successful save.
        if (recorded > 0) {
            saveEvents(events)
            val status = computeStatus(events)
            DebugLogger.state("AutoAnchor: Saved $recorded events. Status=$status")
        } else {
            DebugLogger.state("AutoAnchor: No valid anchor events this session")
        }
    }

    // ==========================================================
    // QUERIES
    // ==========================================================

    /** Get the current anchor status based on all events in the 14-day window. */
    fun getStatus(): AnchorStatus {
        val events = getRecentEvents()
        return computeStatus(events)
    }

    /** Determine status from a list of events. */
    private fun computeStatus(events: List<AnchorEvent>): AnchorStatus {
        // Filtering again here covers callers that pass the full stored list plus new events, as
        // recordSessionEnd does.
        val recent = filterRecent(events)
        if (recent.isEmpty()) return AnchorStatus.WAITING

        // Aggregate points by normalized device key (Bolt1/Bolt2 merge here)
        val scores = mutableMapOf<String, Int>()
        val chargingScores = mutableMapOf<String, Int>()

        for (event in recent) {
            val key = normalizeDeviceName(event.btName, event.btAddress)
            scores[key] = (scores[key] ?: 0) + event.points
            if (event.wasCharging) {
                // This adds points, not ride counts, so one charging ride (2 points) already meets
                // the charging condition. For example, three normal rides plus one charging ride
                // give 5 points with a charging score of 2, which is DRIVER_CONFIRMED.
                chargingScores[key] = (chargingScores[key] ?: 0) + event.points
            }
        }

        // On a tie, maxByOrNull keeps the first maximum in insertion order, so the key whose
        // earliest stored event comes first wins.
        val best = scores.maxByOrNull { it.value } ?: return AnchorStatus.WAITING
        val bestScore = best.value
        val bestChargingScore = chargingScores[best.key] ?: 0

        return when {
            bestScore >= DRIVER_CONFIRMED_THRESHOLD && bestChargingScore >= 2 -> AnchorStatus.DRIVER_CONFIRMED
            bestScore >= CAR_IDENTIFIED_THRESHOLD -> AnchorStatus.CAR_IDENTIFIED
            // Recorded events always carry at least 1 point, but stored entries with 0 or negative
            // "pts" can leave the best score at 0 or below, which is WAITING.
            bestScore > 0 -> AnchorStatus.LEARNING
            else -> AnchorStatus.WAITING
        }
    }

    /** Get the best anchor info (name, score, ride count), or null if none. */
    fun getBestAnchor(): AnchorInfo? {
        val events = getRecentEvents()
        if (events.isEmpty()) return null

        // Aggregate by normalized device key
        val scores = mutableMapOf<String, Int>()
        val names = mutableMapOf<String, String>()
        val addrs = mutableMapOf<String, String>()
        val rides = mutableMapOf<String, Int>()
        val chargingRides = mutableMapOf<String, Int>()

        for (event in events) {
            val key = normalizeDeviceName(event.btName, event.btAddress)
            scores[key] = (scores[key] ?: 0) + event.points
            // Name and address are overwritten per event, so the most recently appended event for
            // the key supplies the displayed values.
            names[key] = event.btName
            addrs[key] = event.btAddress
            rides[key] = (rides[key] ?: 0) + 1
            if (event.wasCharging) {
                chargingRides[key] = (chargingRides[key] ?: 0) + 1
            }
        }

        val best = scores.maxByOrNull { it.value } ?: return null
        val key = best.key
        // The status is recomputed through getStatus, which reloads and refilters the stored
        // events rather than reusing this list.
        return AnchorInfo(
            name = names[key] ?: "Unknown",
            address = addrs[key] ?: "",
            totalScore = scores[key] ?: 0,
            rideCount = rides[key] ?: 0,
            chargingRideCount = chargingRides[key] ?: 0,
            status = getStatus()
        )
    }

    /**
     * Check if a given Bluetooth device is likely the car anchor.
     * Returns true if the device's normalized name key (trailing digits
     * stripped, address when the name is blank) matches the best learned
     * anchor and that anchor's score is ≥ CAR_IDENTIFIED_THRESHOLD.
     */
    fun isCarAnchor(btAddress: String, btName: String? = null): Boolean {
        val events = getRecentEvents()
        val scores = mutableMapOf<String, Int>()
        for (event in events) {
            val key = normalizeDeviceName(event.btName, event.btAddress)
            scores[key] = (scores[key] ?: 0) + event.points
        }

        val best = scores.maxByOrNull { it.value } ?: return false
        val bestKey = best.key
        val bestScore = scores[bestKey] ?: 0
        if (bestScore < CAR_IDENTIFIED_THRESHOLD) return false

        // Match by normalized name key
        val queryKey = normalizeDeviceName(btName ?: "", btAddress)
        return queryKey == bestKey
    }

    /** Get all recorded events within the 14-day window. */
    private fun getRecentEvents(): List<AnchorEvent> {
        return filterRecent(loadEvents())
    }

    /** Filter events to the 14-day window. */
    private fun filterRecent(events: List<AnchorEvent>): List<AnchorEvent> {
        // The window is 14 × 86,400,000 = 1,209,600,000 ms. The Long literals keep the
        // multiplication in Long.
        val cutoff = System.currentTimeMillis() - (WINDOW_DAYS * 24L * 60 * 60 * 1000L)
        return events.filter { it.timestamp >= cutoff }
    }

    // ==========================================================
    // STORAGE
    // ==========================================================

    private fun loadEvents(): List<AnchorEvent> {
        val json = prefs.getString(PREFS_KEY_EVENTS, null) ?: return emptyList()
        // One malformed entry anywhere makes the whole list load as empty. The next save then
        // overwrites storage with only the new events.
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    add(
                        AnchorEvent(
                            btAddress = obj.getString("addr"),
                            btName = obj.getString("name"),
                            timestamp = obj.getLong("ts"),
                            wasCharging = obj.getBoolean("charge"),
                            connectionDurationSeconds = obj.getInt("dur"),
                            hadSpeed = obj.optBoolean("speed", true),
                            points = obj.getInt("pts")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            DebugLogger.stateWarn("AutoAnchor: Failed to load events: ${e.message}")
            emptyList()
        }
    }

    private fun saveEvents(events: List<AnchorEvent>) {
        // Pruning on save keeps storage limited to the 14-day window.
        val recent = filterRecent(events)
        val arr = JSONArray()
        for (e in recent) {
            arr.put(JSONObject().apply {
                put("addr", e.btAddress)
                put("name", e.btName)
                put("ts", e.timestamp)
                put("charge", e.wasCharging)
                put("dur", e.connectionDurationSeconds)
                put("speed", e.hadSpeed)
                put("pts", e.points)
            })
        }
        // apply() writes to disk asynchronously, but the in-memory SharedPreferences value updates
        // at once, so later loads in this process see it.
        prefs.edit().putString(PREFS_KEY_EVENTS, arr.toString()).apply()
    }

    // ==========================================================
    // RESET / DISPLAY HELPERS
    // ==========================================================

    /** Clear all anchor data. */
    fun resetAll() {
        // This also clears session state, so a session still in progress records nothing at its
        // end unless devices reconnect.
        prefs.edit().remove(PREFS_KEY_EVENTS).apply()
        connectedDevices.clear()
        sessionHadSpeed = false
        sessionCharging = false
        DebugLogger.state("AutoAnchor: ALL DATA RESET")
    }

    /** Get a human-readable status message for UI displays. */
    fun getStatusSummary(): String {
        // Uses the same text as WAITING because no events in the window means no anchor.
        val anchor = getBestAnchor() ?: return "ממתין לנסיעה ראשונה..."
        return when (anchor.status) {
            AnchorStatus.DRIVER_CONFIRMED ->
                "✅ נהג מזוהה: ${anchor.name} (${anchor.totalScore} נק׳, ${anchor.rideCount} נסיעות)"
            AnchorStatus.CAR_IDENTIFIED ->
                "🚗 רכב מזוהה: ${anchor.name} (${anchor.totalScore}/${DRIVER_CONFIRMED_THRESHOLD} נק׳)"
            AnchorStatus.LEARNING ->
                "🔍 לומד דפוס: ${anchor.name} (${anchor.totalScore}/${CAR_IDENTIFIED_THRESHOLD} נק׳)"
            AnchorStatus.WAITING ->
                "ממתין לנסיעה ראשונה..."
        }
    }

    /** Get the confidence text for the best anchor's status. */
    fun getConfidenceText(): String {
        val anchor = getBestAnchor() ?: return "אין מידע"
        return when (anchor.status) {
            AnchorStatus.DRIVER_CONFIRMED -> "גבוהה"
            AnchorStatus.CAR_IDENTIFIED -> "בינונית"
            AnchorStatus.LEARNING -> "נמוכה"
            AnchorStatus.WAITING -> "אין מידע"
        }
    }
}
