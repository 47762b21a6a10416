package com.fenvatia.drivesafe.util

object Constants {
    /**
     * Changing any stored name or key leaves data saved under the old value unreachable.
     */
    const val PREFS_NAME = "cosmic_bell_prefs"

    // Service notification channel
    const val CHANNEL_SERVICE = "cosmic_bell_service"
    const val CHANNEL_ALERTS = "cosmic_bell_alerts"
    const val SERVICE_NOTIFICATION_ID = 1001

    // Location update intervals
    const val LOCATION_INTERVAL_MS = 2000L
    /**
     * Fastest accepted update rate, half of LOCATION_INTERVAL_MS.
     */
    const val LOCATION_MIN_INTERVAL_MS = 1000L

    // Driving detection threshold
    const val SPEED_THRESHOLD_MS = 2.5f          // ~9 km/h
    const val SPEED_SMOOTH_SAMPLES = 3
    /**
     * 55.6 m/s × 3.6 ≈ 200 km/h.
     */
    const val SPEED_MAX_REALISTIC_MS = 55.6f     // 200 km/h max

    // Session end delay
    const val SESSION_STOP_DELAY_SECONDS = 120   // 2 minutes

    // Emergency unlock
    const val EMERGENCY_LONG_PRESS_MS = 3000L    // 3 seconds to trigger emergency unlock
    /**
     * 60000 ms = 60 s, twenty times EMERGENCY_LONG_PRESS_MS.
     */
    const val EMERGENCY_UNLOCK_MS = 60000L       // 60 seconds unlocked duration

    // Navigation app package names
    val NAV_APP_PACKAGES = setOf(
        "com.waze",
        "com.google.android.apps.maps",
        "com.here.app.maps",
        "com.sygic.aura",
        "il.co.waze"
    )

    // Storage keys
    const val PREFS_SESSIONS = "drive_sessions"
    const val PREFS_SERVICE_ENABLED = "service_enabled"
    const val PREFS_OVERLAY_LEVEL = "overlay_level"
    const val PREFS_CAR_BT_ADDRESS = "car_bt_address"
    const val PREFS_CAR_BT_NAME = "car_bt_name"
    const val PREFS_REPORT_KEY = "report_key"
    /**
     * Upper bound on the number of saved sessions.
     */
    const val MAX_STORED_SESSIONS = 100
}
