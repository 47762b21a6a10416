/*
 * Starts DriveDetectionService as a foreground service after the device boots, but only when
 * location permission is granted. Any other broadcast action is ignored, and a failed start is
 * logged rather than thrown.
 */
package com.fenvatia.drivesafe.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.fenvatia.drivesafe.util.PermissionHelper

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Accepts both the standard boot action and the quick-boot power-on action; a null intent
        // or any other action returns here.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED && intent?.action != "android.intent.action.QUICKBOOT_POWERON") return
        Log.d("BootReceiver", "Boot completed — always restarting service (fleet mode)")

        if (!PermissionHelper.hasLocationPermission(context)) {
            Log.w("BootReceiver", "No location permission — cannot restart")
            return
        }

        val serviceIntent = Intent(context, DriveDetectionService::class.java)
        try {
            ContextCompat.startForegroundService(context, serviceIntent)
            Log.d("BootReceiver", "Service restarted after boot (LISTENING mode)")
        } catch (e: Exception) {
            Log.e("BootReceiver", "Failed to restart service: ${e.message}")
        }
    }
}
