package com.fenvatia.drivesafe.overlay

import android.app.usage.UsageStatsManager
import android.content.Context
import android.util.Log
import com.fenvatia.drivesafe.util.Constants

/**
 * Detects when a navigation app (Waze, Google Maps, HERE, Sygic) is in the foreground.
 * Uses UsageStatsManager — requires PACKAGE_USAGE_STATS permission.
 * If permission not granted, returns false (assumes user is not using nav app).
 */
class NavAppDetector(private val context: Context) {

    /**
     * Any failure to get the service leaves this null, and every later check returns false.
     */
    private val usageStatsManager: UsageStatsManager? = try {
        context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
    } catch (e: Exception) {
        Log.w("NavAppDetector", "UsageStats not available: ${e.message}")
        null
    }

    /**
     * Returns true if a navigation app was in the foreground in the last 5 seconds.
     */
    fun isNavigationAppActive(): Boolean {
        val manager = usageStatsManager ?: return false
        return try {
            val now = System.currentTimeMillis()
            // Daily buckets can span far more than the 5 s window, so the lastTimeUsed check below
            // is still needed.
            val stats = manager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                now - 5000,
                now
            )
            if (stats.isNullOrEmpty()) return false
            // Only the single most recently used package counts, and only if its use is within the
            // last 5000 ms.
            val recentApp = stats.maxByOrNull { it.lastTimeUsed }
                ?.takeIf { it.lastTimeUsed >= now - 5000 }?.packageName ?: return false
            val isNav = recentApp in Constants.NAV_APP_PACKAGES
            if (isNav) Log.d("NavAppDetector", "Navigation app active: $recentApp")
            isNav
        } catch (e: SecurityException) {
            // Permission not granted — assume not using nav app
            Log.d("NavAppDetector", "UsageStats permission not granted")
            // A missing usage-access grant gives the same false as "no nav app".
            false
        } catch (e: Exception) {
            Log.w("NavAppDetector", "Error checking nav app: ${e.message}")
            false
        }
    }
}
