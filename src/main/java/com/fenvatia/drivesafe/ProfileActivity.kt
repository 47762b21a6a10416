/*
 * Lets the driver view and edit the stored profile. onCreate inflates the binding, fills the form
 * from DriverProfile.load and wires the buttons. Save runs a fixed path: collectFormData, then
 * validate, then either the first error is shown or the profile is saved and the screen closes.
 * The ID and car number fields are optional and are format-checked only when filled in.
 */
package com.fenvatia.drivesafe

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fenvatia.drivesafe.data.DriverProfile
import com.fenvatia.drivesafe.databinding.ActivityProfileBinding
import com.fenvatia.drivesafe.util.DebugLogger

class ProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProfileBinding

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // loadProfile writes into the binding's views, so it must run after binding is assigned
        // above.
        loadProfile()
        setupUI()
    }

    private fun loadProfile() {
        val profile = DriverProfile.load(this)
        binding.etFullName.setText(profile.fullName)
        binding.etIdNumber.setText(profile.idNumber)
        binding.etPhone.setText(profile.phone)
        binding.etLicense.setText(profile.license)
        binding.etCarNumber.setText(profile.carNumber)
        binding.etInsurance.setText(profile.insurance)
        binding.etCompany.setText(profile.company)
    }

    private fun setupUI() {
        binding.btnBack.setOnClickListener { finish() }

        binding.btnSave.setOnClickListener {
            val profile = collectFormData()
            val validationError = validate(profile)
            // Only the first failing rule is reported. For example, "Al" passes the blank check
            // but fails the length check (2 < 3).
            if (validationError != null) {
                binding.tvError.text = validationError
                binding.tvError.visibility = android.view.View.VISIBLE
                return@setOnClickListener
            }
            // Clears an error left over from an earlier failed attempt before saving.
            binding.tvError.visibility = android.view.View.GONE
            DriverProfile.save(this, profile)
            DebugLogger.ui("Profile saved: ${profile.fullName} / ${profile.carNumber}")
            Toast.makeText(this, "✅ הפרופיל נשמר בהצלחה", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Every field is trimmed before validation. " Dan " is therefore checked as "Dan", which is 3
     * characters and passes the length rule.
     */
    private fun collectFormData() = DriverProfile(
        fullName = binding.etFullName.text.toString().trim(),
        idNumber = binding.etIdNumber.text.toString().trim(),
        phone = binding.etPhone.text.toString().trim(),
        license = binding.etLicense.text.toString().trim(),
        carNumber = binding.etCarNumber.text.toString().trim(),
        insurance = binding.etInsurance.text.toString().trim(),
        company = binding.etCompany.text.toString().trim(),
    )

    private fun validate(profile: DriverProfile): String? {
        if (profile.fullName.isBlank()) return "יש להזין שם מלא"
        if (profile.fullName.length < 3) return "שם מלא חייב להכיל לפחות 3 תווים"

        // A blank ID skips the check entirely. The check-digit rule itself lives in
        // DriverProfile.isValidIsraeliId.
        if (profile.idNumber.isNotBlank() && !DriverProfile.isValidIsraeliId(profile.idNumber))
            return "תעודת זהות לא תקינה — 9 ספרות עם ספרת ביקורת"

        if (profile.carNumber.isNotBlank() && !DriverProfile.isValidCarNumber(profile.carNumber))
            return "מספר רכב לא תקין — 7-8 ספרות"

        return null
    }
}
