/*
 * Renders one drive session as a PDF with Android's PdfDocument and saves it in the app's external
 * files directory. generate draws fixed blocks from top to bottom: header band, report-id bar,
 * driver profile, session details, confidence banner, phone-usage table, PFDI gauge, disclaimer
 * box, signature and footer. A single PageWriter holds the shared state. Its cursorY is the
 * baseline for the next block, and each block moves it down. Its need() starts a new page when a
 * block would run into the footer area. The file is written only after the last page is finished.
 * Any exception closes the document and returns null.
 */
package com.fenvatia.drivesafe.data

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Creates a PDF driving report.
 * Includes: driver profile, session details, phone-usage events, PFDI score,
 * a system disclaimer and a digital signature.
 */
object PdfReportGenerator {

    // A4 at 72 dpi
    private const val PAGE_W      = 595
    /**
     * PAGE_W and PAGE_H are whole points and are passed straight to PdfDocument.PageInfo.Builder.
     * Every other measure here is a Float offset within that page.
     */
    private const val PAGE_H      = 842
    private const val MARGIN      = 40f
    private const val HEADER_H    = 82f
    /**
     * Height kept clear at the bottom of each page. PageWriter.need() stops content at PAGE_H -
     * MARGIN - FOOTER_H - 10 = 732, and the footer band starts at PAGE_H - FOOTER_H = 782.
     */
    private const val FOOTER_H    = 60f
    /**
     * Vertical step for one text row. text() moves down exactly this much, kv() moves down one
     * more point.
     */
    private const val LINE_H      = 16f
    private const val GAP         = 12f

    // Colors
    private const val COL_HEADER  = "#1E3A5F"
    private const val COL_ACCENT  = "#1D4ED8"   // accent blue
    private const val COL_DARK    = "#1E293B"
    private const val COL_MUTED   = "#64748B"
    private const val COL_LIGHT   = "#94A3B8"
    private const val COL_BORDER  = "#E2E8F0"
    private const val COL_BG_SEC  = "#F1F5F9"
    private const val COL_BG_LIGHT= "#F8FAFC"
    /**
     * The confidence banner and the PFDI scale both pick from these five colors, going from dark
     * green through orange to dark red as the score drops.
     */
    private const val COL_GREEN_D = "#2E7D32"
    private const val COL_GREEN   = "#059669"
    private const val COL_ORANGE  = "#F57F17"
    private const val COL_RED_W   = "#E65100"
    private const val COL_RED_D   = "#B71C1C"
    private const val COL_BODY    = "#475569"

    /**
     * The formatters are built once, when the object is first used, with the default locale of
     * that moment. dtFmt stamps the generation time, and dateFmt/timeFmt format session and event
     * timestamps.
     */
    private val dateFmt = SimpleDateFormat("dd/MM/yyyy",          Locale.getDefault())
    private val timeFmt = SimpleDateFormat("HH:mm:ss",            Locale.getDefault())
    private val dtFmt   = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())

    // ── Paint factories ───────────────────────────────────────────────────────

    private fun tp(sz: Float, c: String = COL_DARK, a: Paint.Align = Paint.Align.LEFT,
                   bold: Boolean = false, mono: Boolean = false) = Paint().apply {
        // Each call returns a new Paint, so a caller can change alpha or other settings without
        // affecting any other drawing.
        isAntiAlias = true; textSize = sz
        // mono takes priority over the default face. When both flags are set, the monospace face
        // is made bold instead of ignoring bold.
        typeface = when { mono && bold -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                          mono         -> Typeface.MONOSPACE
                          bold         -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                          else         -> Typeface.DEFAULT }
        color = Color.parseColor(c); textAlign = a
    }
    /**
     * Solid fill paint, used for bands, stripes and badges.
     */
    private fun fp(col: String) = Paint().apply {
        isAntiAlias = true; color = Color.parseColor(col); style = Paint.Style.FILL
    }
    /**
     * Outline paint. The width is in points and the color defaults to the light border gray.
     */
    private fun lp(w: Float, col: String = COL_BORDER) = Paint().apply {
        isAntiAlias = true; color = Color.parseColor(col); strokeWidth = w; style = Paint.Style.STROKE
    }

    // ── Shield icon ───────────────────────────────────────────────────────────

    private fun drawShield(c: Canvas, cx: Float, cy: Float, s: Float) {
        // The shield fits inside a box 0.8·s wide and s tall around (cx, cy). For example, s=36 at
        // cy=41 spans y 23 to 59. A white chevron and a dot are drawn on top of it.
        val p = Paint().apply { isAntiAlias = true; color = Color.parseColor(COL_ACCENT); style = Paint.Style.FILL }
        val pp = Path().apply {
            moveTo(cx, cy - s*0.5f); lineTo(cx+s*0.4f, cy-s*0.3f); lineTo(cx+s*0.4f, cy+s*0.1f)
            quadTo(cx+s*0.3f, cy+s*0.4f, cx, cy+s*0.5f); quadTo(cx-s*0.3f, cy+s*0.4f, cx-s*0.4f, cy+s*0.1f)
            lineTo(cx-s*0.4f, cy-s*0.3f); close()
        }
        c.drawPath(pp, p)
        val c2 = Paint().apply { isAntiAlias = true; color = Color.WHITE; style = Paint.Style.STROKE
            strokeWidth = s*0.08f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        val a = Path().apply { moveTo(cx-s*0.12f, cy+s*0.1f); lineTo(cx, cy-s*0.15f)
            lineTo(cx+s*0.12f, cy+s*0.1f) }
        c.drawPath(a, c2)
        val d = Paint().apply { isAntiAlias = true; color = Color.WHITE; style = Paint.Style.FILL }
        c.drawCircle(cx, cy+s*0.25f, s*0.04f, d)
    }

    // ── Entry point ───────────────────────────────────────────────────────────

    fun generate(
        context: Context,
        session: DriveSession,
        events: List<DrivingEvent>,
        driverStatusText: String = "לא זוהה",
        btDeviceName: String? = null,
        isLiveSession: Boolean = false,
    ): File? {
        // The document is closed on both the success path and the failure path.
        val doc = PdfDocument()
        // PageWriter starts page 1 in its init, so pw.canvas can be drawn on right away.
        val pw  = PageWriter(doc)

        try {
            // ══════════════════════════════════════════════════════════════
            // HEADER BAND
            // ══════════════════════════════════════════════════════════════
            pw.canvas.drawRect(0f, 0f, PAGE_W.toFloat(), HEADER_H, fp(COL_HEADER))
            // A 2-point accent strip across the bottom edge of the header band.
            pw.canvas.drawRect(0f, HEADER_H-2f, PAGE_W.toFloat(), HEADER_H, fp(COL_ACCENT))

            // Shield centered at x=52, y=41, 36 points tall, so it stays inside the 82-point band.
            drawShield(pw.canvas, MARGIN+12f, HEADER_H/2f, 36f)

            // The titles are centered at 312.5 instead of 297.5, which moves them right and away
            // from the shield.
            pw.canvas.drawText("נהגתי", PAGE_W/2f+15f, 33f,
                tp(22f, "#FFFFFF", Paint.Align.CENTER, bold=true))
            pw.canvas.drawText("דוח תיעוד נהיגה דיגיטלי  ·  Nahagti", PAGE_W/2f+15f, 51f,
                tp(10f, "#B0C4DE", Paint.Align.CENTER))
            pw.canvas.drawText("drivereport.example", PAGE_W/2f+15f, 66f,
                tp(8.5f, "#8FACC4", Paint.Align.CENTER))

            // The badge covers x 445 to 547 and y 56 to 73. Its label is centered at 555-59 = 496,
            // the badge's horizontal midpoint, with a baseline of 68.5.
            if (isLiveSession) {
                val br = RectF(PAGE_W-MARGIN-110f, HEADER_H-26f, PAGE_W-MARGIN-8f, HEADER_H-9f)
                pw.canvas.drawRoundRect(br, 8f, 8f, fp(COL_RED_W))
                pw.canvas.drawText("● נסיעה פעילה", PAGE_W-MARGIN-59f, HEADER_H-13.5f,
                    tp(8.5f, "#FFFFFF", Paint.Align.CENTER, bold=true))
            }
            // The first content starts 14 points below the header, at y 96.
            pw.cursorY = HEADER_H + 14f

            // ── Report meta bar ──────────────────────────────────────────
            val reportId = genId(session)
            // The bar is 28 points tall and holds two 8.5-point lines at +11 and +23. Moving down
            // 36 leaves an 8-point gap.
            pw.canvas.drawRect(RectF(MARGIN, pw.cursorY, pw.rightX, pw.cursorY+28f), fp(COL_BG_LIGHT))
            // The strings put the value before the label text, and both are right-aligned at x
            // 547.
            pw.canvas.drawText("$reportId   :מזהה דוח", pw.rightX-8f, pw.cursorY+11f,
                tp(8.5f, COL_MUTED, Paint.Align.RIGHT))
            pw.canvas.drawText("${dtFmt.format(Date())}   :תאריך הפקה", pw.rightX-8f, pw.cursorY+23f,
                tp(8.5f, COL_MUTED, Paint.Align.RIGHT))
            pw.cursorY += 36f

            // ══════════════════════════════════════════════════════════════
            // DRIVER PROFILE
            // ══════════════════════════════════════════════════════════════
            val profile = DriverProfile.load(context)
            pw.section("פרטי הנהג")
            // Name and car number always get a row, with a fallback text when blank. Every other
            // profile field gets a row only when it is non-blank.
            pw.kv(":שם מלא", profile.fullName.ifBlank { "לא הוגדר" })
            if (profile.idNumber.isNotBlank())   pw.kv(":תעודת זהות", profile.idNumber)
            if (profile.phone.isNotBlank())       pw.kv(":טלפון", profile.phone)
            if (profile.license.isNotBlank())     pw.kv(":רישיון נהיגה", profile.license)
            pw.kv(":מספר רכב", profile.carNumber.ifBlank { "לא הוגדר" })
            if (profile.insurance.isNotBlank())   pw.kv(":חברת ביטוח", profile.insurance)
            if (profile.company.isNotBlank())     pw.kv(":חברה / צי", profile.company)
            pw.gap(GAP/3)

            // ══════════════════════════════════════════════════════════════
            // SESSION DETAILS
            // ══════════════════════════════════════════════════════════════
            pw.section("פרטי הנסיעה")
            pw.kv(":תאריך",         dateFmt.format(Date(session.startTime)))
            pw.kv(":שעת התחלה",    timeFmt.format(Date(session.startTime)))
            // An endTime of 0 or less is treated as an ongoing drive, and the value is shown bold
            // in the warning color.
            if (session.endTime > 0)
                pw.kv(":שעת סיום",    timeFmt.format(Date(session.endTime)))
            else
                pw.kv(":שעת סיום", "פעילה כעת", COL_RED_W, true)
            // See fmtDur. For example, 125 seconds gives 2 minutes and 5 seconds.
            pw.kv(":משך הנסיעה",   fmtDur(session.drivingSeconds))
            // Speeds are cut down with toInt (87.9 shows as 87). A row appears only when the value
            // is above zero.
            if (session.avgSpeedKmh > 0f)
                pw.kv(":מהירות ממוצעת", "${session.avgSpeedKmh.toInt()} קמ\"ש")
            if (session.maxSpeedKmh > 0f)
                pw.kv(":מהירות מרבית",  "${session.maxSpeedKmh.toInt()} קמ\"ש")
            pw.kv(":זיהוי נהג", driverStatusText)
            // A null name skips the row entirely. An empty string still prints one.
            if (btDeviceName != null)
                pw.kv(":BT רכב", btDeviceName)

            // ── Confidence banner ─────────────────────────────────────────
            val conf    = session.drivingConfidence
            val anchors = session.activeAnchors
            // Thresholds are checked from the top down. For example, confidence 80 fails >=90 and
            // passes >=75, so it is orange with a "●" icon.
            val cc = when {
                conf >= 90 -> COL_GREEN_D; conf >= 75 -> COL_ORANGE
                conf >= 50 -> COL_RED_W;   else       -> COL_RED_D
            }
            val ci = when { conf >= 90 -> "✓"; conf >= 75 -> "●"; conf >= 50 -> "▲"; else -> "✕" }
            pw.gap(GAP/3)
            // Glow background pill
            val pillR = RectF(MARGIN+30f, pw.cursorY-2f, pw.rightX-30f, pw.cursorY+20f)
            // alpha is set after color, so it replaces the color's alpha. The result is a faint
            // fill (18/255) and a stronger outline (70/255) in the same hue.
            pw.canvas.drawRoundRect(pillR, 10f, 10f,
                Paint().apply { isAntiAlias = true; color = Color.parseColor(cc); alpha = 18; style = Paint.Style.FILL })
            pw.canvas.drawRoundRect(pillR, 10f, 10f,
                Paint().apply { isAntiAlias = true; color = Color.parseColor(cc); alpha = 70; style = Paint.Style.STROKE; strokeWidth = 0.8f })
            pw.canvas.drawText(
                "$ci  ביטחון נהיגה: $conf%  —  ${session.confidenceLabel}",
                PAGE_W/2f, pw.cursorY+13f, tp(10f, cc, Paint.Align.CENTER, bold=true))
            // Moves down 26, past the pill and into the next row.
            pw.cursorY += LINE_H+10f

            // The anchors line is drawn only when there is at least one anchor, and it takes one
            // extra LINE_H.
            if (anchors.isNotEmpty()) {
                pw.canvas.drawText(
                    "עוגנים: ${anchors.joinToString("  ·  ") { anchorLabel(it) }}",
                    PAGE_W/2f, pw.cursorY,
                    tp(8.5f, COL_MUTED, Paint.Align.CENTER))
                pw.cursorY += LINE_H
            }
            pw.gap(GAP/3)

            // ══════════════════════════════════════════════════════════════
            // PHONE USAGE SUMMARY
            // ══════════════════════════════════════════════════════════════
            pw.section("שימוש בטלפון בזמן הנהיגה")
            // Only SCREEN_ON events are counted for screen-ons. Only APP_FOREGROUND events feed
            // the app count and the table below.
            val screenOnCount = events.count { it.type == DrivingEvent.EventType.SCREEN_ON }
            val appEvents     = events.filter { it.type == DrivingEvent.EventType.APP_FOREGROUND }
            // distinct() keeps one null entry if some events have no package, so the count can
            // include it. With no app events the count shows "0".
            val uniqueApps    = appEvents.map { it.appPackage }.distinct()

            pw.canvas.drawText(
                "אפליקציות: ${if (appEvents.isEmpty()) "0" else uniqueApps.size.toString()}" +
                "     |     הדלקות מסך: $screenOnCount" +
                "     |     נגיעות: ${session.touchEvents}",
                PAGE_W/2f, pw.cursorY,
                tp(9.5f, COL_BODY, Paint.Align.CENTER))
            pw.cursorY += 22f

            if (appEvents.isNotEmpty()) {
                // Table columns: time right-aligned at 533, app name right-aligned at 463,
                // duration left-aligned at 62.
                val tL = MARGIN+12f; val tR = pw.rightX-12f
                // Reserves room for the 18-point header plus one row, so the header never ends a
                // page alone.
                pw.need(LINE_H*2+10f)
                pw.canvas.drawRoundRect(RectF(tL, pw.cursorY, tR, pw.cursorY+18f), 3f, 3f, fp(COL_HEADER))
                pw.canvas.drawText("שעה",   tR-10f,  pw.cursorY+13f, tp(8.5f,"#FFFFFF",Paint.Align.RIGHT,true))
                pw.canvas.drawText("אפליקציה", tR-80f, pw.cursorY+13f, tp(8.5f,"#FFFFFF",Paint.Align.RIGHT,true))
                pw.canvas.drawText("משך",  tL+10f,  pw.cursorY+13f, tp(8.5f,"#FFFFFF",Paint.Align.LEFT,true))
                // Skips the header height and a 2-point gap. The first row's baseline then falls
                // inside its stripe.
                pw.cursorY += 18f+2f
                appEvents.forEachIndexed { i, ev ->
                    pw.need(16f+2f)
                    // Even rows (i=0, 2, …) get a 16-point stripe from baseline-11 to baseline+5.
                    // That matches the 16-point row step, so stripes touch with no gap.
                    if (i%2 == 0) pw.canvas.drawRect(tL, pw.cursorY-11f, tR, pw.cursorY+5f, fp(COL_BG_LIGHT))
                    val t   = timeFmt.format(Date(ev.timestamp))
                    // Display name falls back to the package name, then to a dash when both are
                    // null.
                    val nm  = ev.appName ?: ev.appPackage ?: "—"
                    // A duration of 0 or less shows a dash instead of a formatted time.
                    val d   = if (ev.durationMs > 0) fmtDurMs(ev.durationMs) else "—"
                    pw.canvas.drawText(t,  tR-10f, pw.cursorY, tp(9f,COL_BODY,Paint.Align.RIGHT))
                    pw.canvas.drawText(nm, tR-80f, pw.cursorY, tp(9.5f,COL_DARK,Paint.Align.RIGHT,true))
                    pw.canvas.drawText(d,  tL+10f, pw.cursorY, tp(9f,COL_MUTED,Paint.Align.LEFT))
                    pw.cursorY += 16f
                }
                // The cursor has already moved 16 past the last baseline, so the closing rule
                // falls 8 points below that row's text.
                pw.canvas.drawLine(tL, pw.cursorY-8f, tR, pw.cursorY-8f, lp(0.5f))
            }
            pw.gap()

            // ══════════════════════════════════════════════════════════════
            // PFDI SCORE — Phone-Free Driving Index
            // Gauge design
            // ══════════════════════════════════════════════════════════════
            pw.section("ציון PFDI — Phone-Free Driving Index")
            pw.gap(10f)
            // The gauge uses 100 points plus the rating lines. Asking for 110 keeps the circle
            // from being split across a page break.
            pw.need(110f)

            // The same PFDI value gives an Int color for the circle paints and a hex string for
            // the text through tp.
            val pcol = pfdiColor(session.pfdi)
            val cx   = PAGE_W / 2f
            // The circle is centered at cursorY+42. The 28-point percentage uses baseline
            // center+12 so it sits roughly in the middle of the circle.
            val cr   = 42f   // gauge radius

            // Outer glow ring
            pw.canvas.drawCircle(cx, pw.cursorY + cr, cr + 5f,
                Paint().apply { isAntiAlias = true; color = pcol; alpha = 12; style = Paint.Style.FILL })
            // Filled circle background
            pw.canvas.drawCircle(cx, pw.cursorY + cr, cr,
                Paint().apply { isAntiAlias = true; color = pcol; alpha = 22; style = Paint.Style.FILL })
            // Ring outline
            pw.canvas.drawCircle(cx, pw.cursorY + cr, cr,
                Paint().apply { isAntiAlias = true; color = pcol; style = Paint.Style.STROKE; strokeWidth = 3f })

            // Centered percentage inside circle
            pw.canvas.drawText("${session.pfdi.toInt()}%", cx, pw.cursorY + cr + 12f,
                tp(28f, pfdiHex(session.pfdi), Paint.Align.CENTER, bold=true))

            // Moves down 84+16 = 100. The glow ring ends at +89, so the rating line starts clear
            // of it.
            pw.cursorY += cr * 2 + 16f

            // ratingText, ratingStars and pfdiHex share the 95/85/70/50 thresholds, so words,
            // stars and color always agree.
            pw.canvas.drawText("${ratingText(session.pfdi)}  ${ratingStars(session.pfdi)}",
                cx, pw.cursorY,
                tp(13f, pfdiHex(session.pfdi), Paint.Align.CENTER, bold=true))
            pw.cursorY += LINE_H+2f

            pw.canvas.drawText(
                "ביטחון נהיגה: ${session.drivingConfidence}%  ·  PFDI: ${session.pfdi.toInt()}%",
                cx, pw.cursorY,
                tp(9f, COL_MUTED, Paint.Align.CENTER))
            pw.cursorY += LINE_H
            pw.gap()

            // ══════════════════════════════════════════════════════════════
            // DISCLAIMER BOX
            // ══════════════════════════════════════════════════════════════
            pw.need(50f + LINE_H*7)  // keep the whole disclaimer box above the footer
            pw.section("הצהרת מערכת")

            // The top of the box is recorded before any text is drawn. Its bottom is taken from
            // the cursor after the last line, so the frame fits whichever branch ran below.
            val dTop = pw.cursorY - 4f
            pw.text("מערכת נהגתי (Nahagti) תיעדה את הפעילות הדיגיטלית",
                tp(10f, COL_BODY, Paint.Align.RIGHT))
            pw.text(".על מכשיר זה במהלך חלון הזמן המפורט לעיל",
                tp(10f, COL_BODY, Paint.Align.RIGHT))
            pw.gap(LINE_H*0.3f)

            // This branch uses only two cut points, 95 and 70. A PFDI of 90 is "very good" on the
            // gauge but gets the middle, limited-use text here.
            if (session.pfdi >= 95f) {
                pw.text("לא זוהתה אינטראקציה משמעותית עם אפליקציות ✓",
                    tp(10.5f, COL_GREEN_D, Paint.Align.RIGHT, bold=true))
                pw.text(".הודעות, רשתות חברתיות, או הקלדת טקסט",
                    tp(10f, COL_GREEN, Paint.Align.RIGHT))
            } else if (session.pfdi >= 70f) {
                pw.text("זוהה שימוש מוגבל בטלפון בזמן נהיגה  ●",
                    tp(10.5f, COL_ORANGE, Paint.Align.RIGHT, bold=true))
                pw.text(".'פירוט מלא מופיע בסעיף 'שימוש בטלפון",
                    tp(10f, COL_BODY, Paint.Align.RIGHT))
            } else {
                pw.text("זוהה שימוש בטלפון בזמן נהיגה כמפורט לעיל  ▲",
                    tp(10.5f, COL_RED_D, Paint.Align.RIGHT, bold=true))
            }

            pw.gap(LINE_H*0.3f)
            pw.text("נתונים אלו נרשמו אוטומטית על ידי האפליקציה",
                tp(9f, COL_MUTED, Paint.Align.RIGHT))
            pw.text(".ואינם ניתנים לעריכה לאחר ההקלטה",
                tp(9f, COL_MUTED, Paint.Align.RIGHT))

            // Box
            pw.canvas.drawRoundRect(
                RectF(MARGIN+12f, dTop-4f, pw.rightX-12f, pw.cursorY+2f),
                4f, 4f, lp(0.7f, COL_BORDER))

            pw.gap()

            // ══════════════════════════════════════════════════════════════
            // SECURITY SIGNATURE
            // ══════════════════════════════════════════════════════════════
            val sig = genSig(context, reportId, session, profile, events)
            // A 7.5-point monospace line centered on the page at the current cursor.
            pw.canvas.drawText("חתימה דיגיטלית: $sig",
                PAGE_W/2f, pw.cursorY,
                tp(7.5f, COL_LIGHT, Paint.Align.CENTER, mono=true))
            pw.cursorY += LINE_H

            // ══════════════════════════════════════════════════════════════
            // FOOTER — drawn at the bottom of the last page
            // ══════════════════════════════════════════════════════════════
            pw.need(FOOTER_H+10f)
            // ft = 842-60 = 782, so the band fills the last 60 points of the page.
            val ft = PAGE_H - FOOTER_H

            // Footer background band
            pw.canvas.drawRect(0f, ft, PAGE_W.toFloat(), PAGE_H.toFloat(),
                fp(COL_HEADER))
            pw.canvas.drawRect(0f, ft, PAGE_W.toFloat(), ft+2f,
                fp(COL_ACCENT))

            // Legal disclaimer
            pw.canvas.drawText(
                "הערה משפטית: דוח זה מתעד פעילות דיגיטלית על המכשיר בלבד. אין בו הוכחה להחזקה פיזית של המכשיר.",
                PAGE_W/2f, ft+18f,
                tp(6.5f, "#8FACC4", Paint.Align.CENTER))
            pw.canvas.drawText(
                ".המידע מוצג כתיעוד אובייקטיבי לשימוש עצמי בלבד",
                PAGE_W/2f, ft+29f,
                tp(6.5f, "#8FACC4", Paint.Align.CENTER))
            pw.canvas.drawText(
                "Nahagti v1.0  ·  drivereport.example  ·  info@drivereport.example",
                PAGE_W/2f, ft+46f,
                tp(8f, "#B0C4DE", Paint.Align.CENTER))
            // An 8-point shield centered 55 points into the footer band, below the text lines.
            drawShield(pw.canvas, PAGE_W/2f, ft+55f, 8f)

            // Draws the page number and finishes the open page. PdfDocument cannot write while a
            // page is still open, so this must come before writeTo.
            pw.finish()

            // The file name includes the current time in milliseconds, so each export creates a
            // separate file.
            val file = File(context.getExternalFilesDir(null), "Nahagti_Report_${System.currentTimeMillis()}.pdf")
            // use closes the stream even if writeTo throws. The exception then reaches the catch
            // below.
            FileOutputStream(file).use { doc.writeTo(it) }
            doc.close()
            return file

        } catch (_: Exception) {
            // Any failure while drawing or writing gives null. The document is closed here as
            // well.
            doc.close(); return null
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun pfdiColor(p: Float): Int = Color.parseColor(pfdiHex(p))
    /**
     * Bands from the top: >=95 dark green, >=85 olive, >=70 orange, >=50 deep orange, otherwise
     * dark red. For example, 84.9 is orange.
     */
    private fun pfdiHex(p: Float): String = when {
        p >= 95 -> COL_GREEN_D
        p >= 85 -> "#558B2F"
        p >= 70 -> COL_ORANGE
        p >= 50 -> COL_RED_W
        else    -> COL_RED_D
    }
    /**
     * Same bands as pfdiHex, so each label pairs with its color.
     */
    private fun ratingText(p: Float): String = when {
        p >= 95 -> "מצוין"; p >= 85 -> "טוב מאוד"
        p >= 70 -> "טוב";   p >= 50 -> "צריך שיפור"; else -> "מסוכן"
    }
    /**
     * One filled star per band, from five at >=95 down to one below 50.
     */
    private fun ratingStars(p: Float): String = when {
        p >= 95 -> "★★★★★"; p >= 85 -> "★★★★☆"
        p >= 70 -> "★★★☆☆"; p >= 50 -> "★★☆☆☆"; else -> "★☆☆☆☆"
    }
    /**
     * The id is built from the start time and the low 16 bits of the session id's hash in
     * uppercase hex. For example, a hash of 0x1234ABCD gives "ABCD", and 0x000000FF gives "FF",
     * with no zero padding. Different sessions can share the hash part.
     */
    private fun genId(s: DriveSession): String {
        val d = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(Date(s.startTime))
        val h = (s.sessionId.hashCode() and 0xFFFF).toString(16).uppercase()
        return "NH-$d-$h"
    }
    /**
     * Delegates the work to ReportSignature.sign, and the report id plus "|" is passed as the
     * prefix.
     */
    private fun genSig(context: Context, id: String, s: DriveSession, profile: DriverProfile, events: List<DrivingEvent>): String {
        return ReportSignature.sign(context, s, profile, events, prefix = "$id|")
    }
    /**
     * Whole minutes and leftover seconds. For example, 125 becomes 2 minutes and 5 seconds, and 59
     * shows only seconds.
     */
    private fun fmtDur(sec: Int): String {
        val m = sec / 60; val s = sec % 60
        return if (m > 0) "$m דקות $s שניות" else "$s שניות"
    }
    /**
     * Milliseconds are cut down to whole seconds first. For example, 90,500 ms becomes 90 s and
     * then 1 minute 30 seconds, and 59,999 ms shows 59 seconds.
     */
    private fun fmtDurMs(ms: Long): String {
        val sec = ms / 1000
        return if (sec < 60) "$sec שניות" else "${sec/60} דק׳ ${sec%60} שנ׳"
    }

    // ── PageWriter ────────────────────────────────────────────────────────────

    private class PageWriter(val doc: PdfDocument) {
        /**
         * Used both as the PdfDocument page number and as the printed page label. need()
         * increments it before each new page.
         */
        var pageNumber = 1
        /**
         * Baseline for the next drawing. Every helper reads it and moves it down.
         */
        var cursorY    = MARGIN
        /**
         * Lets the first page start at MARGIN and later pages 12 points lower.
         */
        var first      = true
        /**
         * rightX = 555. The right-to-left layout anchors labels, titles and the table at this
         * edge.
         */
        val rightX     = PAGE_W - MARGIN
        val contentWidth get() = rightX - MARGIN
        lateinit var page:   PdfDocument.Page
        lateinit var canvas: Canvas

        /**
         * Opens page 1 immediately, so canvas and page are set before any member reads them.
         */
        init { newPage() }

        private fun newPage() {
            // Each page is A4 at 595×842 points and numbered with the current pageNumber.
            page   = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber).create())
            canvas = page.canvas
            cursorY = if (first) MARGIN else MARGIN+12f
            first  = false
        }
        /**
         * Limit = 842-40-60-10 = 732. For example, cursorY 720 with h=18 gives 738, which is over
         * the limit, so the page is finished and a new one starts at y 52.
         */
        fun need(h: Float) {
            val limit = PAGE_H - MARGIN - FOOTER_H - 10f
            if (cursorY + h > limit) { finish(); pageNumber++; newPage() }
        }
        /**
         * Prints the page number just above the footer area at y 774, then closes the page. Once
         * finished, the canvas must not be drawn on again.
         */
        fun finish() {
            canvas.drawText("$pageNumber עמוד", PAGE_W/2f, PAGE_H-FOOTER_H-8f,
                tp(7.5f, COL_LIGHT, Paint.Align.CENTER))
            doc.finishPage(page)
        }
        /**
         * Draws at the current baseline, right-aligned by default, and moves down one LINE_H. It
         * never calls need(), so the caller must reserve space first.
         */
        fun text(s: String, p: Paint = tp(10.5f,COL_BODY,Paint.Align.RIGHT), x: Float = rightX) {
            canvas.drawText(s, x, cursorY, p); cursorY += LINE_H
        }
        /**
         * Draws a full-width rule and moves down only 2 points.
         */
        fun line(p: Paint = lp(0.5f)) {
            canvas.drawLine(MARGIN, cursorY, rightX, cursorY, p); cursorY += 2f
        }
        /**
         * Empty space with no page check. The following section() or need() handles any page
         * overflow.
         */
        fun gap(a: Float = GAP) { cursorY += a }

        /**
         * Asks for 50 points, then adds 10 before drawing. The band runs from -4 to +22 with a
         * dark 4-point tab at the right edge. A section header uses 40 points in total.
         */
        fun section(title: String) {
            need(50f); gap(10f)
            canvas.drawRect(RectF(MARGIN, cursorY-4f, rightX, cursorY+22f), fp(COL_BG_SEC))
            canvas.drawRect(rightX-4f, cursorY-4f, rightX, cursorY+22f, fp(COL_HEADER))
            canvas.drawText(title, rightX-12f, cursorY+14f, tp(12f,COL_HEADER,Paint.Align.RIGHT,bold=true))
            cursorY += 30f
        }

        /**
         * The label is right-aligned at 555 and the value at 435, giving a fixed 120-point label
         * column. Long labels can overlap the value. Each row reserves and uses 17 points.
         */
        fun kv(label: String, value: String, vc: String=COL_DARK, vb: Boolean=false) {
            need(LINE_H+2f)
            canvas.drawText(label, rightX, cursorY, tp(10f,COL_MUTED,Paint.Align.RIGHT))
            canvas.drawText(value, rightX-120f, cursorY, tp(10.5f,vc,Paint.Align.RIGHT,vb))
            cursorY += LINE_H+1f
        }
    }
}
