package com.fenvatia.drivesafe

import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.FileProvider
import com.fenvatia.drivesafe.data.DriveSession
import com.fenvatia.drivesafe.detection.AutoAnchorTracker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar

val app: Application get() = RuntimeEnvironment.getApplication()

/** Sets the app's clock to noon of the real day, so "today" in the app is today. */
fun startClockAtNoon(): Long {
    // Noon of the local day leaves twelve hours either side, so looper time the tests advance
    // stays within the same calendar day.
    val noon = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    SystemClock.setCurrentTimeMillis(noon)
    return noon
}

/**
 * Top-level, so it outlives a test unless closeDashboards empties it.
 */
private val dashboards = mutableListOf<ActivityController<MainActivity>>()

/** Opens MainActivity; [closeDashboards] destroys it, so its observers of the service's LiveData end with the test. */
fun openDashboard(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { dashboards += it }

fun closeDashboards() {
    dashboards.forEach { it.destroy() }
    // Cleared after destroying, so a later call never destroys the same controller twice.
    dashboards.clear()
}

/**
 * With 0 it runs only tasks already due; otherwise it advances main-looper time, e.g. 61 seconds.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * 1000L keeps the product a Long, e.g. 3600 seconds gives start + 3,600,000 ms.
 */
fun session(start: Long, drivingSeconds: Int, phoneFreeSeconds: Int, touches: Int = 0) = DriveSession(
    startTime = start, endTime = start + drivingSeconds * 1000L, drivingSeconds = drivingSeconds,
    phoneFreeSeconds = phoneFreeSeconds, touchEvents = touches, anchorGps = true
)

/** Records [rides] qualifying rides with the given car Bluetooth device. */
fun learnCar(name: String, rides: Int) {
    val tracker = AutoAnchorTracker(app)
    repeat(rides) {
        tracker.resetForNewSession()
        tracker.onBtConnected("00:11:22:33:44:55", name)
        tracker.onSpeedDetected()
        // Each ride spans 61 seconds of looper time between speed and session end.
        idle(61)
        tracker.recordSessionEnd()
    }
}

/** Clicks [button], then picks today in the date picker. FileProvider's cached roots of an earlier test's files are dropped first. */
fun exportToday(main: MainActivity, button: Int) {
    // Fails if FileProvider's private field is not named sCache.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    main.findViewById<View>(button).performClick()
    (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs tasks posted to the main looper by the picker's confirm click before the caller checks
    // the result.
    idle()
}
