package com.fenvatia.drivesafe

import android.Manifest
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.BatteryManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.fenvatia.drivesafe.data.DriveRepository
import com.fenvatia.drivesafe.data.DrivingEvent.EventType
import com.fenvatia.drivesafe.detection.AutoAnchorTracker
import com.fenvatia.drivesafe.detection.DriverStatus
import com.fenvatia.drivesafe.service.BootReceiver
import com.fenvatia.drivesafe.service.DriveDetectionService
import com.fenvatia.drivesafe.service.MonitoringState
import com.fenvatia.drivesafe.util.Constants
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * These tests drive DriveDetectionService end to end with a fixed clock, fake GPS fixes and system
 * broadcasts.
 */
@RunWith(RobolectricTestRunner::class)
class DrivingTest {

    private val services = mutableListOf<ServiceController<DriveDetectionService>>()
    /**
     * This is read on every access because the service keeps replacing the shared value.
     */
    private val state get() = DriveDetectionService.monitoringState.value
    private val car: BluetoothDevice by lazy {
        // The device name "Mazda" matches the car taught by learnCar("Mazda", 3) in the
        // learned-car test.
        app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
            .also { shadowOf(it).setName("Mazda") }
    }

    @Before
    fun setUp() {
        startClockAtNoon()
        // The service keeps its state in its companion across tests, so each test resets it to
        // idle listening.
        with(DriveDetectionService) {
            monitoringState.value = MonitoringState.LISTENING
            isRunning.value = false
            isSimulating.value = false
            driverStatus.value = DriverStatus.UNKNOWN
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun tearDown() {
        // Only the controller whose service is still the live instance is destroyed; services
        // already stopped are skipped.
        services.filter { DriveDetectionService.instance == it.get() }.forEach { it.destroy() }
        closeDashboards()
        idle()
    }

    private fun startService(intent: Intent? = null): DriveDetectionService {
        // This start uses id 1; later onStartCommand calls in the tests continue with 2 and 3.
        val controller = Robolectric.buildService(DriveDetectionService::class.java, intent).create().startCommand(0, 1)
        services.add(controller)
        idle()
        return controller.get()
    }

    /** Hands the service's own location callback one fix every 2 s, as the fused provider would. */
    private fun drive(service: DriveDetectionService, kmh: Float, seconds: Int, everyMs: Long = 2000) {
        // The private field "locationCallback" is read by reflection, so renaming it breaks these
        // tests.
        val callback = ReflectionHelpers.getField<LocationCallback>(service, "locationCallback")
        // The number of fixes is seconds * 1000 / everyMs: 60 s every 1500 ms gives 40 fixes.
        repeat((seconds * 1000 / everyMs).toInt()) {
            // Location speed is in m/s, so 54 km/h becomes 15 m/s.
            val fix = Location("fused").apply { speed = kmh / 3.6f; accuracy = 5f }
            callback.onLocationResult(LocationResult.create(listOf(fix)))
            // After each fix the main looper advances the test clock by one interval.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(everyMs))
        }
    }

    private fun broadcast(action: String, device: BluetoothDevice? = null) {
        app.sendBroadcast(Intent(action).apply { device?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it) } })
        idle()
    }

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1001).extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()

    @Test
    fun simulatedDriveRunsASessionAndSavesIt() {
        val main = openDashboard().get()
        val simulate = main.findViewById<ImageView>(R.id.btnSimulate)

        simulate.performClick()
        idle(1)
        // Drains every service start the click queued. The last one must be the simulation toggle.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(DriveDetectionService.ACTION_TOGGLE_SIMULATION, started.last().action)
        // The first queued intent creates the service; the rest are delivered to it in order.
        val service = startService(started.first())
        started.drop(1).forEach { service.onStartCommand(it, 0, 2) }
        drive(service, 0f, 30)
        assertEquals(MonitoringState.MONITORING, state)
        // While simulating, the notification shows 35 km/h even though the fixes report 0.
        assertEquals("🧪 דמה נהיגה · 35 קמ\"ש", notificationText())
        assertEquals(R.drawable.ic_stop, shadowOf(simulate.drawable).createdFromResId)
        // This single screen-on is the one touch expected below, with phone-free time 5 s under
        // driving time.
        broadcast(Intent.ACTION_SCREEN_ON)
        drive(service, 0f, 30)
        // Exporting mid-session must already include the active session in the PDF.
        exportToday(main, R.id.btnExport)
        val live = app.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.endsWith(".pdf") }.readText()
        assertTrue(live.contains("● נסיעה פעילה"))

        simulate.performClick()
        // The second toggle ends the simulation, but the service keeps running instead of stopping
        // itself.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 3)
        idle()
        assertNull(shadowOf(app).nextStoppedService)
        assertTrue(DriveDetectionService.isRunning.value == true)

        val saved = DriveRepository(app).getSessionsToday().single()
        assertEquals(1, saved.touchEvents)
        assertEquals(saved.drivingSeconds - 5, saved.phoneFreeSeconds)
        assertEquals(35f, saved.maxSpeedKmh)
        val events = DriveRepository(app).getSessionEvents(saved.sessionId).map { it.type }
        assertEquals(listOf(EventType.SESSION_START, EventType.SCREEN_ON, EventType.SESSION_END), events)
        assertEquals(MonitoringState.LISTENING, state)
        assertEquals(R.drawable.ic_simulate, shadowOf(simulate.drawable).createdFromResId)
        val summary = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()
        assertEquals("${saved.pfdi.toInt()}%", summary.findViewById<TextView>(R.id.tvSessionPfdi).text.toString())
    }

    @Test
    fun carBluetoothDriveIsMonitoredAndSavedAfterTwoMinutesStopped() {
        val service = startService()
        assertEquals("האזנה...", notificationText())
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, car)
        assertEquals(MonitoringState.LEARNING, state)

        // Fixes arrive every 1.5 s for 60 s, which is 40 fixes.
        drive(service, 54f, 60, everyMs = 1500)
        assertEquals(MonitoringState.MONITORING, state)
        assertEquals("בנסיעה · 54 קמ\"ש", notificationText())
        // Screen-on and unlock each count as a touch, giving 2 touches and phone-free time 10 s
        // under driving time.
        broadcast(Intent.ACTION_SCREEN_ON)
        broadcast(Intent.ACTION_USER_PRESENT)
        // 110 s stopped is still under two minutes, so nothing is saved yet.
        drive(service, 0f, 110)
        assertEquals("⛸️ עצירה · ממתין...", notificationText())
        assertTrue(DriveRepository(app).getSessionsToday().isEmpty())
        // 20 s more makes 130 s stopped, which is past two minutes, so the session is saved.
        drive(service, 0f, 20)

        val saved = DriveRepository(app).getSessionsToday().single()
        assertEquals(2, saved.touchEvents)
        assertEquals(59, saved.drivingSeconds)  // fixes every 1.5 s, moving from the third (3 s) to 62 s
        assertEquals(saved.drivingSeconds - 10, saved.phoneFreeSeconds)
        assertEquals(54f, saved.maxSpeedKmh, 0.1f)
        // The car is not learned yet, so its Bluetooth link does not set anchorBtCar; only GPS
        // counts.
        assertTrue(saved.anchorGps && !saved.anchorBtCar && !saved.anchorCharging)
        assertEquals(1, AutoAnchorTracker(app).getBestAnchor()?.totalScore)
        // The car is still connected after the save, so the service goes back to LEARNING rather
        // than LISTENING.
        assertEquals(MonitoringState.LEARNING, state)
    }

    @Test
    fun learnedCarMakesTheDriverLikelyAndChargingConfirmsIt() {
        learnCar("Mazda", 3)
        val service = startService()
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, car)
        drive(service, 54f, 20)
        assertEquals(DriverStatus.DRIVER_LIKELY, DriveDetectionService.driverStatus.value)

        // Charging status is put in a sticky battery broadcast before the power-connected event is
        // sent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        broadcast(Intent.ACTION_POWER_CONNECTED)
        drive(service, 54f, 4)
        assertEquals(DriverStatus.DRIVER_CONFIRMED, DriveDetectionService.driverStatus.value)

        // 130 s stopped passes the two-minute stop, so the session is saved.
        drive(service, 0f, 130)
        val saved = DriveRepository(app).getSessionsToday().single()
        assertTrue(saved.anchorBtCar && saved.anchorCharging)
    }

    @Test
    fun chargingWithVehicleVibrationStartsLearningThatTimesOutWithoutSpeed() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val service = startService()
        val toggle = Intent(app, DriveDetectionService::class.java).setAction(DriveDetectionService.ACTION_TOGGLE_SIMULATION)
        // A brief simulated run saves one session before the vibration part starts.
        service.onStartCommand(toggle, 0, 2)
        idle()
        drive(service, 0f, 2)
        service.onStartCommand(toggle, 0, 3)
        idle()
        assertEquals(1, DriveRepository(app).getSessionsToday().size)
        assertEquals(MonitoringState.LISTENING, state)

        // about 17 crossings a second: sign changes every second sample, one sample every 30 ms
        repeat(1700) { i ->
            val z = SensorManager.GRAVITY_EARTH + if (i % 4 < 2) 1f else -1f
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z)).build())
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            // 1700 samples at 30 ms cover 51 s. By sample 220, about 6.6 s in, vibration must
            // already be detected.
            if (i == 220) assertTrue(DriveDetectionService.isVehicleVibrating.value == true)
        }
        assertTrue(DriveDetectionService.isVehicleVibrating.value == true)
        // Vibration alone never leaves LISTENING; it takes charging as well.
        assertEquals(MonitoringState.LISTENING, state)

        // Plugged value 1 is BATTERY_PLUGGED_AC. No charging status extra is set here.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1))
        broadcast(Intent.ACTION_POWER_CONNECTED)
        assertEquals(MonitoringState.LEARNING, state)

        // 64 s of fixes with no speed ends learning and returns to LISTENING.
        drive(service, 0f, 64)
        assertEquals(MonitoringState.LISTENING, state)
    }

    @Test
    fun losingTheOnlyAnchorWhileLearningGoesBackToListening() {
        startService()
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, car)
        assertEquals(MonitoringState.LEARNING, state)
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, car)
        assertEquals(MonitoringState.LISTENING, state)
    }

    @Test
    fun appSwitchesWhileDrivingAreSavedAsEventsAndCounted() {
        val service = startService()
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, car)
        drive(service, 54f, 20)
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        @Suppress("DEPRECATION")
        val foreground = UsageEvents.Event.MOVE_TO_FOREGROUND
        // WhatsApp comes to the foreground, and 10 s later this app does. The switch is saved with
        // 10 000 ms.
        usage.addEvent("com.whatsapp", ShadowSystem.currentTimeMillis(), foreground)
        drive(service, 54f, 10)
        usage.addEvent(app.packageName, ShadowSystem.currentTimeMillis(), foreground)
        broadcast(Intent.ACTION_SCREEN_ON)
        drive(service, 54f, 4)
        drive(service, 0f, 130)

        val saved = DriveRepository(app).getSessionsToday().single()
        assertEquals(2, saved.touchEvents)
        val events = DriveRepository(app).getSessionEvents(saved.sessionId)
        val switched = events.single { it.type == EventType.APP_FOREGROUND }
        assertEquals("com.whatsapp", switched.appPackage)
        assertEquals(10_000L, switched.durationMs)
        // Each saved SCREEN_ON event counts as one touch.
        assertEquals(saved.touchEvents, events.count { it.type == EventType.SCREEN_ON })
    }

    @Test
    fun bootStartsTheServiceOnlyWithLocationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without location permission, a boot broadcast starts nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // MY_PACKAGE_REPLACED starts nothing even with permission, but the QUICKBOOT_POWERON
        // action below does.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedService)
        broadcast("android.intent.action.QUICKBOOT_POWERON")
        assertEquals(DriveDetectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun openingTheDashboardStartsTheServiceOnceWithCriticalPermissions() {
        // Notifications count as critical: while they are denied, opening the dashboard starts
        // nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openDashboard()
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openDashboard()
        // Once the started service has run, PREFS_SERVICE_ENABLED is true.
        startService(shadowOf(app).nextStartedService)
        assertTrue(app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(Constants.PREFS_SERVICE_ENABLED, false))
        // A third open, with the service already running, starts nothing more.
        openDashboard()
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(DriveDetectionService.isSimulating.value == true)
    }
}
