package com.fenvatia.drivesafe

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.fenvatia.drivesafe.data.DriveRepository
import com.fenvatia.drivesafe.data.DriverProfile
import com.fenvatia.drivesafe.data.DrivingEvent
import com.fenvatia.drivesafe.data.IncidentReportGenerator
import com.fenvatia.drivesafe.util.Constants
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private var noon = 0L
    private val repository get() = DriveRepository(app)

    @Before
    fun setUp() {
        noon = startClockAtNoon()
    }

    @After
    fun tearDown() = closeDashboards()

    private fun text(view: View) = (view as TextView).text.toString()

    private fun openMain() = openDashboard()

    @Test
    fun dashboardShowsTodaysWeightedPfdiAndDriverCard() {
        // Today's score is weighted by time: (540 + 260) / (600 + 400) = 80%. Yesterday's session
        // with 0 s phone-free is left out.
        repository.saveSession(session(noon - 3 * 3_600_000, 600, 540))
        repository.saveSession(session(noon - 2 * 3_600_000, 400, 260))
        repository.saveSession(session(noon - 24 * 3_600_000, 600, 0))
        learnCar("Mazda", 1)

        val main = openMain().get()

        assertEquals("80", text(main.findViewById(R.id.tvPfdiScore)))
        assertEquals("טוב", text(main.findViewById(R.id.tvPfdiLabel)))
        // A score of 80 is drawn in the amber circle.
        assertEquals(R.drawable.pfdi_circle_amber,
            shadowOf(main.findViewById<View>(R.id.pfdiCircle).background).createdFromResId)
        // One learned ride shows "learning pattern" with 1 of 3 points and low confidence.
        assertEquals("🔍 לומד דפוס: Mazda (1/3 נק׳)", text(main.findViewById(R.id.tvAnchorStatus)))
        assertEquals("רמת ביטחון: נמוכה", text(main.findViewById(R.id.tvAnchorConfidence)))
    }

    @Test
    fun fixPermissionsAsksForEachMissingOneInOrder() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val controller = openMain()
        val main = controller.get()
        val shadow = shadowOf(main)
        // Missing permissions are listed in a fixed order: location, notifications, overlay,
        // Bluetooth, battery optimisation, usage data.
        assertEquals("חסרות הרשאות: מיקום, התראות, תצוגה מעל אפליקציות, בלוטות', אופטימיזציית סוללה, נתוני שימוש",
            text(main.findViewById(R.id.tvMissingPermissions)))

        fun answer(permission: String, granted: Boolean = true) {
            if (granted) shadowOf(app).grantPermissions(permission)
            // This fakes the platform permission dialog's result: 0 means granted and -1 means
            // denied.
            val result = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) 0 else -1))
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", 100, Activity.RESULT_OK, result)
        }
        main.findViewById<View>(R.id.btnFixPermissions).performClick()
        val denied = shadow.lastRequestedPermission
        answer(Manifest.permission.ACCESS_FINE_LOCATION, granted = false)
        // A denial creates no new request; the last request is still the same object.
        assertSame(denied, shadow.lastRequestedPermission)

        main.findViewById<View>(R.id.btnFixPermissions).performClick()
        assertTrue(shadow.lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        answer(Manifest.permission.ACCESS_FINE_LOCATION)
        assertFalse(text(main.findViewById(R.id.tvMissingPermissions)).contains("מיקום"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission.requestedPermissions.single())
        answer(Manifest.permission.POST_NOTIFICATIONS)
        // Overlay has no runtime dialog, so its settings screen opens instead.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        main.findViewById<View>(R.id.btnFixPermissions).performClick()
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadow.lastRequestedPermission.requestedPermissions.single())
        answer(Manifest.permission.BLUETOOTH_CONNECT)
        val battery = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery-optimisation exemption is asked for this package through a "package:" URI.
        assertEquals(Uri.parse("package:${app.packageName}"), battery.data)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Usage access shows a confirmation dialog first, and its settings screen opens only after
        // the positive button.
        main.findViewById<View>(R.id.btnFixPermissions).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadow.nextStartedActivity.action)

        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Resuming rechecks every permission and hides the bar once all are granted.
        controller.pause().resume()
        assertEquals(View.GONE, main.findViewById<View>(R.id.permissionBar).visibility)
    }

    @Test
    fun profileLoadsValidatesAndSaves() {
        DriverProfile.save(app, DriverProfile(fullName = "ישראל ישראלי", carNumber = "1234567"))
        val main = openMain().get()
        main.findViewById<View>(R.id.btnProfile).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, opened.component?.className)

        val profile = Robolectric.buildActivity(ProfileActivity::class.java, opened).setup().get()
        fun field(id: Int) = profile.findViewById<EditText>(id)
        assertEquals("ישראל ישראלי", field(R.id.etFullName).text.toString())
        assertEquals("1234567", field(R.id.etCarNumber).text.toString())

        // Each invalid input shows its own error: blank name, name under 3 characters, and an ID
        // that fails its check digit.
        val invalid = listOf(
            Triple("  ", "", "יש להזין שם מלא"),
            Triple("דן", "", "שם מלא חייב להכיל לפחות 3 תווים"),
            Triple("דנה כהן", "123456789", "תעודת זהות לא תקינה — 9 ספרות עם ספרת ביקורת"),
        )
        for ((name, id, error) in invalid) {
            field(R.id.etFullName).setText(name)
            field(R.id.etIdNumber).setText(id)
            profile.findViewById<View>(R.id.btnSave).performClick()
            assertEquals(error, text(profile.findViewById(R.id.tvError)))
        }
        // 123456782 passes the check-digit rule that 123456789 fails.
        field(R.id.etIdNumber).setText("123456782")
        // A car number needs 7–8 digits; "12-345" has only 5.
        field(R.id.etCarNumber).setText("12-345")
        profile.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("מספר רכב לא תקין — 7-8 ספרות", text(profile.findViewById(R.id.tvError)))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.tvError).visibility)
        // A failed validation saves nothing, so the previously stored profile is kept.
        assertEquals("ישראל ישראלי", DriverProfile.load(app).fullName)

        // Surrounding spaces are trimmed and dashes kept; "12-345-67" has 7 digits and passes.
        field(R.id.etCarNumber).setText(" 12-345-67 ")
        profile.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(DriverProfile(fullName = "דנה כהן", idNumber = "123456782", carNumber = "12-345-67"), DriverProfile.load(app))
        assertTrue(profile.isFinishing)
    }

    @Test
    fun summaryShowsLastSessionAndTodaysTotals() {
        repository.saveSession(session(noon - 2 * 3_600_000, 600, 540, touches = 12))
        // The last session shows 300/300 = 100% over 5 minutes. Today's figure is (540 + 300) /
        // (600 + 300) ≈ 93% over 900 s = 15 minutes.
        val last = session(noon - 3_600_000, 300, 300)
        repository.saveSession(last)

        val summary = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()

        assertEquals(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(last.startTime)),
            text(summary.findViewById(R.id.tvSessionDate)))
        assertEquals("5 דקות", text(summary.findViewById(R.id.tvSessionDuration)))
        assertEquals("100%", text(summary.findViewById(R.id.tvSessionPfdi)))
        assertEquals("מצוין", text(summary.findViewById(R.id.tvSessionLabel)))
        // The 12 touches belong to the earlier session, so the last session shows 0.
        assertEquals("0", text(summary.findViewById(R.id.tvSessionTouches)))
        assertEquals(ContextCompat.getColor(app, R.color.safe_green),
            summary.findViewById<TextView>(R.id.tvSessionPfdi).currentTextColor)
        assertEquals("93%", text(summary.findViewById(R.id.tvTodayPfdi)))
        assertEquals("2 נסיעות", text(summary.findViewById(R.id.tvTodaySessions)))
        assertEquals("15 דקות", text(summary.findViewById(R.id.tvTodayMinutes)))
        assertEquals(View.GONE, summary.findViewById<View>(R.id.tvNoData).visibility)
    }

    @Test
    fun summaryWithoutSessionsShowsNoData() {
        val summary = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, summary.findViewById<View>(R.id.tvNoData).visibility)
    }

    private fun reports() = app.getExternalFilesDir(null)!!.listFiles()!!.filter { it.name.endsWith(".pdf") }

    @Test
    fun exportSharesPdfOfTheDaysSessionsAndEvents() {
        DriverProfile.save(app, DriverProfile(fullName = "דנה כהן"))
        val first = session(noon - 3 * 3_600_000, 600, 540)
        repository.saveSession(first)
        // The app event is 60 s after the start and lasts 8 s in WhatsApp.
        val appEvent = DrivingEvent(first.startTime + 60_000, DrivingEvent.EventType.APP_FOREGROUND, "com.whatsapp", "WhatsApp", 8_000)
        repository.saveSessionEvents(first.sessionId, listOf(appEvent))
        repository.saveSession(session(noon - 2 * 3_600_000, 400, 260, touches = 4))
        val main = openMain().get()

        exportToday(main, R.id.btnExport)

        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", share.type)
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.fenvatia.drivesafe.fileprovider", uri.authority)
        val report = File(app.getExternalFilesDir(null), uri.lastPathSegment!!).readText()
        val day = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(noon))
        // The PDF must hold the driver's name, the day, today's 80% ((540 + 260) of 1000 s), the
        // app name and the second session's 4 touches.
        for (fact in listOf("דנה כהן", day, "80%", "WhatsApp", "נגיעות: 4")) assertTrue(fact, report.contains(fact))

        // s[0] is the newest session. Giving it today's totals makes the text report print the
        // same 80%.
        val combined = repository.getSessionsToday().let { s -> s[0].copy(drivingSeconds = 1000, phoneFreeSeconds = 800, touchEvents = 4) }
        val text = IncidentReportGenerator.generate(app, combined, listOf(appEvent), "לא זוהה", "Mazda")
        for (fact in listOf("דנה כהן", day, "PFDI: 80%", "WhatsApp", "BT רכב: Mazda")) assertTrue(fact, text.contains(fact))
    }

    @Test
    fun exportOfAnEmptyDayShowsNoDataAndWritesNothing() {
        val main = openMain().get()

        // On an empty day the report button shows a "no trips found" dialog and writes no file.
        exportToday(main, R.id.btnGenerateReport)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("לא נמצאו נסיעות"))
        assertTrue(reports().isEmpty())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun reportSignaturesAreKeyedToTheInstallAndCoverTheEvents() {
        val first = session(noon - 3_600_000, 600, 540)
        repository.saveSession(first)
        val main = openMain().get()
        fun signature(report: String) = report.lines().single { it.startsWith("חתימה דיגיטלית:") }
        fun pdfSignature(): String {
            exportToday(main, R.id.btnExport)
            // The file with the greatest name is taken as the latest export.
            return signature(reports().maxBy { it.name }.readText())
        }
        fun textSignature(events: List<DrivingEvent>) = signature(IncidentReportGenerator.generate(app, first, events, "לא זוהה", null))

        val pdf = pdfSignature()
        val text = textSignature(emptyList())
        // The same inputs give the same signature, and one added event changes it.
        assertEquals(text, textSignature(emptyList()))
        assertNotEquals(text, textSignature(listOf(DrivingEvent(first.startTime + 1_000, DrivingEvent.EventType.SCREEN_ON))))

        // commit() removes the key at once, so the next signature creates a fresh key.
        app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit().remove(Constants.PREFS_REPORT_KEY).commit()
        idle(1)
        // Under a new key the same session signs differently, in both the PDF and the text report.
        assertNotEquals(pdf, pdfSignature())
        assertNotEquals(text, textSignature(emptyList()))
    }

    @Test
    fun resetCarDetectionAsksFirstThenClearsAnchorData() {
        learnCar("Mazda", 3)
        val main = openMain().get()
        val status = main.findViewById<TextView>(R.id.tvAnchorStatus)
        // Three learned rides show the car as identified with 3 of 5 points.
        assertEquals("🚗 רכב מזוהה: Mazda (3/5 נק׳)", status.text.toString())

        fun answer(button: Int) {
            main.findViewById<View>(R.id.btnResetAnchor).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        // Cancelling keeps the anchor data. Confirming clears it back to waiting for the first
        // drive with no confidence data.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("🚗 רכב מזוהה: Mazda (3/5 נק׳)", status.text.toString())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("ממתין לנסיעה ראשונה...", status.text.toString())
        assertEquals("רמת ביטחון: אין מידע", text(main.findViewById(R.id.tvAnchorConfidence)))
    }
}
