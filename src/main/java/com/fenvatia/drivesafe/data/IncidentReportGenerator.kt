package com.fenvatia.drivesafe.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The text form of the "Incident Proof" report, used when the PDF can't be made.
 */
object IncidentReportGenerator {

    fun generate(
        context: Context,
        session: DriveSession,
        events: List<DrivingEvent>,
        driverStatusText: String,
        btDeviceName: String?
    ): String {
        // Both formats use the device's default locale and time zone.
        val dtFmt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val profile = DriverProfile.load(context)
        // Each active anchor becomes "✓ label", joined by two spaces. With no anchors this is
        // empty and the anchors line is skipped.
        val anchorsStr = session.activeAnchors.map { anchorLabel(it) }
            .joinToString("  ", transform = AnchorCheckLabel)

        return buildString {
            appendLine("═══════════════════════════════════")
            appendLine("     נהגתי — דוח Incident Proof")
            appendLine("═══════════════════════════════════")
            appendLine()
            appendLine("─── פרטי הנהג ───")
            appendLine("שם מלא: ${profile.displayName}")
            // Optional profile fields print only when not blank. The car number always prints,
            // with a "not set" text when blank.
            if (profile.idNumber.isNotBlank()) appendLine("תעודת זהות: ${profile.idNumber}")
            if (profile.phone.isNotBlank()) appendLine("טלפון: ${profile.phone}")
            if (profile.license.isNotBlank()) appendLine("רישיון נהיגה: ${profile.license}")
            appendLine("מספר רכב: ${profile.carNumber.ifBlank { "לא הוגדר" }}")
            if (profile.insurance.isNotBlank()) appendLine("חברת ביטוח: ${profile.insurance}")
            if (profile.company.isNotBlank()) appendLine("חברה / צי: ${profile.company}")
            appendLine()
            appendLine("─── פרטי הנסיעה ───")
            appendLine("התחלה: ${dtFmt.format(Date(session.startTime))}")
            // An endTime of zero or less marks a session still in progress and prints "active
            // now".
            appendLine("סיום: ${if (session.endTime > 0) dtFmt.format(Date(session.endTime)) else "פעילה כעת"}")
            appendLine("משך: ${session.durationMinutes} דקות")
            // toInt truncates, so 54.9 km/h prints as 54.
            appendLine("מהירות ממוצעת: ${session.avgSpeedKmh.toInt()} קמ\"ש · מרבית: ${session.maxSpeedKmh.toInt()} קמ\"ש")
            appendLine("זיהוי נהג: $driverStatusText")
            if (btDeviceName != null) appendLine("BT רכב: $btDeviceName")
            appendLine("ביטחון נהיגה: ${session.drivingConfidence}% — ${session.confidenceLabel}")
            if (anchorsStr.isNotEmpty()) appendLine("עוגנים: $anchorsStr")
            appendLine()
            appendLine("─── אירועים (${events.size}) ───")
            events.forEach { appendLine("${timeFmt.format(Date(it.timestamp))}  ${it.describe()}") }
            appendLine()
            appendLine("📊 PFDI: ${session.pfdi.toInt()}% — ${session.pfdiLabel}")
            appendLine("📱 נגיעות בטלפון: ${session.touchEvents}")
            appendLine()
            appendLine("הערה משפטית: דוח זה מתעד פעילות דיגיטלית על המכשיר בלבד.")
            appendLine("הנתונים נרשמו אוטומטית על ידי האפליקציה ואינם ניתנים לעריכה.")
            appendLine()
            // The signature depends on the event list, so it changes whenever the events shown
            // above change.
            appendLine("חתימה דיגיטלית: ${signature(context, session, profile, events)}")
        }
    }

    private fun signature(context: Context, s: DriveSession, profile: DriverProfile, events: List<DrivingEvent>): String {
        return ReportSignature.sign(context, s, profile, events)
    }
}
