/*
 * Turns a list of drive sessions into phone-free driving scores, totals and a text report. Every
 * aggregate first drops sessions whose isValid is false, so it filters again when generateReport
 * passes an already filtered list. The weighted score sums seconds across sessions, while the
 * simple score averages each session's own pfdi. Both return 100 when no valid session remains.
 */
package com.fenvatia.drivesafe.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PfdiCalculator {

    // Share of total driving time spent without touching the phone, in percent.
    fun calculateWeightedPfdi(sessions: List<DriveSession>): Float {
        val valid = sessions.filter { it.isValid }
        if (valid.isEmpty()) return 100f
        val totalDriving = valid.sumOf { it.drivingSeconds.toLong() }
        if (totalDriving == 0L) return 100f
        val totalPhoneFree = valid.sumOf { it.phoneFreeSeconds.toLong() }
        // For example, 540 phone-free seconds out of 600 driving seconds gives 90.0.
        val pfdi = (totalPhoneFree.toFloat() / totalDriving.toFloat()) * 100f
        // Keeps the score within 0 to 100 even if phone-free seconds exceed driving seconds.
        return pfdi.coerceIn(0f, 100f)
    }

    fun calculateSimplePfdi(sessions: List<DriveSession>): Float {
        val valid = sessions.filter { it.isValid }
        if (valid.isEmpty()) return 100f
        // Each session counts equally whatever its length: a 1-minute trip at 0 and a 59-minute
        // trip at 100 average 50, where the weighted score gives about 98.3.
        return valid.map { it.pfdi }.average().toFloat()
    }

    fun totalDrivingMinutes(sessions: List<DriveSession>): Int =
        sessions.filter { it.isValid }.sumOf { it.drivingSeconds } / 60

    fun totalTouchEvents(sessions: List<DriveSession>): Int =
        sessions.filter { it.isValid }.sumOf { it.touchEvents }

    fun sessionCount(sessions: List<DriveSession>): Int =
        sessions.count { it.isValid }

    fun getPfdiColorCategory(pfdi: Float): PfdiColor = when {
        // Lower bounds are inclusive: 90 is green, 89.9 and 70 are amber.
        pfdi >= 90f -> PfdiColor.GREEN
        pfdi >= 70f -> PfdiColor.AMBER
        else -> PfdiColor.RED
    }

    enum class PfdiColor { GREEN, AMBER, RED }

    fun generateReport(sessions: List<DriveSession>): String {
        val valid = sessions.filter { it.isValid }
        val pfdi = calculateWeightedPfdi(valid)
        val totalMin = totalDrivingMinutes(valid)
        val totalTouches = totalTouchEvents(valid)
        val count = sessionCount(valid)
        // Uses the device locale; one formatter serves both trip dates and the generation time.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        return buildString {
            appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            appendLine("     נהגתי — דוח בטיחות נהיגה")
            appendLine("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            appendLine()
            appendLine("📊 מדד בטיחות (PFDI): ${"%.1f".format(pfdi)}%")
            appendLine("🚗 סה\"כ נסיעות: $count")
            appendLine("⏱️ סה\"כ זמן נהיגה: $totalMin דקות")
            appendLine("📱 סה\"כ נגיעות בטלפון: $totalTouches")
            appendLine()
            appendLine("─── פירוט נסיעות ───")
            // Lists only the first 20 sessions in the order the caller supplied.
            val recent = valid.take(20)
            recent.forEachIndexed { i, s ->
                val date = sdf.format(Date(s.startTime))
                appendLine("${i + 1}. $date | ${s.durationMinutes} דק׳ | PFDI: ${"%.0f".format(s.pfdi)}% | נגיעות: ${s.touchEvents}")
            }
            appendLine()
            appendLine("─── הופק על ידי נהגתי — drivesafe.example ───")
            appendLine("תאריך הפקה: ${sdf.format(Date())}")
        }
    }
}
