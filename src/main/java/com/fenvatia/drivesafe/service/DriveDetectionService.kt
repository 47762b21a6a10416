/*
 * Runs as a foreground service that decides when the phone is in a moving car and records each
 * drive as a session. Bluetooth, charging and vibration callbacks feed checkAnchorsForLearning and
 * checkAnchorsForDropback, which move a LISTENING → LEARNING → MONITORING state machine kept in
 * monitoringState; GPS is requested on entry to LEARNING and removed again in
 * transitionToListening. Each location sample passes through the speed smoother into
 * handleDrivingState, which confirms speed, opens a session, adds up driving time and speed
 * statistics, and closes the session after a long enough stop. endCurrentSession writes the
 * finished session and its time-sorted events to the repository, and live values reach other
 * components through the shared LiveData in the companion object.
 */
package com.fenvatia.drivesafe.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import com.fenvatia.drivesafe.MainActivity
import com.fenvatia.drivesafe.R
import com.fenvatia.drivesafe.data.DriveRepository
import com.fenvatia.drivesafe.data.DriveSession
import com.fenvatia.drivesafe.data.DrivingEvent
import com.fenvatia.drivesafe.detection.AppUsageTracker
import com.fenvatia.drivesafe.detection.AutoAnchorTracker
import com.fenvatia.drivesafe.detection.BluetoothCarDetector
import com.fenvatia.drivesafe.detection.ChargingDetector
import com.fenvatia.drivesafe.detection.DriverIdentifier
import com.fenvatia.drivesafe.detection.DriverStatus
import com.fenvatia.drivesafe.detection.ScreenStateReceiver
import com.fenvatia.drivesafe.detection.SpeedSmoother
import com.fenvatia.drivesafe.detection.VehicleVibrationDetector
import com.fenvatia.drivesafe.overlay.NavAppDetector
import com.fenvatia.drivesafe.overlay.OverlayManager
import com.fenvatia.drivesafe.util.Constants
import com.fenvatia.drivesafe.util.DebugLogger
import com.fenvatia.drivesafe.util.PermissionHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * The service implements three listener interfaces itself, so screen touches, app switches and
 * Bluetooth connection changes arrive as its own methods; onCreate hands this instance to the
 * matching detectors.
 */
class DriveDetectionService : Service(),
    ScreenStateReceiver.ScreenEventListener,
    AppUsageTracker.AppSwitchListener,
    BluetoothCarDetector.BtConnectionListener {

    companion object {
        private const val TAG = "DriveDetection"

        /**
         * Intent action read in onStartCommand; each delivery flips simulated driving on or off.
         */
        const val ACTION_TOGGLE_SIMULATION = "com.fenvatia.drivesafe.TOGGLE_SIMULATION"
        /**
         * Reported as the speed on every GPS tick while simulation is on, in place of the real
         * location speed; it is above LEARNING_SPEED_THRESHOLD_KMH, so simulation leads to
         * MONITORING.
         */
        const val SIMULATED_SPEED_KMH = 35f

        /**
         * Process-wide LiveData read outside the service; callbacks use postValue, which may be
         * called from any thread, while some main-thread paths assign value for an immediate
         * update.
         */
        val speedKmh = MutableLiveData(0f)
        val isDriving = MutableLiveData(false)
        val isRunning = MutableLiveData(false)
        val currentPfdi = MutableLiveData(100f)
        val touchCount = MutableLiveData(0)
        val driverStatus = MutableLiveData(DriverStatus.UNKNOWN)
        val carBtConnected = MutableLiveData(false)
        val isPhoneCharging = MutableLiveData(false)
        val isVehicleVibrating = MutableLiveData(false)
        val isSimulating = MutableLiveData(false)
        val lastSession = MutableLiveData<DriveSession?>(null)
        val lastSessionEvents = MutableLiveData<List<DrivingEvent>>(emptyList())
        @Volatile var instance: DriveDetectionService? = null
            private set

        /** Current monitoring state */
        val monitoringState = MutableLiveData(MonitoringState.LISTENING)

        /** Minimum speed to transition LEARNING → MONITORING */
        const val LEARNING_SPEED_THRESHOLD_KMH = 15f

        /** Maximum time to stay in LEARNING without speed → back to LISTENING */
        const val LEARNING_TIMEOUT_MS = 60_000L  // 1 minute

    }

    // --- Components ---
    private lateinit var fusedClient: FusedLocationProviderClient
    /**
     * Created in onCreate and then used without null checks, so they must not be touched before
     * onCreate runs.
     */
    private lateinit var smoother: SpeedSmoother
    private lateinit var screenReceiver: ScreenStateReceiver
    private lateinit var repository: DriveRepository
    /**
     * Stays null when overlay permission is missing; every use goes through ?. so that case just
     * skips the overlay work.
     */
    private var overlayManager: OverlayManager? = null
    private var navDetector: NavAppDetector? = null
    /**
     * Created in onCreate and released in onDestroy; the nullable type makes each call site use ?.
     * with a fallback such as false.
     */
    private var anchorTracker: AutoAnchorTracker? = null
    private var btDetector: BluetoothCarDetector? = null
    private var chargingDetector: ChargingDetector? = null
    private var driverIdentifier: DriverIdentifier? = null
    private var appUsageTracker: AppUsageTracker? = null
    private var vibrationDetector: VehicleVibrationDetector? = null

    // --- State machine ---
    private var currentSession: DriveSession? = null
    /**
     * Epoch millis of the current session start, set by startNewSession.
     */
    private var sessionStartTime = 0L
    /**
     * Start of the current run of driving samples, or 0 when the last sample was not driving;
     * handleDrivingState keeps its sub-second remainder so no time is lost between samples.
     */
    private var lastDrivingTimestamp = 0L
    /**
     * Whole seconds driven in the current session, built from the gaps between consecutive driving
     * samples.
     */
    private var drivingSeconds = 0L
    /**
     * When the vehicle was first seen stopped during a session, 0 while moving; the stop timeout
     * is measured from it.
     */
    private var stoppedSinceTimestamp = 0L
    /**
     * Entry time of LEARNING for the LEARNING_TIMEOUT_MS check; 0 means no timeout is measured.
     */
    private var learningStartTime = 0L  // when we entered LEARNING

    // --- GPS ---
    private var gpsActive = false  // tracks if GPS is currently running

    // --- Session accumulators ---
    private var maxSpeed = 0f
    /**
     * Sum and count give the average speed at session end; only driving samples with speed above
     * zero are added.
     */
    private var speedSum = 0f
    private var speedSampleCount = 0
    /**
     * Holds SESSION_START and SESSION_END; APP_SWITCH events stay in appUsageTracker and are
     * merged in only when a snapshot or the saved timeline is built.
     */
    private val sessionEvents = mutableListOf<DrivingEvent>()

    // --- Session anchor flags ---
    private var sessionHasBtCar = false
    /**
     * Sticky per-session flags: once set they stay true until the session ends even if the anchor
     * goes away, and they are saved as the session's anchors.
     */
    private var sessionHasCharging = false
    private var sessionHasVibration = false

    // --- Simulation ---
    private var simulatedDriving = false

    /**
     * Returns a snapshot of the current active session (in-progress) + its live events.
     * Returns null if no session is active.
     */
    fun getCurrentSessionSnapshot(): Pair<DriveSession, List<DrivingEvent>>? {
        // Returns null when no session is open; the result is a copy with provisional totals and
        // does not change the stored session or the accumulators.
        val session = currentSession ?: return null
        val now = System.currentTimeMillis()
        val touches = screenReceiver.touchCount
        // Estimate drivingSeconds & freeSeconds from current state (not yet finalized)
        val currentDrivingSec = drivingSeconds.toInt()
        // Same formula as endCurrentSession: each touch counts as 5 distracted seconds, capped at
        // the driving time so free time never goes negative. Example: 7 touches over 300 s give 35
        // s distracted and 265 s free; 100 touches give 500 s, capped to 300, so 0 s free.
        val distractedSec = (touches * 5L).coerceAtMost(drivingSeconds)
        val freeSec = (drivingSeconds - distractedSec).toInt()
        // Guards the division before the first driving sample of the session.
        val avgSpd = if (speedSampleCount > 0) speedSum / speedSampleCount else 0f

        // anchorGps is always true because a session is opened only while GPS updates are
        // requested.
        val snapshot = session.copy(
            endTime = now,
            drivingSeconds = currentDrivingSec,
            phoneFreeSeconds = freeSec,
            touchEvents = touches,
            maxSpeedKmh = maxSpeed,
            avgSpeedKmh = avgSpd,
            anchorGps = true,
            anchorBtCar = sessionHasBtCar,
            anchorCharging = sessionHasCharging,
            anchorVibration = sessionHasVibration
        )

        // Combine sessionEvents + current APP_SWITCH from appUsageTracker
        val liveEvents = sessionEvents.toMutableList()
        // Works on a copy so sessionEvents keeps its own order; after sorting by timestamp
        // SESSION_START comes first.
        appUsageTracker?.events?.let { liveEvents.addAll(it) }
        liveEvents.sortBy { it.timestamp }

        return Pair(snapshot, liveEvents)
    }

    // --- GPS Callback: behavior depends on state ---
    private val locationCallback = object : LocationCallback() {
        // Runs on the main looper passed in startLocationUpdates, so it can assign LiveData value
        // directly and shares the state fields with the other main-thread callbacks without
        // locking.
        override fun onLocationResult(result: LocationResult) {
            // In simulation the location is ignored and the GPS ticks only act as a clock for the
            // state machine, which is why turning simulation on starts GPS when it is off.
            if (simulatedDriving) {
                speedKmh.postValue(SIMULATED_SPEED_KMH)
                isDriving.postValue(true)
                if (SIMULATED_SPEED_KMH > maxSpeed) maxSpeed = SIMULATED_SPEED_KMH
                speedSum += SIMULATED_SPEED_KMH
                speedSampleCount++
                handleDrivingState(true)
                updateNotification("🧪 דמה נהיגה · ${SIMULATED_SPEED_KMH.toInt()} קמ\"ש")
                return
            }

            // A result without lastLocation is dropped without changing any state.
            val location = result.lastLocation
            if (location == null) {
                DebugLogger.gpsWarn("Location result with no lastLocation")
                return
            }

            val rawSpeedMs = location.speed
            val smoothedMs = smoother.addSample(rawSpeedMs)
            // Location speed is in metres per second; multiplying by 3.6 gives km/h, e.g. 10 m/s
            // becomes 36 km/h.
            val smoothedKmh = smoothedMs * 3.6f
            // A sample counts as driving only when the smoother reports both driving speed and
            // enough samples.
            val driving = smoother.isDriving() && smoother.hasEnoughSamples()

            // Log GPS details
            DebugLogger.gps(
                "RAW=${"%.1f".format(rawSpeedMs)}m/s → SMOOTH=${"%.1f".format(smoothedMs)}m/s " +
                "(${"%.0f".format(smoothedKmh)}km/h) driving=$driving acc=${location.accuracy}m"
            )

            // Assigned rather than posted because handleDrivingState reads speedKmh.value in this
            // same call for the LEARNING threshold and the anchor-tracker speed check.
            speedKmh.value = smoothedKmh
            isDriving.postValue(driving)

            // Accumulate speed stats
            if (driving && smoothedKmh > 0) {
                if (smoothedKmh > maxSpeed) maxSpeed = smoothedKmh
                speedSum += smoothedKmh
                speedSampleCount++
            }

            handleDrivingState(driving)

            // Non-driving samples leave the notification text to handleDrivingState, which shows
            // the stop or listening text.
            if (driving) {
                updateNotification("בנסיעה · ${smoothedKmh.toInt()} קמ\"ש")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Published first so outside readers can reach the service while the rest of onCreate
        // builds its components.
        instance = this
        DebugLogger.service("═══ Service CREATE ═══")

        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        smoother = SpeedSmoother()
        // The listener is attached now, but the receiver is registered only near the end of
        // onCreate, after every detector exists.
        screenReceiver = ScreenStateReceiver().also { it.setListener(this) }
        repository = DriveRepository(this)
        navDetector = NavAppDetector(this)

        val hasOverlay = PermissionHelper.hasOverlayPermission(this)
        DebugLogger.perm("Overlay permission: $hasOverlay")
        // The passenger callback marks the user as passenger through driverIdentifier for the rest
        // of the session; endCurrentSession clears that override.
        if (hasOverlay) {
            overlayManager = OverlayManager(this).also { ov ->
                ov.setPassengerCallback {
                    driverIdentifier?.setPassengerOverride(true)
                    DebugLogger.state("User declared: PASSENGER")
                }
            }
        } else {
            DebugLogger.permWarn("No overlay permission — blocking overlay disabled")
        }

        // Initialize anchor detectors
        anchorTracker = AutoAnchorTracker(this)
        // The listener is attached before register(), so any callback that register() triggers
        // already reaches this service; the current connection state is then published once.
        btDetector = BluetoothCarDetector(this).apply {
            setListener(this@DriveDetectionService)   // Set listener BEFORE register()
            register()
        }
        carBtConnected.postValue(btDetector?.hasAnyConnection() ?: false)

        chargingDetector = ChargingDetector(this).apply {
            setListener(object : ChargingDetector.ChargingListener {
                override fun onChargingChanged(isCharging: Boolean, isUsb: Boolean, isWireless: Boolean) {
                    isPhoneCharging.postValue(isCharging)
                    if (isCharging) {
                        anchorTracker?.onChargingDetected()
                        // Only flagged while a session is open; a session that starts with the
                        // phone already charging picks this up in startNewSession instead.
                        if (currentSession != null) sessionHasCharging = true  // 0-lag flag
                    }
                    updateDriverStatus()
                    // Charging on can start LEARNING only together with vibration or Bluetooth;
                    // charging off can send LEARNING back to LISTENING when no anchor remains.
                    if (isCharging) checkAnchorsForLearning() else checkAnchorsForDropback()
                }
            })
            register()
        }
        // Takes anchorTracker, so it has to be created after it.
        driverIdentifier = DriverIdentifier(this, anchorTracker)

        appUsageTracker = AppUsageTracker(this).apply {
            setAppSwitchListener(this@DriveDetectionService)
        }
        vibrationDetector = VehicleVibrationDetector(this).apply {
            setListener(object : VehicleVibrationDetector.VibrationListener {
                override fun onVehicleVibrationDetected(isVehicle: Boolean, confidence: Float) {
                    isVehicleVibrating.postValue(isVehicle)
                    // Outside a session the vibration still counts toward learning below, but no
                    // session flag is set.
                    if (isVehicle && currentSession != null) {
                        sessionHasVibration = true  // 0-lag flag
                        DebugLogger.service("Vibration anchor activated for session (confidence=${"%.0f".format(confidence)}%)")
                    }
                    // Vibration ending may drop LEARNING back to LISTENING if charging and
                    // Bluetooth are also gone.
                    if (isVehicle) checkAnchorsForLearning() else checkAnchorsForDropback()
                }
            })
        }

        // Registered only after all detectors exist, since its callbacks use appUsageTracker and
        // the counters.
        screenReceiver.register(this)

        // Promotes the service to the foreground; updateNotification reuses the same ID, so later
        // texts replace this one.
        startForeground(Constants.SERVICE_NOTIFICATION_ID, buildNotification("האזנה..."))
        monitoringState.postValue(MonitoringState.LISTENING)

        // Vibration detection runs from service start
        vibrationDetector?.startDetection()

        // In LISTENING state: do NOT start GPS — wait for anchor/BT trigger
        isRunning.postValue(true)
        // GPS stays off here; only checkAnchorsForLearning or simulation start it.
        DebugLogger.service("Service ready — LISTENING mode (no GPS)")
    }

    /**
     * After a START_STICKY restart the intent can be null, in which case nothing is toggled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DebugLogger.service("onStartCommand (flags=$flags, startId=$startId, action=${intent?.action})")
        if (intent?.action == ACTION_TOGGLE_SIMULATION) {
            simulatedDriving = !simulatedDriving
            isSimulating.postValue(simulatedDriving)
            DebugLogger.service("🧪 SIMULATED DRIVING = $simulatedDriving (${SIMULATED_SPEED_KMH.toInt()} km/h)")
            if (simulatedDriving) {
                // Start GPS if not already running (so onLocationResult fires)
                if (!gpsActive) {
                    startLocationUpdates()
                    gpsActive = true
                }
                // Assigned rather than posted so the handleDrivingState call just below already
                // sees MONITORING and opens the session in this call.
                monitoringState.value = MonitoringState.MONITORING
                speedKmh.postValue(SIMULATED_SPEED_KMH)
                isDriving.postValue(true)
                handleDrivingState(true)
                updateNotification("🧪 דמה נהיגה · ${SIMULATED_SPEED_KMH.toInt()} קמ\"ש")
            } else {
                speedKmh.postValue(0f)
                isDriving.postValue(false)
                // Saves the running session first, so transitionToListening finds none and only
                // stops GPS and resets the state.
                endCurrentSession()
                // After ending session, go back to listening
                transitionToListening()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        DebugLogger.service("═══ Service DESTROY ═══")
        instance = null
        // The session is saved before GPS and the detectors are torn down, so its totals include
        // every collected sample.
        endCurrentSession()
        if (gpsActive) {
            // Removed only when started, keeping gpsActive matched to the real subscription.
            fusedClient.removeLocationUpdates(locationCallback)
            gpsActive = false
        }
        screenReceiver.unregister(this)
        btDetector?.unregister()
        chargingDetector?.unregister()
        appUsageTracker?.stopTracking()
        vibrationDetector?.stopDetection()
        overlayManager?.hide()
        // The companion LiveData outlives the service, so it is reset here to stop showing driving
        // values after shutdown.
        isRunning.postValue(false)
        isDriving.postValue(false)
        speedKmh.postValue(0f)
        carBtConnected.postValue(false)
        isPhoneCharging.postValue(false)
        isVehicleVibrating.postValue(false)
        isSimulating.postValue(false)
        monitoringState.postValue(MonitoringState.LISTENING)
        DebugLogger.service("Service cleanup complete")
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Only logs; the service keeps running after the task is swiped away.
        DebugLogger.serviceWarn("Task removed (swiped from recents) — service continues")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Started-only service; binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // --- Screen Event Listener ---

    override fun onScreenTouched(totalTouches: Int) {
        // Receives the receiver's running total and tells appUsageTracker the screen was on.
        touchCount.postValue(totalTouches)
        appUsageTracker?.onScreenOn()  // Track that screen was on while driving
        DebugLogger.touch("⚠ INTERACTION during driving — total: $totalTouches (screenOn=${screenReceiver.screenOnCount}, unlocks=${screenReceiver.unlockCount}, appSwitches=${screenReceiver.appSwitchCount})")
    }

    // --- App Switch Listener (receives events from AppUsageTracker) ---

    override fun onAppSwitched(appName: String, packageName: String) {
        // User actively switching apps while driving — counts as interaction
        screenReceiver.addAppSwitch(appName)
        DebugLogger.touch("📲 APP SWITCH → $appName — counted as interaction")
    }

    // --- BT Listener ---

    override fun onBtDeviceConnected(address: String, name: String?) {
        // A null name is passed as "Unknown" to the tracker but as an empty string to isCarAnchor.
        anchorTracker?.onBtConnected(address, name ?: "Unknown")
        // Activate 0-lag flag if we're in a session and it's a car device
        if (currentSession != null) {
            // Only a device the tracker treats as a car anchor sets the sticky flag, and only
            // while a session is open.
            if (anchorTracker?.isCarAnchor(address, name ?: "") == true) {
                sessionHasBtCar = true
            }
        }
        carBtConnected.postValue(btDetector?.hasAnyConnection() ?: false)
        updateDriverStatus()
        checkAnchorsForLearning()
    }

    override fun onBtDeviceDisconnected(address: String, name: String?) {
        anchorTracker?.onBtDisconnected(address)
        // Check whether any BT device is still connected
        val stillConnected = btDetector?.hasAnyConnection() ?: false
        carBtConnected.postValue(stillConnected)
        updateDriverStatus()
        checkAnchorsForDropback()
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent that
        // opens MainActivity; FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
        // later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once rather
        // than defer it.
        val builder = NotificationCompat.Builder(this, Constants.CHANNEL_SERVICE)
            .setContentTitle("נהגתי")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // During an active session — show anchor icons + touch count as subtext
        if (currentSession != null) {
            // GPS is always listed during a session; the other marks follow the sticky session
            // flags, not the live detector state.
            val anchors = mutableListOf("✓ GPS")
            if (sessionHasBtCar) anchors.add("✓ BT")
            if (sessionHasCharging) anchors.add("✓ טעינה")
            if (sessionHasVibration) anchors.add("✓ רעידות")
            val touches = screenReceiver.touchCount
            builder.setSubText("${anchors.joinToString(" ")} │ נגיעות: $touches")
            builder.setColor(0xFF4CAF50.toInt()) // green accent during session
        }

        return builder.build()
    }

    private fun updateNotification(text: String) {
        val notification = buildNotification(text)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same ID as startForeground, so the foreground notification is updated in place.
        nm.notify(Constants.SERVICE_NOTIFICATION_ID, notification)
    }

    private fun startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location permission the service stops itself instead of requesting
            // updates.
            DebugLogger.serviceError("No location permission — stopping service")
            stopSelf()
            return
        }

        // High-accuracy updates with the regular and fastest intervals taken from Constants.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, Constants.LOCATION_INTERVAL_MS)
            .setMinUpdateIntervalMillis(Constants.LOCATION_MIN_INTERVAL_MS)
            .build()

        // Delivery on the main looper keeps the callback on the same thread as the receivers and
        // lifecycle methods.
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        DebugLogger.gps("GPS updates started (interval=2000ms, priority=HIGH_ACCURACY)")
    }

    // --- State Machine Transitions ---

    /**
     * LISTENING → LEARNING: Anchor detected (charging, BT).
     * Starts GPS to track speed. Waits for sustained movement.
     */
    private fun transitionToLearning() {
        val currentState = monitoringState.value ?: MonitoringState.LISTENING
        // Only LISTENING may enter LEARNING, so repeated anchor events cause no second GPS request
        // or timer restart.
        if (currentState != MonitoringState.LISTENING) return  // already in LEARNING or MONITORING

        DebugLogger.service("▶ LISTENING → LEARNING (anchor detected)")
        // Posted, so monitoringState.value still reads LISTENING until the main thread applies the
        // update.
        monitoringState.postValue(MonitoringState.LEARNING)
        // Starts the LEARNING_TIMEOUT_MS window that handleDrivingState checks on each sample.
        learningStartTime = System.currentTimeMillis()

        // Start GPS now
        if (!gpsActive) {
            startLocationUpdates()
            gpsActive = true
        }

        updateNotification("🔍 לומד...")
    }

    /**
     * LEARNING → MONITORING: Speed confirmed movement.
     * Starts session tracking (screen events, etc.)
     */
    private fun transitionToMonitoring() {
        val currentState = monitoringState.value ?: MonitoringState.LISTENING
        // Only LEARNING may enter MONITORING; a call in any other state does nothing.
        if (currentState != MonitoringState.LEARNING) return

        DebugLogger.service("▶ LEARNING → MONITORING (speed confirmed)")
        // Assigned synchronously so the rest of this sample's handleDrivingState runs the
        // MONITORING branch.
        monitoringState.value = MonitoringState.MONITORING

        // Start the session now
        val now = System.currentTimeMillis()
        if (currentSession == null) {
            startNewSession(now)
        }
        updateNotification("🟢 ניטור פעיל")
    }

    /**
     * → LISTENING: All anchors lost or session ended.
     * Stop GPS to save battery. Wait for next anchor.
     */
    private fun transitionToListening() {
        val currentState = monitoringState.value ?: MonitoringState.LISTENING
        // Already LISTENING means nothing to tear down, which makes repeated calls harmless.
        if (currentState == MonitoringState.LISTENING) return

        DebugLogger.service("▶ ${currentState.name} → LISTENING (no more anchors)")
        monitoringState.postValue(MonitoringState.LISTENING)
        // Zero disables the LEARNING timeout check until LEARNING is entered again.
        learningStartTime = 0L

        // End session if active
        if (currentSession != null) {
            // Saves the session before GPS stops, so the last totals are kept.
            endCurrentSession()
        }

        // Stop GPS
        if (gpsActive) {
            fusedClient.removeLocationUpdates(locationCallback)
            gpsActive = false
            // Clearing the smoother keeps old samples from counting toward the next LEARNING
            // phase.
            smoother.reset()
        }

        speedKmh.postValue(0f)
        isDriving.postValue(false)
        updateNotification("האזנה...")
    }

    /**
     * Called when vibration/BT/charging anchor is detected.
     * Starts GPS and transitions to LEARNING.
     */
    private fun checkAnchorsForLearning() {
        // Runs after any anchor turns on; it acts only in LISTENING, so anchors arriving later in
        // LEARNING or MONITORING change nothing here.
        val currentState = monitoringState.value ?: MonitoringState.LISTENING

        // Only relevant while LISTENING
        if (currentState != MonitoringState.LISTENING) {
            return
        }

        // Check if any anchor is now active
        val hasBtAnchor = btDetector?.hasAnyConnection() ?: false
        val hasChargingAnchor = chargingDetector?.isCharging ?: false
        val hasVibrationAnchor = vibrationDetector?.isVehicle() ?: false

        // BT alone, or charging together with vibration, starts learning
        if (hasBtAnchor || (hasChargingAnchor && hasVibrationAnchor)) {
            transitionToLearning()
        }
    }

    /**
     * Called when an anchor disconnects.
     * If all anchors are gone and we're in LEARNING → back to LISTENING.
     * If in MONITORING → let session end on its own timer.
     */
    private fun checkAnchorsForDropback() {
        val currentState = monitoringState.value ?: MonitoringState.LISTENING
        // Nothing to drop from LISTENING; MONITORING is left untouched and ends through the stop
        // timeout in handleDrivingState.
        if (currentState == MonitoringState.LISTENING) return

        val hasBtAnchor = btDetector?.hasAnyConnection() ?: false
        val hasChargingAnchor = chargingDetector?.isCharging ?: false
        val hasVibrationAnchor = vibrationDetector?.isVehicle() ?: false

        if (currentState == MonitoringState.LEARNING) {
            // In LEARNING: if ALL anchors lost → back to LISTENING
            if (!hasBtAnchor && !hasChargingAnchor && !hasVibrationAnchor) {
                DebugLogger.service("All anchors lost in LEARNING → back to LISTENING")
                transitionToListening()
            }
        }
        // In MONITORING: session ends on its own via stopped timer (2 min)
    }

    // --- Session & State Machine ---

    private fun handleDrivingState(driving: Boolean) {
        // Called for every GPS sample and once when simulation is switched on; it reads and
        // changes the shared session fields, so it runs only on the main thread.
        val now = System.currentTimeMillis()
        val state = monitoringState.value ?: MonitoringState.LISTENING

        // --- LEARNING state: waiting for driving speed ---
        if (state == MonitoringState.LEARNING) {
            // speedKmh was set just before this call by the location callback, or posted by the
            // simulation path.
            val speed = speedKmh.value ?: 0f
            // Exactly 15 km/h already counts; the code then falls through to the MONITORING branch
            // with this same sample.
            if (speed >= LEARNING_SPEED_THRESHOLD_KMH) {
                // Speed confirmed! Move to MONITORING
                transitionToMonitoring()
            } else {
                // Check timeout
                val elapsed = if (learningStartTime > 0) now - learningStartTime else 0L
                // Checked only when a sample arrives. Example: LEARNING entered at time t and a
                // sample at t+61 s still below 15 km/h gives elapsed 61000 > 60000, so the state
                // returns to LISTENING.
                if (elapsed > LEARNING_TIMEOUT_MS) {
                    // Anchor activated but no movement after 1 min → false alarm
                    DebugLogger.service("LEARNING timeout — no driving speed detected")
                    transitionToListening()
                }
                return  // Stay in LEARNING, wait for more GPS samples
            }
        }

        // --- MONITORING state: session tracking ---
        if (monitoringState.value != MonitoringState.MONITORING) return

        // Calculate driving seconds FIRST (before any overlay logic)
        if (driving) {
            // Moving clears the stop timer, so a short stop followed by driving keeps the same
            // session.
            stoppedSinceTimestamp = 0L
            // Start session if needed
            if (currentSession == null) {
                // Covers reaching MONITORING without an open session; the normal path opens it in
                // transitionToMonitoring.
                startNewSession(now)
            }
            // Accumulate driving time
            if (lastDrivingTimestamp > 0) {
                // Only whole seconds are added and the remainder is carried. Example: last=1000,
                // now=3500: 2500 ms elapsed adds 2 s and last becomes 3000, so the next sample
                // counts from there.
                drivingSeconds += (now - lastDrivingTimestamp) / 1000
                // Carry the fraction of a second over to the next sample
                lastDrivingTimestamp = now - (now - lastDrivingTimestamp) % 1000
            } else lastDrivingTimestamp = now

            // Update driving notification
            showOverlay()

            // Update passenger/driver status + auto-anchor tracking
            updateDriverStatus()
            // Speeds over 10 km/h are reported to the anchor tracker, which can then learn
            // connected devices as car anchors.
            if ((speedKmh.value ?: 0f) > 10f) anchorTracker?.onSpeedDetected()

            // Notify screen receiver that we're driving
            screenReceiver.setDriving(true)

            // Periodic diagnostic dump every 10 seconds
            if (drivingSeconds % 10 == 0L) {
                // The dump is taken whenever the total is a multiple of ten, including 0 s.
                val speed = speedKmh.value ?: 0f
                val overlayShowing = overlayManager?.isShowing == true
                DebugLogger.dumpState(
                    isDriving = true, speedKmh = speed, sessionActive = true,
                    overlayShowing = overlayShowing, touchCount = screenReceiver.touchCount,
                    btCar = sessionHasBtCar, charging = sessionHasCharging,
                    vibration = sessionHasVibration
                )
            }
        } else {
            // Vehicle stopped
            lastDrivingTimestamp = 0L
            // With lastDrivingTimestamp at 0 the next driving sample restarts the count, so
            // stopped time is never added.
            screenReceiver.setDriving(false)

            if (currentSession != null) {
                // The timer starts only at the first stopped sample, so later stopped samples
                // measure from that point.
                if (stoppedSinceTimestamp == 0L) {
                    stoppedSinceTimestamp = now
                    DebugLogger.service("Vehicle stopped — waiting 120s before ending session")
                }

                // Session ends after 120 s without movement
                val stoppedSeconds = (now - stoppedSinceTimestamp) / 1000
                // Whole seconds are compared, so 119.9 s of stop counts as 119.
                if (stoppedSeconds >= Constants.SESSION_STOP_DELAY_SECONDS) {
                    DebugLogger.session("Stopped for ${stoppedSeconds}s ≥ 120s — ending session")
                    endCurrentSession()

                    // After session ends, check if anchor still exists to maybe return to LEARNING
                    val hasBtAnchor = btDetector?.hasAnyConnection() ?: false
                    // Only Bluetooth is checked here; charging or vibration alone end in
                    // LISTENING.
                    if (hasBtAnchor) {
                        // BT still connected → go to LEARNING (car still here)
                        monitoringState.postValue(MonitoringState.LEARNING)
                        learningStartTime = System.currentTimeMillis()
                        updateNotification("🔍 לומד...")
                        DebugLogger.service("Session ended, BT still connected → LEARNING")
                    } else {
                        transitionToListening()
                    }
                } else {
                    updateNotification("⛸️ עצירה · ממתין...")
                }
            }
        }
    }

    private fun showOverlay() {
        // Only refreshes the notification with speed, the first connected device name and a
        // vibration mark; no overlay is shown.
        val deviceName = btDetector?.firstConnectedName

        // Update notification with driving status (no overlay popup)
        val speedText = "${speedKmh.value?.toInt() ?: 0} קמ\"ש"
        val btInfo = if (deviceName != null) " · $deviceName" else ""
        val vibInfo = if (vibrationDetector?.isVehicle() == true) " · 🚗" else ""
        updateNotification("🟢 נהיגה · $speedText$btInfo$vibInfo")
    }

    private fun updateDriverStatus() {
        val btConnected = btDetector?.hasAnyConnection() ?: false
        // Each connected device is destructured as address and name; the result is true if any of
        // them is a car anchor.
        val btAnchorDeviceConnected = btDetector?.connectedDevices?.any { (addr, name) ->
            anchorTracker?.isCarAnchor(addr, name) == true
        } ?: false
        // isDriving.value is posted by the location callback, so it can still hold the value from
        // before this sample.
        driverIdentifier?.update(
            hasBtConnection = btConnected,
            isBtCarAnchor = btAnchorDeviceConnected,
            isCharging = chargingDetector?.isCharging ?: false,
            isDriving = isDriving.value ?: false
        )
        carBtConnected.postValue(btConnected)
        // Falls back to UNKNOWN when the identifier or its status is missing.
        driverStatus.postValue(driverIdentifier?.status?.value ?: DriverStatus.UNKNOWN)
    }

    private fun startNewSession(now: Long) {
        // Resets every per-session accumulator before the session object exists, then derives the
        // sticky flags again from anchors already present.
        sessionStartTime = now
        drivingSeconds = 0
        lastDrivingTimestamp = now
        stoppedSinceTimestamp = 0L
        maxSpeed = 0f
        speedSum = 0f
        speedSampleCount = 0
        sessionEvents.clear()
        screenReceiver.resetTouchCount()
        sessionHasBtCar = false
        sessionHasCharging = false
        sessionHasVibration = false
        driverIdentifier?.resetForNewSession()
        anchorTracker?.resetForNewSession()
        // Devices that connected before the session are reported to the freshly reset tracker
        // again, so they can still mark the session as a Bluetooth car drive.
        btDetector?.connectedDevices?.forEach { (addr, name) ->
            anchorTracker?.onBtConnected(addr, name)
            val isAnchor = anchorTracker?.isCarAnchor(addr, name) == true
            if (isAnchor) sessionHasBtCar = true
        }
        if (chargingDetector?.isCharging == true) {
            anchorTracker?.onChargingDetected()
            sessionHasCharging = true
        }
        sessionEvents.add(
            DrivingEvent(
                timestamp = now,
                type = DrivingEvent.EventType.SESSION_START
            )
        )
        // Start APP_SWITCH tracking at session start and restart vibration detection
        appUsageTracker?.clearEvents()
        // APP_SWITCH events are cleared and tracking restarted so only this session's switches are
        // merged later.
        appUsageTracker?.startTracking()
        vibrationDetector?.reset()
        vibrationDetector?.startDetection()
        // Assigned last; from here callbacks that check currentSession != null start setting the
        // sticky flags.
        currentSession = DriveSession(startTime = now)
        DebugLogger.session("══ NEW SESSION STARTED ══ (time=$now)")
    }

    private fun endCurrentSession() {
        // Without a session this returns at once, so calls from onDestroy, the simulation toggle
        // and transitionToListening cannot save a session twice.
        val session = currentSession ?: return
        val now = System.currentTimeMillis()

        // Stop APP_SWITCH tracking; vibration detection keeps running for the next LISTENING
        appUsageTracker?.stopTracking()

        // The distracted and free seconds use the same 5-seconds-per-touch formula as
        // getCurrentSessionSnapshot.
        val touches = screenReceiver.touchCount

        // Estimate phone-free seconds (touches weighted)
        val distractedSec = (touches * 5L).coerceAtMost(drivingSeconds)
        val freeSec = (drivingSeconds - distractedSec)

        val avgSpd = if (speedSampleCount > 0) speedSum / speedSampleCount else 0f

        val endedSession = session.copy(
            endTime = now,
            drivingSeconds = drivingSeconds.toInt(),
            phoneFreeSeconds = freeSec.toInt(),
            touchEvents = touches,
            maxSpeedKmh = maxSpeed,
            avgSpeedKmh = avgSpd,
            anchorGps = true,
            anchorBtCar = sessionHasBtCar,
            anchorCharging = sessionHasCharging,
            anchorVibration = sessionHasVibration
        )

        // The session is stored first; its events are stored next under the same sessionId.
        repository.saveSession(endedSession)
        DebugLogger.session(
            "══ SESSION SAVED ══ " +
            "duration=${endedSession.drivingSeconds}s, free=${endedSession.phoneFreeSeconds}s, touches=$touches, " +
            "PFDI=${"%.1f".format(endedSession.pfdi)}%, " +
            "confidence=${endedSession.drivingConfidence}% [${endedSession.activeAnchors.joinToString(", ")}], " +
            "maxSpd=${maxSpeed.toInt()}km/h, avgSpd=${avgSpd.toInt()}km/h"
        )

        // Save individual events for the timeline (including APP_SWITCH)
        sessionEvents.add(
            DrivingEvent(
                timestamp = now,
                type = DrivingEvent.EventType.SESSION_END
            )
        )
        // Merge APP_SWITCH events from AppUsageTracker into sessionEvents
        val allEvents = sessionEvents.toMutableList()
        // APP_SWITCH events from the tracker are merged and the whole list sorted by timestamp, so
        // SESSION_END may sit before later-stamped switches only if their timestamps are earlier.
        appUsageTracker?.events?.let { allEvents.addAll(it) }
        allEvents.sortBy { it.timestamp }
        repository.saveSessionEvents(endedSession.sessionId, allEvents)

        // Publishes the finished session for the companion LiveData observers.
        currentPfdi.postValue(endedSession.pfdi)
        touchCount.postValue(touches)
        lastSession.postValue(endedSession)
        lastSessionEvents.postValue(allEvents)
        anchorTracker?.recordSessionEnd()

        // Clearing the session stops the sticky flags from being set until the next
        // startNewSession.
        currentSession = null
        drivingSeconds = 0
        lastDrivingTimestamp = 0L
        stoppedSinceTimestamp = 0L
        maxSpeed = 0f
        speedSum = 0f
        speedSampleCount = 0
        sessionEvents.clear()
        screenReceiver.resetTouchCount()
        // Resets the smoother so the next LEARNING phase starts without samples from this drive.
        smoother.reset()
        // The passenger declaration applies to one session only.
        driverIdentifier?.resetPassengerOverride()
        sessionHasBtCar = false
        sessionHasCharging = false
        sessionHasVibration = false
    }
}
