/*
 * Holds the driver's identity and vehicle details as an immutable value stored as seven string
 * entries in one private SharedPreferences file. load rebuilds a profile from those entries and
 * save writes them all in one apply call. The companion's ID and plate checks are separate helpers
 * that save does not call.
 */
package com.fenvatia.drivesafe.data

import android.content.Context

/**
 * מידע אימות הנהג ולוחית הרישוי — נשמר מקומית ב-SharedPreferences.
 */
data class DriverProfile(
    val fullName: String = "",
    val idNumber: String = "",
    val phone: String = "",
    val license: String = "",
    val carNumber: String = "",
    val insurance: String = "",
    val company: String = ""
) {
    /** האם הוזנו שם מלא, ת"ז ומספר רכב. */
    val isComplete: Boolean
        get() = fullName.isNotBlank() && idNumber.isNotBlank() && carNumber.isNotBlank()

    /**
     * Blank or whitespace-only names show a fixed placeholder instead.
     */
    val displayName: String get() = fullName.ifBlank { "לא הוגדר" }

    companion object {
        /**
         * Renaming the file or any key below makes earlier saved values unreachable, and load then
         * returns empty strings for them.
         */
        private const val PREFS_NAME = "nahagti_driver_profile"
        private const val KEY_NAME = "full_name"
        private const val KEY_ID = "id_number"
        private const val KEY_PHONE = "phone"
        private const val KEY_LICENSE = "license"
        private const val KEY_CAR = "car_number"
        private const val KEY_INSURANCE = "insurance"
        private const val KEY_COMPANY = "company"

        fun load(context: Context): DriverProfile {
            val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The elvis fallbacks turn a nullable platform result into "", so every field is
            // non-null and missing entries read as empty.
            return DriverProfile(
                fullName = p.getString(KEY_NAME, "") ?: "",
                idNumber = p.getString(KEY_ID, "") ?: "",
                phone = p.getString(KEY_PHONE, "") ?: "",
                license = p.getString(KEY_LICENSE, "") ?: "",
                carNumber = p.getString(KEY_CAR, "") ?: "",
                insurance = p.getString(KEY_INSURANCE, "") ?: "",
                company = p.getString(KEY_COMPANY, "") ?: ""
            )
        }

        fun save(context: Context, profile: DriverProfile) {
            // apply commits asynchronously to disk, while a later load in the same process already
            // sees the new values.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_NAME, profile.fullName)
                .putString(KEY_ID, profile.idNumber)
                .putString(KEY_PHONE, profile.phone)
                .putString(KEY_LICENSE, profile.license)
                .putString(KEY_CAR, profile.carNumber)
                .putString(KEY_INSURANCE, profile.insurance)
                .putString(KEY_COMPANY, profile.company)
                .apply()
        }

        /** ת"ז ישראלית — ספרת ביקורת (Luhn). */
        fun isValidIsraeliId(id: String): Boolean {
            // Input must be exactly nine digits, so shorter IDs need leading zeros added first.
            if (id.length != 9 || !id.all { it.isDigit() }) return false
            val sum = id.mapIndexed { i, c ->
                var n = c.digitToInt() * (if (i % 2 == 0) 1 else 2)
                if (n > 9) n -= 9
                n
            }.sum()
            return sum % 10 == 0
        }

        /** לוחית רישוי ישראלית — 7 או 8 ספרות. */
        fun isValidCarNumber(num: String): Boolean {
            // Only dashes and spaces are removed: "12-345-67" becomes "1234567" and passes, but
            // other separators fail.
            val clean = num.replace("-", "").replace(" ", "")
            return clean.length in 7..8 && clean.all { it.isDigit() }
        }
    }
}
