/*
 * Sends debug, warning and error messages to android.util.Log under a fixed tag for each app area,
 * all behind one on/off flag. Every public helper delegates to the private d, w or e writers,
 * which check enabled on each call; dumpState formats a boxed multi-line snapshot and logs it
 * under CB_STATE.
 */
package com.fenvatia.drivesafe.util

import android.util.Log

/**
 * Centralized debug logging with tags and conditional activation.
 * Tags: CB_GPS, CB_OVERLAY, CB_SERVICE, CB_SESSION, CB_PERM, CB_BOOT, CB_TOUCH, CB_UI, CB_STATE, CB_BT
 *
 * To disable all debug logs:
 *   DebugLogger.enabled = false
 */
object DebugLogger {
    /**
     * Checked at call time by each writer and by dumpState, so setting it to false silences all
     * later output.
     */
    var enabled = true
    
    // GPS & Location
    fun gps(msg: String) = d("CB_GPS", msg)
    fun gpsError(msg: String, throwable: Throwable? = null) = e("CB_GPS", msg, throwable)
    fun gpsWarn(msg: String) = w("CB_GPS", msg)
    
    // Overlay & Notifications
    fun overlay(msg: String) = d("CB_OVERLAY", msg)
    fun overlayError(msg: String, throwable: Throwable? = null) = e("CB_OVERLAY", msg, throwable)
    fun overlayWarn(msg: String) = w("CB_OVERLAY", msg)
    
    // Service & Sessions
    fun service(msg: String) = d("CB_SERVICE", msg)
    fun serviceError(msg: String, throwable: Throwable? = null) = e("CB_SERVICE", msg, throwable)
    fun serviceWarn(msg: String) = w("CB_SERVICE", msg)
    fun session(msg: String) = d("CB_SESSION", msg)
    
    // Permissions
    fun perm(msg: String) = d("CB_PERM", msg)
    fun permWarn(msg: String) = w("CB_PERM", msg)
    
    // Boot & Startup
    fun boot(msg: String) = d("CB_BOOT", msg)
    
    // Touch & UI
    fun touch(msg: String) = d("CB_TOUCH", msg)
    fun ui(msg: String) = d("CB_UI", msg)
    
    // State Management
    fun state(msg: String) = d("CB_STATE", msg)
    fun stateWarn(msg: String) = w("CB_STATE", msg)
    
    // Bluetooth
    fun bt(msg: String) = d("CB_BT", msg)
    fun btWarn(msg: String) = w("CB_BT", msg)
    
    // Comprehensive state dump
    fun dumpState(
        isDriving: Boolean,
        speedKmh: Float,
        sessionActive: Boolean,
        overlayShowing: Boolean,
        touchCount: Int,
        btCar: Boolean = false,
        charging: Boolean = false,
        vibration: Boolean = false
    ) {
        // Returns before the string is built, so a disabled logger also skips the formatting work.
        if (!enabled) return
        val btStatus = if (btCar) "BT" else null
        val chargingStatus = if (charging) "⚡" else null
        val sensorStatus = if (vibration) "🚗" else null
        // Joins only the flags that are true; for example, btCar and vibration both true give "BT
        // 🚗", and with none set the line shows "—".
        val anchors = listOfNotNull(btStatus, chargingStatus, sensorStatus).joinToString(" ").ifEmpty { "—" }
        
        // trimIndent drops the blank first and last lines, so each row starts at its box-drawing
        // edge; speed is formatted to one decimal place.
        val msg = """
╔═══ STATE DUMP ═══
║ Driving: $isDriving
║ Speed: ${"%.1f".format(speedKmh)} km/h
║ Session: ${if (sessionActive) "ACTIVE" else "NONE"}
║ Notification: ${if (overlayShowing) "SHOWING" else "IDLE"}
║ Anchors: $anchors
║ Touches: $touchCount
╚═══════════════════
        """.trimIndent()
        d("CB_STATE", msg)
    }
    
    private fun d(tag: String, msg: String) {
        if (enabled) Log.d(tag, msg)
    }
    
    private fun e(tag: String, msg: String, throwable: Throwable?) {
        if (enabled) {
            // Uses the two-argument Log.e when no throwable was given, so no stack trace is
            // attached.
            if (throwable != null) Log.e(tag, msg, throwable) else Log.e(tag, msg)
        }
    }
    
    private fun w(tag: String, msg: String) {
        if (enabled) Log.w(tag, msg)
    }
}
