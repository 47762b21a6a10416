/*
 * Runs the main dashboard for drive monitoring and exports a chosen day's driving report. onCreate
 * builds the repository and AutoAnchorTracker, wires the buttons, and subscribes to
 * DriveDetectionService's companion LiveData fields. It then refreshes the permission bar, today's
 * PFDI score and the vehicle card, and starts the service if the critical permissions are already
 * granted; onResume repeats those refreshes. The service is driven by intents and read through its
 * companion fields, plus one call on its instance for the live session snapshot. Report export
 * runs from a date picker into generateReportForDate, which merges stored, just-ended and live
 * session data, then shares a PDF or falls back to a text report.
 */
package com.fenvatia.drivesafe

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.fenvatia.drivesafe.data.DriveRepository
import com.fenvatia.drivesafe.data.DriveSession
import com.fenvatia.drivesafe.data.DrivingEvent
import com.fenvatia.drivesafe.data.IncidentReportGenerator
import com.fenvatia.drivesafe.data.PdfReportGenerator
import com.fenvatia.drivesafe.data.PfdiCalculator
import com.fenvatia.drivesafe.databinding.ActivityMainBinding
import com.fenvatia.drivesafe.detection.AutoAnchorTracker
import com.fenvatia.drivesafe.detection.DriverStatus
import com.fenvatia.drivesafe.service.DriveDetectionService
import com.fenvatia.drivesafe.service.MonitoringState
import com.fenvatia.drivesafe.util.DebugLogger
import com.fenvatia.drivesafe.util.PermissionHelper
import java.io.File
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any other method touches views, so every later access relies on
     * onCreate having run first.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Created once in onCreate and used for today's PFDI sessions, per-date report sessions and
     * events, and the service-enabled flag.
     */
    private lateinit var repository: DriveRepository
    /**
     * Nullable, so every use goes through ?. and falls back to placeholder text or a null device
     * name.
     */
    private var anchorTracker: AutoAnchorTracker? = null
    /**
     * Holds the single running blink animation on the service indicator, so a state change or
     * onDestroy can cancel it before another is created.
     */
    private var blinkAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = DriveRepository(this)
        anchorTracker = AutoAnchorTracker(this)

        // Observers are registered before the first refresh and auto-start, so LiveData values
        // already posted by a running service reach the views immediately.
        setupUI()
        setupObservers()
        checkPermissions()
        refreshStats()
        refreshDriverCard()

        // Auto-start: if user already granted all permissions, start the service
        autoStartServiceIfNeeded()
    }

    /**
     * Re-checks permissions on every return to the screen, since the user may have granted some in
     * system settings while away.
     */
    override fun onResume() {
        super.onResume()
        checkPermissions()
        refreshStats()
        refreshDriverCard()
    }

    override fun onDestroy() {
        // Cancels the infinite blink before teardown; otherwise the repeating animator would keep
        // running against the destroyed view.
        blinkAnimator?.cancel()
        super.onDestroy()
    }

    /**
     * Wires the header and card buttons; both export buttons lead to the same date-picker flow.
     */
    private fun setupUI() {
        // Profile button — open ProfileActivity
        binding.btnProfile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        // Fix permissions button
        binding.btnFixPermissions.setOnClickListener {
            requestMissingPermissions()
        }

        // Export button (header icon)
        binding.btnExport.setOnClickListener {
            exportReport()
        }

        // Generate report button (driver card)
        binding.btnGenerateReport.setOnClickListener {
            exportReport()
        }

        // Reset anchor data
        binding.btnResetAnchor.setOnClickListener {
            // Asks for confirmation first, because resetAll discards everything the tracker has
            // learned; the card is refreshed right after so its summary and confidence reflect the
            // cleared state.
            AlertDialog.Builder(this)
                .setTitle("איפוס זיהוי רכב")
                .setMessage("למחוק את כל נתוני הזיהוי האוטומטי?\nהמערכת תלמד מחדש מהנסיעות הבאות.")
                .setPositiveButton("אפס") { _, _ ->
                    anchorTracker?.resetAll()
                    refreshDriverCard()
                    DebugLogger.state("User reset auto-anchor data")
                }
                .setNegativeButton("ביטול", null)
                .show()
        }

        // Simulation button — start service if needed, then toggle simulation
        binding.btnSimulate.setOnClickListener {
            // A null isRunning value, meaning the service has never posted, counts as not running.
            val isRunning = DriveDetectionService.isRunning.value == true

            if (!isRunning) {
                // Service not running — check permissions then start
                if (PermissionHelper.allCriticalPermissionsGranted(this)) {
                    // This is the activity's own startService(), which starts the foreground
                    // service and records it as enabled; the toggle below uses the platform
                    // Context.startService with an intent.
                    startService()
                    // Delay sim toggle until service is ready
                    binding.btnSimulate.postDelayed({
                        val intent = Intent(this, DriveDetectionService::class.java).apply {
                            action = DriveDetectionService.ACTION_TOGGLE_SIMULATION
                        }
                        startService(intent)
                    }, 500L)
                } else {
                    requestMissingPermissions()
                }
            } else {
                // Toggle the simulation on or off; the service keeps monitoring either way
                val intent = Intent(this, DriveDetectionService::class.java).apply {
                    action = DriveDetectionService.ACTION_TOGGLE_SIMULATION
                }
                startService(intent)
            }
        }
    }

    /**
     * Each observer is bound to this activity's lifecycle, so updates only reach the views while
     * the screen is started and stop when it is destroyed.
     */
    private fun setupObservers() {
        DriveDetectionService.speedKmh.observe(this) { speed ->
            binding.tvSpeed.text = speed.toInt().toString()
            // The speed text is truncated, so 0.9 km/h shows as 0, and the unit label is hidden
            // only when speed is exactly 0 or below.
            binding.tvSpeedUnit.visibility = if (speed > 0) View.VISIBLE else View.GONE
        }

        // tvDrivingStatus is also written by updateMonitoringStateUI, so whichever of isDriving or
        // monitoringState posts last decides its text.
        DriveDetectionService.isDriving.observe(this) { driving ->
            binding.tvDrivingStatus.text = if (driving) "בנסיעה" else "לא בנסיעה"
            binding.tvDrivingStatus.setTextColor(
                ContextCompat.getColor(this, if (driving) R.color.safe_green else R.color.text_light)
            )
            binding.indicatorDriving.setBackgroundResource(
                if (driving) R.drawable.indicator_active else R.drawable.indicator_inactive
            )
        }

        // indicatorService is also set by updateMonitoringStateUI; a later isRunning change
        // overwrites that state's drawable but leaves any blink animation running.
        DriveDetectionService.isRunning.observe(this) { running ->
            binding.indicatorService.setBackgroundResource(
                if (running) R.drawable.indicator_active else R.drawable.indicator_inactive
            )
        }

        DriveDetectionService.driverStatus.observe(this) { status ->
            updateDriverStatusUI(status)
        }

        DriveDetectionService.carBtConnected.observe(this) { connected ->
            binding.indicatorBluetooth.setBackgroundResource(
                if (connected) R.drawable.indicator_active else R.drawable.indicator_inactive
            )
        }

        DriveDetectionService.isPhoneCharging.observe(this) { charging ->
            binding.indicatorCharging.setBackgroundResource(
                if (charging) R.drawable.indicator_active else R.drawable.indicator_inactive
            )
        }

        DriveDetectionService.isVehicleVibrating.observe(this) { vibrating ->
            binding.indicatorVibration.setBackgroundResource(
                if (vibrating) R.drawable.indicator_active else R.drawable.indicator_inactive
            )
        }

        DriveDetectionService.isSimulating.observe(this) { simulating ->
            if (simulating) {
                binding.btnSimulate.setImageResource(R.drawable.ic_stop)
            } else {
                binding.btnSimulate.setImageResource(R.drawable.ic_simulate)
            }
        }

        DriveDetectionService.monitoringState.observe(this) { state ->
            updateMonitoringStateUI(state)
        }
    }

    /**
     * Maps each known driver status to a label, a detail line and a dot colour; any other status,
     * including one the enum adds later, gets the waiting placeholder.
     */
    private fun updateDriverStatusUI(status: DriverStatus) {
        val (text, detail, colorRes) = when (status) {
            DriverStatus.DRIVER_CONFIRMED -> Triple(
                "נהג מאומת",
                "BT רכב + טעינה",
                R.color.safe_green
            )
            DriverStatus.DRIVER_LIKELY -> Triple(
                "כנראה נהג",
                "BT רכב מחובר",
                R.color.warning_amber
            )
            DriverStatus.AMBIGUOUS -> Triple(
                "לא ברור מי הנהג",
                "לומד דפוס חיבורים...",
                R.color.text_light
            )
            DriverStatus.PASSENGER -> Triple(
                "נוסע (לא נהג)",
                "הוגדר ידנית",
                R.color.primary_blue
            )
            else -> Triple(
                "ממתין לזיהוי",
                "הפעל ניטור וצא לנסיעה",
                R.color.text_light
            )
        }

        binding.tvDriverStatus.text = text
        binding.tvDriverDetail.text = detail
        binding.driverStatusDot.setBackgroundColor(
            ContextCompat.getColor(this, colorRes)
        )
    }

    private fun refreshDriverCard() {
        // Falls back to a waiting text when there is no tracker or it returns no summary.
        binding.tvAnchorStatus.text = anchorTracker?.getStatusSummary()
            ?: "ממתין לנסיעה ראשונה..."
        binding.tvAnchorConfidence.text = "רמת ביטחון: ${anchorTracker?.getConfidenceText() ?: "אין מידע"}"
    }

    private fun refreshStats() {
        // The score covers only sessions the repository returns for today; PfdiCalculator weights
        // them into one value.
        val sessions = repository.getSessionsToday()
        val pfdi = PfdiCalculator.calculateWeightedPfdi(sessions)
        updatePfdiCircle(pfdi)
    }

    private fun updatePfdiCircle(pfdi: Float) {
        // toInt truncates, so 84.9 shows "84" yet still gets the >=70 label, and 95.0 exactly
        // takes the top label.
        binding.tvPfdiScore.text = pfdi.toInt().toString()

        // Thresholds are checked from highest down, so the first match wins; anything below 50,
        // including negative values, takes the last label.
        binding.tvPfdiLabel.text = when {
            pfdi >= 95 -> "מצוין"
            pfdi >= 85 -> "טוב מאוד"
            pfdi >= 70 -> "טוב"
            pfdi >= 50 -> "צריך שיפור"
            else -> "מסוכן"
        }

        // Update circle color
        binding.pfdiCircle.setBackgroundResource(when (PfdiCalculator.getPfdiColorCategory(pfdi)) {
            // The circle colour comes from PfdiCalculator's own category, separate from the text
            // thresholds above.
            PfdiCalculator.PfdiColor.GREEN -> R.drawable.pfdi_circle_green
            PfdiCalculator.PfdiColor.AMBER -> R.drawable.pfdi_circle_amber
            PfdiCalculator.PfdiColor.RED -> R.drawable.pfdi_circle_red
        })
    }

    private fun checkPermissions() {
        // Each missing entry is a pair; the log prints only the first element of each pair.
        val missing = PermissionHelper.getMissingPermissions(this)

        // Logs the full result each call, so it appears on every create and resume.
        DebugLogger.perm("Permission check: ${if (missing.isEmpty()) "ALL GRANTED" else "missing=${missing.map { it.first }}"}")

        if (missing.isEmpty()) {
            binding.permissionBar.visibility = View.GONE
        } else {
            binding.permissionBar.visibility = View.VISIBLE
            // The bar lists all missing permissions at once, while the fix button below requests
            // them one at a time.
            binding.tvMissingPermissions.text = "חסרות הרשאות: ${
                missing.joinToString(", ", transform = MissingPermissionName)
            }"
        }

        // Update location indicator
        binding.indicatorLocation.setBackgroundResource(
            if (PermissionHelper.hasLocationPermission(this))
                R.drawable.indicator_active else R.drawable.indicator_inactive
        )

        // Update overlay indicator
        binding.indicatorOverlay.setBackgroundResource(
            if (PermissionHelper.hasOverlayPermission(this))
                R.drawable.indicator_active else R.drawable.indicator_inactive
        )
    }

    /**
     * Asks for at most one permission per call, in fixed order: location, notification, overlay,
     * Bluetooth, battery optimisation, usage stats; each branch returns so only one prompt shows.
     */
    private fun requestMissingPermissions() {
        if (!PermissionHelper.hasLocationPermission(this)) {
            PermissionHelper.requestLocationPermission(this)
            return
        }
        if (!PermissionHelper.hasNotificationPermission(this)) {
            PermissionHelper.requestNotificationPermission(this)
            return
        }
        if (!PermissionHelper.hasOverlayPermission(this)) {
            PermissionHelper.requestOverlayPermission(this)
            return
        }
        if (!PermissionHelper.hasBluetoothPermission(this)) {
            PermissionHelper.requestBluetoothPermission(this)
            return
        }
        if (!PermissionHelper.isBatteryOptimizationIgnored(this)) {
            PermissionHelper.requestIgnoreBatteryOptimization(this)
            return
        }
        // Usage stats is the only step that shows an explanation dialog first; choosing skip just
        // closes it with nothing else requested.
        if (!PermissionHelper.hasUsageStatsPermission(this)) {
            AlertDialog.Builder(this)
                .setTitle("גישה לנתוני שימוש")
                .setMessage("כדי לתעד אילו אפליקציות נפתחו בזמן נהיגה, יש לאפשר גישה לנתוני שימוש.\n\nמצא את נהגתי ברשימה והפעל.")
                .setPositiveButton("פתח הגדרות") { _, _ -> PermissionHelper.requestUsageStatsPermission(this) }
                .setNegativeButton("דלג", null)
                .show()
            return
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The bar is refreshed first; the chain then moves to the next missing item only when
        // every result is granted, so a denial or an empty (cancelled) result stops it.
        checkPermissions()
        // Continue requesting next missing permission, unless this one was denied
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) requestMissingPermissions()
    }

    private fun autoStartServiceIfNeeded() {
        val isRunning = DriveDetectionService.isRunning.value == true
        // Starts only when the service is not yet running and the critical permissions are
        // granted, so reopening the app never sends a second start.
        if (!isRunning && PermissionHelper.allCriticalPermissionsGranted(this)) {
            DebugLogger.service("Auto-starting service on app open")
            startService()
        }
    }

    private fun updateMonitoringStateUI(state: MonitoringState) {
        // Stop any existing animation
        blinkAnimator?.cancel()
        // Alpha is reset because a cancelled animator leaves its view at whatever alpha it had
        // reached mid-blink.
        blinkAnimator = null
        binding.btnSimulate.alpha = 1f

        val statusText = when (state) {
            MonitoringState.LISTENING -> "האזנה"
            MonitoringState.LEARNING -> "לומד..."
            MonitoringState.MONITORING -> "ניטור פעיל"
        }

        // Overwrites the driving label set by the isDriving observer with the monitoring state
        // name.
        binding.tvDrivingStatus.text = statusText

        when (state) {
            MonitoringState.LISTENING -> {
                // Slow-blinking inactive dot
                binding.indicatorService.setBackgroundResource(R.drawable.indicator_inactive)
                // Fades from full to 0.2 alpha and back forever; 1000 ms per leg gives the slow
                // blink, while LEARNING uses 300 ms for a fast one.
                blinkAnimator = ObjectAnimator.ofFloat(binding.indicatorService, "alpha", 1f, 0.2f).apply {
                    duration = 1000
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
            MonitoringState.LEARNING -> {
                // Fast-blinking amber dot
                binding.indicatorService.setBackgroundResource(R.drawable.indicator_amber)
                blinkAnimator = ObjectAnimator.ofFloat(binding.indicatorService, "alpha", 1f, 0.2f).apply {
                    duration = 300
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
            MonitoringState.MONITORING -> {
                // Solid active dot
                binding.indicatorService.setBackgroundResource(R.drawable.indicator_active)
                // No animator is created here, so alpha is set to 1 so the dot stays solid after
                // the cancelled blink.
                binding.indicatorService.alpha = 1f
            }
        }
    }

    private fun startService() {
        DebugLogger.service("Starting DriveDetectionService from UI")
        val intent = Intent(this, DriveDetectionService::class.java)
        // Uses startForegroundService so the start is accepted on newer Android versions; the
        // service-enabled flag is then saved in the repository.
        ContextCompat.startForegroundService(this, intent)
        repository.setServiceEnabled(true)
    }

    /**
     * Export report — show calendar date picker, then generate PDF for that date.
     * Automatically includes live session data if the selected date is today and service is running.
     */
    private fun exportReport() {
        // The picker opens on today's date; cal is a separate instance that receives the chosen
        // date.
        val today = Calendar.getInstance()
        val cal = Calendar.getInstance()

        val datePicker = DatePickerDialog(
            this,
            { _, year, month, day ->
                cal.set(year, month, day, 0, 0, 0)
                // The chosen day is set to local midnight with zero milliseconds, so the report is
                // keyed by the start of that day; the picker's month is zero-based like
                // Calendar.MONTH.
                cal.set(Calendar.MILLISECOND, 0)
                generateReportForDate(cal.timeInMillis)
            },
            today.get(Calendar.YEAR),
            today.get(Calendar.MONTH),
            today.get(Calendar.DAY_OF_MONTH)
        )
        datePicker.setTitle("בחר תאריך לדוח")
        // Caps the picker at the current moment so no future day can be chosen.
        datePicker.datePicker.maxDate = System.currentTimeMillis() // No future dates
        datePicker.show()
    }

    /**
     * Generate and share a PDF report for the given date.
     * Merges saved sessions from DB with the live in-progress session from the Service.
     */
    private fun generateReportForDate(dateMillis: Long) {
        // 1. Try saved sessions from DB
        val dbSessions = repository.getSessionsForDate(dateMillis)
        // Collects events from the live snapshot, the just-ended session in memory and the
        // repository into one list that feeds the report.
        val allEvents = mutableListOf<DrivingEvent>()

        // 2. Check if this date is "today" — include live session(s) too
        val today = Calendar.getInstance()
        val selectedDate = Calendar.getInstance().apply { timeInMillis = dateMillis }
        // Compares year and day-of-year in the local calendar; a live snapshot is only considered
        // for today's date.
        val isToday = today.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == selectedDate.get(Calendar.DAY_OF_YEAR)

        // A mutable copy, so the live session can be added without changing dbSessions, which
        // still drives the event loading below.
        val allSessions = dbSessions.toMutableList()

        var isLiveSession = false
        if (isToday) {
            // When the service is not running, instance is null and the report uses stored
            // sessions only.
            val service = DriveDetectionService.instance
            val snapshot = service?.getCurrentSessionSnapshot()
            if (snapshot != null) {
                // The live session goes to index 0, so it is the one used when it is the only
                // session, and its startTime names the combined session.
                allSessions.add(0, snapshot.first) // Add live session first
                allEvents.addAll(snapshot.second)   // Add live events
                isLiveSession = true
            }
        }

        // 3. Load events for DB sessions
        if (dbSessions.isNotEmpty()) {
            // Only repository sessions are looped here; live events were already added above.
            for (session in dbSessions) {
                // If this session was just ended, events might be in memory
                val lastSession = DriveDetectionService.lastSession.value
                val lastEvents = DriveDetectionService.lastSessionEvents.value

                // Events come from the just-ended session held by the service only when its id
                // matches this stored session and its list is non-empty; otherwise they are loaded
                // from the repository.
                if (lastSession != null && lastEvents != null && lastSession.sessionId == session.sessionId && lastEvents.isNotEmpty()) {
                    allEvents.addAll(lastEvents)
                } else {
                    // Load from DB
                    val events = repository.getSessionEvents(session.sessionId)
                    if (events.isNotEmpty()) {
                        allEvents.addAll(events)
                    }
                }
            }
        }

        // Events from different sources arrive in source order, so they are sorted with
        // EventTimestampComparator before the report is built.
        if (allEvents.size > 1) {
            allEvents.sortWith(EventTimestampComparator())
        }

        // 4. Build combined session if multiple sessions on same day
        val displaySession = when {
            // With no session at all the user sees a dialog and the method returns with no report;
            // a session with no events still produces one.
            allSessions.isEmpty() -> {
                AlertDialog.Builder(this)
                    .setTitle("אין נתונים")
                    .setMessage("לא נמצאו נסיעות בתאריך הנבחר.\nצא לנסיעה כדי שנוכל להפיק דוח Incident Proof.")
                    .setPositiveButton("אוקיי", null)
                    .show()
                return
            }
            // One session is used as is; two or more are merged into a single day summary.
            allSessions.size == 1 -> allSessions[0]
            else -> combineSessions(allSessions)
        }

        // Uses the service's current driver status at export time, not the status at the chosen
        // date.
        val driverStatus = getDriverStatusText()

        // 5. Generate PDF
        val btDeviceName = anchorTracker?.getBestAnchor()?.name

        // A null best anchor gives a null device name; a null result means PDF creation failed.
        val pdfFile = PdfReportGenerator.generate(
            context = this,
            session = displaySession,
            events = allEvents,
            driverStatusText = driverStatus,
            btDeviceName = btDeviceName,
            isLiveSession = isLiveSession
        )

        if (pdfFile != null) {
            sharePdfReport(pdfFile)
            DebugLogger.ui("PDF report generated: ${pdfFile.absolutePath}")
        } else {
            // Fallback to text report if PDF fails
            val report = IncidentReportGenerator.generate(this, displaySession, allEvents, driverStatus, btDeviceName)
            // The text report gets the same session, events, status and device name as the PDF
            // would.
            shareTextReport(report)
            DebugLogger.ui("PDF generation failed, fell back to text report")
        }
    }

    /**
     * Combine multiple sessions from the same day into one summary for display.
     */
    private fun combineSessions(sessions: List<DriveSession>): DriveSession {
        // Assumes a non-empty list, since minOf and maxOf throw on empty input; the only caller
        // passes two or more sessions.
        val startTime = sessions.minOf { it.startTime }
        val endTime = sessions.maxOf { it.endTime }
        val totalDriving = sessions.sumOf { it.drivingSeconds }
        val totalTouch = sessions.sumOf { it.touchEvents }
        val totalPhoneFree = sessions.sumOf { it.phoneFreeSeconds }
        val maxSpeed = sessions.maxOf { it.maxSpeedKmh }
        // Average speed is weighted by driving seconds, for example 40 km/h over 600 s and 80 km/h
        // over 200 s give 40000 / 800 = 50 km/h; zero total driving gives 0.
        val avgSpeed = if (totalDriving > 0) {
            sessions.sumOf { (it.avgSpeedKmh * it.drivingSeconds).toDouble() }.toFloat() / totalDriving
        } else 0f

        // The id is built from the first session's start time, and each anchor flag is true if any
        // merged session had it.
        return DriveSession(
            sessionId = "day-${sessions.first().startTime}",
            startTime = startTime,
            endTime = endTime,
            drivingSeconds = totalDriving,
            phoneFreeSeconds = totalPhoneFree,
            touchEvents = totalTouch,
            maxSpeedKmh = maxSpeed,
            avgSpeedKmh = avgSpeed,
            anchorGps = sessions.any { it.anchorGps },
            anchorBtCar = sessions.any { it.anchorBtCar },
            anchorCharging = sessions.any { it.anchorCharging },
            anchorVibration = sessions.any { it.anchorVibration }
        )
    }

    /**
     * Same status mapping as updateDriverStatusUI but in a single-line form for the report;
     * AMBIGUOUS and null both fall to the last text.
     */
    private fun getDriverStatusText(): String {
        return when (DriveDetectionService.driverStatus.value) {
            DriverStatus.DRIVER_CONFIRMED -> "נהג מאומת (BT רכב + טעינה)"
            DriverStatus.DRIVER_LIKELY -> "כנראה נהג (BT רכב)"
            DriverStatus.PASSENGER -> "נוסע (לא נהג)"
            else -> "לא זוהה"
        }
    }

    /**
     * Share PDF report file via FileProvider + ACTION_SEND.
     */
    private fun sharePdfReport(pdfFile: File) {
        try {
            // The authority is the package name plus ".fileprovider", and the file must sit in a
            // path that provider exposes, or getUriForFile throws into the catch below.
            val pdfUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                pdfFile
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_SUBJECT, "נהגתי — דוח Incident Proof")
                putExtra(Intent.EXTRA_STREAM, pdfUri)
                // Grants the receiving app read access to the content URI for the share.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "שתף דוח Incident Proof (PDF)"))
        } catch (e: Exception) {
            // On failure the PDF remains on disk, so its path is shown to the user instead.
            DebugLogger.ui("Failed to share PDF: ${e.message}")
            // Show the file path to the user
            AlertDialog.Builder(this)
                .setTitle("שגיאה בשיתוף")
                .setMessage("הדוח נשמר ב:\n${pdfFile.absolutePath}")
                .setPositiveButton("אוקיי", null)
                .show()
        }
    }

    /**
     * Fallback: Share text report if PDF generation fails.
     */
    private fun shareTextReport(report: String) {
        try {
            // A millisecond timestamp in the name keeps each export in a new file.
            val fileName = "Nahagti_Report_${System.currentTimeMillis()}.txt"
            // Written to the app's external files directory, which must also be exposed by the
            // same FileProvider.
            val file = File(getExternalFilesDir(null), fileName)
            file.writeText(report)
            DebugLogger.ui("Report saved: ${file.absolutePath}")

            val fileUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "נהגתי — דוח Incident Proof")
                // The report is sent both as inline text and as an attached file, so receivers
                // that ignore one still get the other.
                putExtra(Intent.EXTRA_TEXT, report)
                putExtra(Intent.EXTRA_STREAM, fileUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "שתף דוח Incident Proof"))
        } catch (e: Exception) {
            // If saving or exposing the file fails, the report is shared as plain text only, with
            // no attachment.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "נהגתי — דוח Incident Proof")
                putExtra(Intent.EXTRA_TEXT, report)
            }
            startActivity(Intent.createChooser(shareIntent, "שתף דוח Incident Proof"))
        }
    }
}
