/*
 * Registers the app's two notification channels each time the process starts, before any activity
 * or service runs. One is a low-importance channel for the ongoing monitoring notification and the
 * other a high-importance channel for safety alerts. Both IDs come from Constants, so code that
 * posts notifications must use those same IDs to land in these channels.
 */
package com.fenvatia.drivesafe

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.fenvatia.drivesafe.util.Constants

// ─────────────────────────────────────────────────────────────────────────────
// Application — יוצר ערוצי התראות בהפעלה ראשונית
// ─────────────────────────────────────────────────────────────────────────────
class FenvaTiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs in Application.onCreate so the channels exist before anything posts to them.
        // Re-creating an existing channel ID on a later launch does not add a duplicate.
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)

        // ערוץ שירות foreground (ניטור ברקע)
        val serviceChannel = NotificationChannel(
            Constants.CHANNEL_SERVICE,
            "ניטור נהיגה",
            NotificationManager.IMPORTANCE_LOW  // IMPORTANCE_LOW — לא מפריע
        ).apply {
            description = "התראה קבועה בזמן ניטור נהיגה"
            setShowBadge(false)
        }

        // ערוץ התראות בטיחות — IMPORTANCE_HIGH
        val alertChannel = NotificationChannel(
            Constants.CHANNEL_ALERTS,
            "התראות בטיחות",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "התראות על שימוש בטלפון בזמן נהיגה"
        }

        manager.createNotificationChannel(serviceChannel)
        manager.createNotificationChannel(alertChannel)
    }
}
