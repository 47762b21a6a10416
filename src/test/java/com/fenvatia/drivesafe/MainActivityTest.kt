package com.fenvatia.drivesafe

import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() = closeDashboards()

    @Test
    fun startsOnEmptyStoreWithFullScoreAndMissingPermissions() {
        val activity = openDashboard().get()

        // With no stored sessions the score shows 100 and "excellent", and location is listed as
        // missing.
        assertEquals("100", activity.findViewById<TextView>(R.id.tvPfdiScore).text.toString())
        assertEquals("מצוין", activity.findViewById<TextView>(R.id.tvPfdiLabel).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.permissionBar).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.tvMissingPermissions).text.contains("מיקום"))
        val manager = activity.getSystemService(NotificationManager::class.java)
        // Both notification channels exist as soon as the dashboard opens.
        assertNotNull(manager.getNotificationChannel("cosmic_bell_service"))
        assertNotNull(manager.getNotificationChannel("cosmic_bell_alerts"))
    }
}
