package com.fenvatia.drivesafe.data

import android.content.Context
import android.util.Base64
import com.fenvatia.drivesafe.util.Constants
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The reports' digital signature: HMAC-SHA256 under a random key made on first use and kept in the
 * app's private prefs, so edited report data can't be signed again from the printed fields.
 */
object ReportSignature {

    /** Signs (in hex) the session's fields, the driver profile and the events, after [prefix] (e.g. the report id). */
    fun sign(context: Context, s: DriveSession, profile: DriverProfile, events: List<DrivingEvent>, prefix: String = ""): String {
        // The profile and events enter as their string forms, after the session id, start, end,
        // touches and pfdi.
        val data = "$prefix${s.sessionId}|${s.startTime}|${s.endTime}|${s.touchEvents}|${s.pfdi}|$profile|$events"
        val prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // The key is created once and then reused, so signatures are stable. If the stored key is
        // removed, every later signature differs.
        val key = prefs.getString(Constants.PREFS_REPORT_KEY, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: ByteArray(32).also {
                SecureRandom().nextBytes(it)
                // apply() writes in the background, but the in-memory prefs already hold the key
                // for the next call.
                prefs.edit().putString(Constants.PREFS_REPORT_KEY, Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        // Only the first 16 of the 32 MAC bytes are kept, which gives 32 hex characters.
        return mac.doFinal(data.toByteArray()).take(16).joinToString("", transform = HexByte)
    }
}
