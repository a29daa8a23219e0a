/*
 * Shows one fishing spot's profile and the trips logged there, loaded from the journal repository
 * using the id passed in the launching intent. onCreate first reads that id, then builds the
 * toolbar frame and nests the detail layout inside it. It wires the edit and new-trip buttons,
 * then starts a coroutine that fetches the spot and its trips and fills the text views. The
 * companion's intent builder and onCreate share one extra key.
 */
package com.example.androidemptyproject.ui.spot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/** 钓点档案：水域、水深、底质、饵料、季节、评分与备注，以及在此钓点的历史行程 */
class SpotDetailActivity : AppCompatActivity() {

    /**
     * Defaults to 0 when the extra is missing; kept in a field so both click handlers send the
     * same id.
     */
    private var spotId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before any listener is attached, so every click sees the real id.
        spotId = intent.getLongExtra(EXTRA_ID, 0L)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "钓点档案"
        toolbar.setNavigationOnClickListener { finish() }
        // With attachToRoot set to true, inflate returns the parent container rather than the new
        // layout, so later lookups search the container, which now holds the profile views.
        val content = layoutInflater.inflate(R.layout.activity_spot_detail,
            findViewById(R.id.content), true)

        content.findViewById<TextView>(R.id.btn_edit).setOnClickListener {
            startActivity(SpotEditorActivity.intent(this, spotId))
        }
        content.findViewById<TextView>(R.id.btn_trip).setOnClickListener {
            startActivity(TripEditorActivity.intent(this, spotId = spotId))
        }

        // Tied to the activity lifecycle, so the load is cancelled if the activity is destroyed;
        // it runs only once per creation.
        lifecycleScope.launch {
            // A missing spot ends the coroutine early, leaving the placeholder title and an empty
            // history.
            val spot = this@SpotDetailActivity.journalRepository().getSpot(spotId) ?: return@launch
            toolbar.title = spot.name
            content.findViewById<TextView>(R.id.profile).text = buildString {
                append("水域：${spot.waterType}").append('\n')
                append("水深：${spot.depth}").append('\n')
                append("底质：${spot.bottom}").append('\n')
                append("饵料：${spot.bait}").append('\n')
                append("季节：${spot.season}").append('\n')
                append("评分：${spot.rating}").append('\n')
                append('\n')
                append(spot.note)
            }
            // Dates are formatted to day precision in the device's default locale and time zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val history = this@SpotDetailActivity.journalRepository().tripsForSpot(spotId)
            // No trips gives a fixed placeholder; otherwise each trip becomes one bulleted line
            // showing its date and status.
            content.findViewById<TextView>(R.id.history).text =
                if (history.isEmpty()) "暂无在此钓点的行程"
                else history.joinToString("\n") {
                    "· ${fmt.format(Date(it.dateMillis))} ${it.status}"
                }
        }
    }

    companion object {
        private const val EXTRA_ID = "id"
        fun intent(context: Context, spotId: Long): Intent =
            Intent(context, SpotDetailActivity::class.java).putExtra(EXTRA_ID, spotId)
    }
}
