/*
 * Shows today's driving summary, loaded once in onCreate with no later refresh. The top block
 * describes a single session, with its PFDI value coloured by PfdiCalculator's category. The
 * bottom block aggregates all of today's sessions through PfdiCalculator. When there are no
 * sessions, only the no-data view is shown and every other field stays unset.
 */
package com.fenvatia.drivesafe

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fenvatia.drivesafe.data.DriveRepository
import com.fenvatia.drivesafe.data.PfdiCalculator
import com.fenvatia.drivesafe.databinding.ActivitySummaryBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SummaryActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySummaryBinding
    private lateinit var repository: DriveRepository

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySummaryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        repository = DriveRepository(this)
        binding.btnBack.setOnClickListener { finish() }

        val sessions = repository.getSessionsToday()
        if (sessions.isEmpty()) {
            binding.tvNoData.visibility = android.view.View.VISIBLE
            // Returning here leaves the PFDI color and the daily totals untouched as well.
            return
        }

        // The first list element is shown as the latest session, so this depends on the order
        // getSessionsToday returns.
        val lastSession = sessions.first()
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        // ─── סשן אחרון ────────────────────────────────────────────────────
        binding.tvSessionDate.text = sdf.format(Date(lastSession.startTime))
        binding.tvSessionDuration.text = "${lastSession.durationMinutes} דקות"
        // toInt truncates rather than rounds, so a PFDI of 87.9 is shown as "87%".
        binding.tvSessionPfdi.text = "${lastSession.pfdi.toInt()}%"
        binding.tvSessionLabel.text = lastSession.pfdiLabel
        binding.tvSessionTouches.text = lastSession.touchEvents.toString()

        // This when must cover every PfdiColor value. Adding a category to that enum needs a
        // matching color branch here.
        val pfdiColorResId = when (PfdiCalculator.getPfdiColorCategory(lastSession.pfdi)) {
            PfdiCalculator.PfdiColor.GREEN -> R.color.safe_green
            PfdiCalculator.PfdiColor.AMBER -> R.color.warning_amber
            PfdiCalculator.PfdiColor.RED   -> R.color.danger_red
        }
        val pfdiColor = ContextCompat.getColor(this, pfdiColorResId)
        binding.tvSessionPfdi.setTextColor(pfdiColor)

        // ─── סיכום יומי ───────────────────────────────────────────────────
        val todayPfdi = PfdiCalculator.calculateWeightedPfdi(sessions)
        binding.tvTodayPfdi.text = "${todayPfdi.toInt()}%"
        binding.tvTodaySessions.text = "${sessions.size} נסיעות"
        binding.tvTodayMinutes.text = "${PfdiCalculator.totalDrivingMinutes(sessions)} דקות"
    }
}
