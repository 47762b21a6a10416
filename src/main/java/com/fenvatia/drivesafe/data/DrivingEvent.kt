package com.fenvatia.drivesafe.data

/**
 * אירוע בודד במהלך הנסיעה — פתיחת מסך, כניסת אפליקציה לקדימה וכו'.
 */
data class DrivingEvent(
    val timestamp: Long = System.currentTimeMillis(),
    val type: EventType,
    val appPackage: String? = null,
    val appName: String? = null,
    val durationMs: Long = 0L
) {
    enum class EventType {
        /** המסך נדלק/נפתח. */
        SCREEN_ON,
        /** המסך נכבה. */
        SCREEN_OFF,
        /** אפליקציה עלתה לקדימה (היה במצב רקע). */
        APP_FOREGROUND,
        /** תחילת הנסיעה. */
        SESSION_START,
        /** סוף הנסיעה. */
        SESSION_END
    }

    /**
     * The when covers every EventType, so adding a type requires a branch here. App events fall
     * back to package, then unknown.
     */
    fun describe(): String = when (type) {
        EventType.SCREEN_ON -> "מסך הודלק"
        EventType.SCREEN_OFF -> "מסך כובה"
        EventType.APP_FOREGROUND -> "אפליקציה: ${appName ?: appPackage ?: "לא ידוע"}"
        EventType.SESSION_START -> "תחילת נסיעה"
        EventType.SESSION_END -> "סיום נסיעה"
    }
}
