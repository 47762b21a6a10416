package com.fenvatia.drivesafe.util

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks and requests what the app needs: runtime permissions by request,
 * special access (overlay, battery, usage) through its Settings screen for this package.
 */
object PermissionHelper {

    private const val REQUEST_CODE = 100

    fun hasLocationPermission(context: Context) = isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasNotificationPermission(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            isGranted(context, Manifest.permission.POST_NOTIFICATIONS)

    fun hasOverlayPermission(context: Context) = Settings.canDrawOverlays(context)

    fun hasBluetoothPermission(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)

    fun isBatteryOptimizationIgnored(context: Context) =
        context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)

    fun hasUsageStatsPermission(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        @Suppress("DEPRECATION")
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** (Hebrew name, what is missing) for each missing one, in the order they are requested. */
    fun getMissingPermissions(context: Context): List<Pair<String, String>> = listOfNotNull(
        ("מיקום" to Manifest.permission.ACCESS_FINE_LOCATION).takeUnless { hasLocationPermission(context) },
        ("התראות" to Manifest.permission.POST_NOTIFICATIONS).takeUnless { hasNotificationPermission(context) },
        ("תצוגה מעל אפליקציות" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION).takeUnless { hasOverlayPermission(context) },
        ("בלוטות'" to Manifest.permission.BLUETOOTH_CONNECT).takeUnless { hasBluetoothPermission(context) },
        ("אופטימיזציית סוללה" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).takeUnless { isBatteryOptimizationIgnored(context) },
        ("נתוני שימוש" to Settings.ACTION_USAGE_ACCESS_SETTINGS).takeUnless { hasUsageStatsPermission(context) }
    )

    /** What the service needs to run and show itself. */
    fun allCriticalPermissionsGranted(context: Context) =
        hasLocationPermission(context) && hasNotificationPermission(context)

    fun requestLocationPermission(activity: Activity) = ActivityCompat.requestPermissions(activity,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE)

    fun requestNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }

    fun requestOverlayPermission(activity: Activity) = openSettings(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

    fun requestBluetoothPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_CODE)
        }
    }

    fun requestIgnoreBatteryOptimization(activity: Activity) =
        openSettings(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

    fun requestUsageStatsPermission(activity: Activity) = openSettings(activity, Settings.ACTION_USAGE_ACCESS_SETTINGS)

    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun openSettings(activity: Activity, action: String) {
        DebugLogger.perm("Opening settings: $action")
        activity.startActivity(Intent(action, Uri.parse("package:${activity.packageName}")))
    }
}
