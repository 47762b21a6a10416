package com.fenvatia.drivesafe.data

import android.content.Context
import com.fenvatia.drivesafe.util.Constants
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Stores finished sessions (newest first) and each session's events in SharedPreferences as JSON.
 */
class DriveRepository(context: Context) {

    private val prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

    fun saveSession(session: DriveSession) {
        // The new session goes first and replaces any stored entry with the same id, so saving
        // again never duplicates and the list stays newest first.
        val all = listOf(session) + getAllSessions().filter { it.sessionId != session.sessionId }
        val arr = JSONArray()
        // Only the first MAX_STORED_SESSIONS entries are written; older ones fall off the end.
        all.take(Constants.MAX_STORED_SESSIONS).forEach { arr.put(toJson(it)) }
        val editor = prefs.edit().putString(Constants.PREFS_SESSIONS, arr.toString())
        // Event lists of sessions pushed out here are removed in the same edit, so no events
        // outlive their session.
        all.drop(Constants.MAX_STORED_SESSIONS).forEach { editor.remove(eventsKey(it.sessionId)) }
        editor.apply()
    }

    fun getSessionsToday(): List<DriveSession> = getSessionsForDate(System.currentTimeMillis())

    /** Sessions that started on the calendar day of [dayMillis]. */
    fun getSessionsForDate(dayMillis: Long): List<DriveSession> {
        // Clears the time fields to local midnight in the default time zone; the window is
        // [midnight, next midnight).
        val day = Calendar.getInstance().apply {
            timeInMillis = dayMillis
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val start = day.timeInMillis
        // Adding a calendar day instead of 24 h keeps the window correct across daylight-saving
        // changes.
        day.add(Calendar.DAY_OF_YEAR, 1)
        return getAllSessions().filter { it.startTime >= start && it.startTime < day.timeInMillis }
    }

    fun saveSessionEvents(sessionId: String, events: List<DrivingEvent>) {
        val arr = JSONArray()
        for (e in events) {
            arr.put(JSONObject().apply {
                put("ts", e.timestamp)
                put("type", e.type.name)
                put("pkg", e.appPackage)
                put("name", e.appName)
                put("dur", e.durationMs)
            })
        }
        prefs.edit().putString(eventsKey(sessionId), arr.toString()).apply()
    }

    fun getSessionEvents(sessionId: String): List<DrivingEvent> {
        // If nothing is stored, the result is an empty list. Malformed JSON throws JSONException.
        val arr = JSONArray(prefs.getString(eventsKey(sessionId), null) ?: return emptyList())
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            // A missing pkg or name reads back as null, because optString gives an empty string. A
            // missing dur reads back as 0.
            DrivingEvent(
                timestamp = o.getLong("ts"),
                type = DrivingEvent.EventType.valueOf(o.getString("type")),
                appPackage = o.optString("pkg").ifEmpty { null },
                appName = o.optString("name").ifEmpty { null },
                durationMs = o.optLong("dur")
            )
        }
    }

    fun setServiceEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(Constants.PREFS_SERVICE_ENABLED, enabled).apply()
    }

    private fun getAllSessions(): List<DriveSession> {
        // If nothing is stored, the result is an empty list, and getSessionsToday and
        // getSessionsForDate return empty too.
        val arr = JSONArray(prefs.getString(Constants.PREFS_SESSIONS, null) ?: return emptyList())
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            DriveSession(
                sessionId = o.getString("id"),
                startTime = o.getLong("start"),
                endTime = o.getLong("end"),
                drivingSeconds = o.getInt("driving"),
                phoneFreeSeconds = o.getInt("free"),
                touchEvents = o.getInt("touches"),
                maxSpeedKmh = o.getDouble("maxSpeed").toFloat(),
                avgSpeedKmh = o.getDouble("avgSpeed").toFloat(),
                anchorGps = o.getBoolean("gps"),
                anchorBtCar = o.getBoolean("bt"),
                anchorCharging = o.getBoolean("charging"),
                anchorVibration = o.getBoolean("vibration")
            )
        }
    }

    private fun toJson(s: DriveSession) = JSONObject().apply {
        put("id", s.sessionId)
        put("start", s.startTime)
        put("end", s.endTime)
        put("driving", s.drivingSeconds)
        put("free", s.phoneFreeSeconds)
        put("touches", s.touchEvents)
        // Speeds are widened to double for JSON and narrowed back to Float on reading.
        put("maxSpeed", s.maxSpeedKmh.toDouble())
        put("avgSpeed", s.avgSpeedKmh.toDouble())
        put("gps", s.anchorGps)
        put("bt", s.anchorBtCar)
        put("charging", s.anchorCharging)
        put("vibration", s.anchorVibration)
    }

    /**
     * Each session's events live under their own key, outside the sessions array. saveSession
     * prunes them.
     */
    private fun eventsKey(sessionId: String) = "session_events_$sessionId"
}
