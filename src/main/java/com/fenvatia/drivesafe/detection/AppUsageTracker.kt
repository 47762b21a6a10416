package com.fenvatia.drivesafe.detection

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.fenvatia.drivesafe.data.DrivingEvent
import com.fenvatia.drivesafe.util.DebugLogger
import com.fenvatia.drivesafe.util.PermissionHelper

/**
 * Records which apps come to the foreground while tracking (during a session).
 * Polls UsageStatsManager every 2 seconds on the main looper; each switch to another app
 * becomes an APP_FOREGROUND event whose duration closes when the next app comes up
 * or tracking stops. Without usage access it records nothing.
 */
class AppUsageTracker(private val context: Context) {

    interface AppSwitchListener {
        fun onAppSwitched(appName: String, packageName: String)
    }

    companion object {
        private const val POLL_INTERVAL_MS = 2000L
    }

    private val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
    private val handler = Handler(Looper.getMainLooper())
    private var listener: AppSwitchListener? = null
    private val recorded = mutableListOf<DrivingEvent>()
    private var isTracking = false
    private var lastQueryTime = 0L
    private var foregroundPackage: String? = null
    private var openEventIndex = -1

    val events: List<DrivingEvent> get() = recorded.toList()

    fun setAppSwitchListener(l: AppSwitchListener) { listener = l }

    private val poller = object : Runnable {
        override fun run() {
            poll()
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    fun startTracking() {
        if (isTracking) return
        isTracking = true
        lastQueryTime = System.currentTimeMillis()
        foregroundPackage = null
        handler.postDelayed(poller, POLL_INTERVAL_MS)
        DebugLogger.touch("AppUsageTracker: started")
    }

    fun stopTracking() {
        if (!isTracking) return
        isTracking = false
        handler.removeCallbacks(poller)
        closeOpenEvent(System.currentTimeMillis())
        DebugLogger.touch("AppUsageTracker: stopped — ${recorded.size} events")
    }

    fun onScreenOn() {
        if (isTracking) recorded.add(DrivingEvent(type = DrivingEvent.EventType.SCREEN_ON))
    }

    fun clearEvents() {
        recorded.clear()
        openEventIndex = -1
    }

    private fun poll() {
        val manager = usageStatsManager ?: return
        if (!PermissionHelper.hasUsageStatsPermission(context)) return
        val now = System.currentTimeMillis()
        val usage = manager.queryEvents(lastQueryTime, now)
        lastQueryTime = now
        val event = UsageEvents.Event()
        while (usage.hasNextEvent()) {
            usage.getNextEvent(event)
            @Suppress("DEPRECATION")
            if (event.eventType != UsageEvents.Event.MOVE_TO_FOREGROUND || event.packageName == foregroundPackage) continue
            closeOpenEvent(event.timeStamp)
            val pkg = event.packageName
            foregroundPackage = pkg
            if (pkg == context.packageName) continue
            val name = appName(pkg)
            openEventIndex = recorded.size
            recorded.add(DrivingEvent(event.timeStamp, DrivingEvent.EventType.APP_FOREGROUND, pkg, name))
            DebugLogger.touch("AppUsageTracker: foreground → $name ($pkg)")
            listener?.onAppSwitched(name, pkg)
        }
    }

    private fun closeOpenEvent(until: Long) {
        if (openEventIndex < 0) return
        val open = recorded[openEventIndex]
        recorded[openEventIndex] = open.copy(durationMs = until - open.timestamp)
        openEventIndex = -1
    }

    private fun appName(pkg: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        pkg
    }
}
