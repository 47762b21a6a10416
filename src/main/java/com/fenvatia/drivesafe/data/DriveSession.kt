package com.fenvatia.drivesafe.data

import java.util.UUID

/**
 * נסיעה אחת — זמני נהיגה, נגיעות, מהירויות והעוגנים שאימתו אותה.
 * endTime הוא 0 כל עוד הנסיעה פעילה.
 */
data class DriveSession(
    val sessionId: String = UUID.randomUUID().toString(),
    val startTime: Long,
    val endTime: Long = 0L,
    val drivingSeconds: Int = 0,
    val phoneFreeSeconds: Int = 0,
    val touchEvents: Int = 0,
    val maxSpeedKmh: Float = 0f,
    val avgSpeedKmh: Float = 0f,
    val anchorGps: Boolean = false,
    val anchorBtCar: Boolean = false,
    val anchorCharging: Boolean = false,
    val anchorVibration: Boolean = false
) {
    /** אחוז זמן הנהיגה ללא טלפון; 100 כשאין זמן נהיגה. */
    val pfdi: Float
        get() = if (drivingSeconds <= 0) 100f
        else (phoneFreeSeconds.toFloat() / drivingSeconds * 100f).coerceIn(0f, 100f)

    val pfdiLabel: String
        get() = when {
            pfdi >= 95 -> "מצוין"
            pfdi >= 85 -> "טוב מאוד"
            pfdi >= 70 -> "טוב"
            pfdi >= 50 -> "צריך שיפור"
            else -> "מסוכן"
        }

    val durationMinutes: Int get() = drivingSeconds / 60

    /** נסיעה שהסתיימה. */
    val isValid: Boolean get() = endTime > startTime

    val activeAnchors: List<String>
        get() = listOfNotNull(
            ANCHOR_GPS.takeIf { anchorGps },
            ANCHOR_BT_CAR.takeIf { anchorBtCar },
            ANCHOR_CHARGING.takeIf { anchorCharging },
            ANCHOR_VIBRATION.takeIf { anchorVibration }
        )

    /** ביטחון שזו נסיעה אמיתית, 0–100: GPS 50, BT רכב 25, טעינה 15, רעידות 10. */
    val drivingConfidence: Int
        get() = (if (anchorGps) 50 else 0) + (if (anchorBtCar) 25 else 0) +
                (if (anchorCharging) 15 else 0) + (if (anchorVibration) 10 else 0)

    val confidenceLabel: String
        get() = when {
            drivingConfidence >= 90 -> "גבוה מאוד"
            drivingConfidence >= 75 -> "גבוה"
            drivingConfidence >= 50 -> "בינוני"
            else -> "נמוך"
        }

    companion object {
        const val ANCHOR_GPS = "GPS"
        const val ANCHOR_BT_CAR = "BT_CAR"
        const val ANCHOR_CHARGING = "CHARGING"
        const val ANCHOR_VIBRATION = "VIBRATION"
    }
}

/** תווית העוגן כפי שהיא מוצגת בהתראה. */
fun anchorLabel(anchor: String): String = when (anchor) {
    DriveSession.ANCHOR_BT_CAR -> "BT"
    DriveSession.ANCHOR_CHARGING -> "טעינה"
    DriveSession.ANCHOR_VIBRATION -> "רעידות"
    else -> anchor
}
