package com.fenvatia.drivesafe

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import com.fenvatia.drivesafe.data.DriveRepository
import com.fenvatia.drivesafe.data.DriveSession
import com.fenvatia.drivesafe.data.DrivingEvent
import com.fenvatia.drivesafe.data.anchorLabel
import com.fenvatia.drivesafe.detection.AppUsageTracker
import com.fenvatia.drivesafe.detection.AutoAnchorTracker
import com.fenvatia.drivesafe.detection.AutoAnchorTracker.AnchorStatus
import com.fenvatia.drivesafe.detection.DriverIdentifier
import com.fenvatia.drivesafe.detection.DriverStatus
import com.fenvatia.drivesafe.util.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private var noon = 0L

    @Before
    fun setUp() {
        noon = startClockAtNoon()
    }

    @Test
    fun sessionScoresFollowTheirScales() {
        // A default session scores 100.
        assertEquals(100f, DriveSession(startTime = noon).pfdi)
        // Pairs are phone-free seconds out of 100 driving seconds. Bands: 95+ excellent, 85–94
        // very good, 70 good, 50 needs improvement, under 50 dangerous.
        val labels = listOf(95 to "מצוין", 94 to "טוב מאוד", 85 to "טוב מאוד", 70 to "טוב", 50 to "צריך שיפור", 49 to "מסוכן")
        for ((free, label) in labels) assertEquals(label, session(noon, 100, free).pfdiLabel)

        val all = DriveSession(startTime = noon, anchorGps = true, anchorBtCar = true, anchorCharging = true, anchorVibration = true)
        // With all four anchors, confidence is 100 and the labels come in the fixed order GPS, BT,
        // charging, vibration.
        assertEquals(100, all.drivingConfidence)
        assertEquals(listOf("GPS", "BT", "טעינה", "רעידות"), all.activeAnchors.map { anchorLabel(it) })
        // GPS with BT gives 75 "high", the helper session gives 50 "medium", and BT alone gives
        // "low".
        assertEquals(75 to "גבוה", all.copy(anchorCharging = false, anchorVibration = false).let { it.drivingConfidence to it.confidenceLabel })
        assertEquals(50 to "בינוני", session(noon, 1, 1).let { it.drivingConfidence to it.confidenceLabel })
        assertEquals("נמוך", DriveSession(startTime = noon, anchorBtCar = true).confidenceLabel)
        // A default session is not valid even though its score is 100.
        assertFalse(DriveSession(startTime = noon).isValid)
    }

    @Test
    fun repositoryKeepsTheNewestSessionsOfEachDay() {
        val repository = DriveRepository(app)
        // The clock starts at noon, so this is today's midnight, and midnight - 1 is the last
        // millisecond of yesterday.
        val midnight = noon - 12 * 3_600_000
        val oldest = session(midnight - 1, 60, 60)
        repository.saveSession(oldest)
        repository.saveSessionEvents(oldest.sessionId, listOf(DrivingEvent(noon, DrivingEvent.EventType.SESSION_START)))
        repository.saveSession(session(midnight, 60, 30))
        // Sessions are grouped by start day, so the one starting 1 ms before midnight belongs to
        // yesterday.
        assertEquals(listOf(midnight), repository.getSessionsToday().map { it.startTime })
        assertEquals(listOf(oldest), repository.getSessionsForDate(midnight - 1))
        assertEquals(listOf(DrivingEvent(noon, DrivingEvent.EventType.SESSION_START)), repository.getSessionEvents(oldest.sessionId))

        // These saves make MAX_STORED_SESSIONS + 1 sessions in all, so the oldest session and its
        // events are dropped.
        repeat(Constants.MAX_STORED_SESSIONS - 1) { repository.saveSession(session(noon + it * 1000L, 60, 60)) }
        assertEquals(Constants.MAX_STORED_SESSIONS, repository.getSessionsToday().size)
        assertTrue(repository.getSessionsForDate(midnight - 1).isEmpty())
        assertTrue(repository.getSessionEvents(oldest.sessionId).isEmpty())
    }

    @Test
    fun anchorPointsNeedAMinuteConnectedWithSpeedAndChargingToConfirm() {
        val tracker = AutoAnchorTracker(app)
        // AA first rides 59 s with speed, then 61 s without speed. Neither ride earns a point, so
        // the status stays WAITING.
        tracker.onBtConnected("AA", "Bolt1")
        tracker.onSpeedDetected()
        idle(59)
        tracker.recordSessionEnd()
        tracker.resetForNewSession()
        tracker.onBtConnected("AA", "Bolt1")
        idle(61)
        tracker.recordSessionEnd()
        assertEquals(AnchorStatus.WAITING, tracker.getStatus())

        // BB rides twice for over a minute with speed and charging, which identifies the car.
        repeat(2) {
            tracker.resetForNewSession()
            tracker.onBtConnected("BB", "Bolt2")
            tracker.onSpeedDetected()
            tracker.onChargingDetected()
            idle(61)
            tracker.recordSessionEnd()
        }
        assertEquals(AnchorStatus.CAR_IDENTIFIED, tracker.getStatus())
        // An unseen address named Bolt3 counts as the car, but Headphones on the known address AA
        // does not.
        assertTrue(tracker.isCarAnchor("CC", "Bolt3"))
        assertFalse(tracker.isCarAnchor("AA", "Headphones"))
        // One more learned ride makes 3 rides and confirms the driver.
        learnCar("Bolt", 1)
        assertEquals(AnchorStatus.DRIVER_CONFIRMED, tracker.getStatus())
        assertEquals(3, tracker.getBestAnchor()?.rideCount)
    }

    @Test
    fun driverStatusFollowsBluetoothChargingAndLearnedCar() {
        val identifier = DriverIdentifier(app, AutoAnchorTracker(app))
        fun status(bt: Boolean, anchor: Boolean, charging: Boolean, driving: Boolean = true): DriverStatus? {
            identifier.update(bt, anchor, charging, driving)
            idle()
            return identifier.status.value
        }
        // When not driving the status is UNKNOWN, whatever the other signals say.
        assertEquals(DriverStatus.UNKNOWN, status(bt = true, anchor = true, charging = true, driving = false))
        assertEquals(DriverStatus.AMBIGUOUS, status(bt = true, anchor = false, charging = false))
        // BT with charging gives LIKELY; adding the anchor confirms.
        assertEquals(DriverStatus.DRIVER_LIKELY, status(bt = true, anchor = false, charging = true))
        assertEquals(DriverStatus.DRIVER_CONFIRMED, status(bt = true, anchor = true, charging = true))
        learnCar("Mazda", 3)
        // Once a car is learned, BT alone is enough for DRIVER_LIKELY.
        assertEquals(DriverStatus.DRIVER_LIKELY, status(bt = true, anchor = false, charging = false))
        assertEquals(DriverStatus.AMBIGUOUS, status(bt = false, anchor = false, charging = false))
        // The passenger override beats every other signal.
        identifier.setPassengerOverride(true)
        assertEquals(DriverStatus.PASSENGER, status(bt = true, anchor = true, charging = true))
    }

    @Test
    fun appUsageIsNotRecordedWithoutUsageAccess() {
        // Usage access is denied through app ops, so the foreground event below must not be
        // recorded.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val tracker = AppUsageTracker(app)
        tracker.startTracking()
        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
            .addEvent("com.whatsapp", ShadowSystem.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        idle(4)
        tracker.stopTracking()
        assertTrue(tracker.events.isEmpty())
    }
}
