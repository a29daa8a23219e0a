/*
 * Shows a form for creating or editing a trip and its catch rows, and writes the result through
 * journalRepository. onCreate inflates the form and adds one starting catch row. A coroutine then
 * loads the spots into the spot dropdown, applies any preset spot, and, when a trip id was passed,
 * has loadTrip fill the fields and rebuild the rows. The chosen spot is kept in selectedSpotIndex,
 * an index into spots that is one less than the dropdown position, because the first label stands
 * for no spot. save reads every view back into a TripEntity and a CatchEntity list, stores them
 * and closes the screen, and callers start it through the companion's intent builder.
 */
package com.example.androidemptyproject.ui.journal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class TripEditorActivity : AppCompatActivity() {

    /**
     * 0 means a new trip; a positive value is the id passed in, and it is written back as the
     * TripEntity id on save.
     */
    private var tripId: Long = 0L
    private lateinit var catchesContainer: LinearLayout
    private lateinit var spotPicker: MaterialAutoCompleteTextView
    private lateinit var periodPicker: MaterialAutoCompleteTextView
    private var spots: List<SpotEntity> = emptyList()
    private var spotLabels: List<String> = emptyList()
    /**
     * Points into spots, not spotLabels; -1 means no stored spot, and spots.getOrNull in save
     * turns -1 into a null spotId.
     */
    private var selectedSpotIndex: Int = -1
    /** The stored trip being edited; its date and creation time are kept on save. */
    private var original: TripEntity? = null

    /**
     * A stored period that is not in this list loads as the first entry, while a blank picker is
     * saved as the last entry.
     */
    private val periods = listOf("清晨", "白天", "午后", "傍晚", "夜间", "未标注")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "记出钓"
        toolbar.setNavigationOnClickListener { finish() }

        val content = findViewById<ViewGroup>(R.id.content)
        val root = layoutInflater.inflate(R.layout.activity_trip_editor, content, false)
        content.addView(root)

        catchesContainer = root.findViewById(R.id.catches_container)
        spotPicker = root.findViewById(R.id.spot_picker)
        periodPicker = root.findViewById(R.id.period)
        setupDropdown(periodPicker, periods, 0)

        val presetSpecies = intent.getStringExtra(EXTRA_SPECIES)
        tripId = intent.getLongExtra(EXTRA_TRIP_ID, 0L)
        val presetSpotId = intent.getLongExtra(EXTRA_SPOT_ID, 0L)

        // Every added row is prefilled with the preset species, not just the first one.
        root.findViewById<MaterialButton>(R.id.btn_add_catch).setOnClickListener {
            addCatchRow(presetSpecies)
        }
        // Gives a new trip one row right away; loadTrip clears it when an existing trip is opened.
        addCatchRow(presetSpecies)

        root.findViewById<MaterialButton>(R.id.btn_save_ended).setOnClickListener { save("ended", root) }
        root.findViewById<MaterialButton>(R.id.btn_save_draft).setOnClickListener { save("draft", root) }

        // Spots arrive asynchronously, so a save before this finishes sees an empty spots list and
        // stores a null spotId.
        lifecycleScope.launch {
            val repo = journalRepository()
            spots = repo.getSpots()
            spotLabels = listOf("不选已有钓点") + spots.map { it.name }
            setupDropdown(spotPicker, spotLabels, 0)
            // The first label means "no spot", so labels are shifted by one against spots
            spotPicker.setOnItemClickListener { _, _, position, _ ->
                selectedSpotIndex = position - 1
            }
            // Runs before loadTrip, so a loaded trip whose spotId matches a spot replaces this
            // preset selection.
            if (presetSpotId > 0) {
                val index = spots.indexOfFirst { it.id == presetSpotId }
                if (index >= 0) {
                    selectedSpotIndex = index
                    // Labels are shifted by one, so the spot at index 2 shows label 3.
                    spotPicker.setText(spotLabels[index + 1], false)
                }
            }
            // Runs only after spots and spotLabels are set, so loadTrip can match the trip's
            // spotId against them.
            if (tripId > 0) loadTrip(root)
        }
    }

    /**
     * Shows items[defaultIndex] without filtering the list; the index is clamped, so 7 on six
     * items picks the last one, and an empty list leaves the text unchanged.
     */
    private fun setupDropdown(picker: MaterialAutoCompleteTextView, items: List<String>, defaultIndex: Int) {
        picker.setAdapter(ArrayAdapter(this, R.layout.item_dropdown, items))
        if (items.isNotEmpty()) {
            picker.setText(items[defaultIndex.coerceIn(items.indices)], false)
        }
    }

    /**
     * If no trip is found it returns early, so original stays null and save stamps new times while
     * still writing tripId.
     */
    private suspend fun loadTrip(root: View) {
        val trip = journalRepository().getTripWithCatches(tripId) ?: return
        original = trip.trip
        root.findViewById<TextInputEditText>(R.id.spot_name).setText(trip.trip.spotNameSnapshot)
        // A duration of 0 shows as blank, and save turns blank back into 0.
        root.findViewById<TextInputEditText>(R.id.duration).setText(if (trip.trip.durationMinutes > 0) trip.trip.durationMinutes.toString() else "")
        root.findViewById<TextInputEditText>(R.id.method).setText(trip.trip.method)
        root.findViewById<TextInputEditText>(R.id.bait).setText(trip.trip.bait)
        root.findViewById<TextInputEditText>(R.id.remark).setText(trip.trip.remark)
        // tags is the comma-joined string that save writes, so contains finds each tag as a
        // substring.
        root.findViewById<Chip>(R.id.tag_night).setChecked(trip.trip.tags.contains("night"))
        root.findViewById<Chip>(R.id.tag_match).setChecked(trip.trip.tags.contains("match"))
        val periodIndex = periods.indexOf(trip.trip.timePeriod).coerceAtLeast(0)
        periodPicker.setText(periods[periodIndex], false)

        val spotId = trip.trip.spotId
        if (spotId != null) {
            val index = spots.indexOfFirst { it.id == spotId }
            if (index >= 0) {
                selectedSpotIndex = index
                spotPicker.setText(spotLabels.getOrNull(index + 1).orEmpty(), false)
            }
        }

        // Removes the starting row from onCreate before rebuilding the rows from the stored
        // catches.
        catchesContainer.removeAllViews()
        if (trip.catches.isEmpty()) {
            // A trip with no catches still gets one empty row to type into.
            addCatchRow(null)
        } else {
            trip.catches.forEach { catch ->
                addCatchRow(catch.species, catch.count.toString(), catch.totalWeightKg?.toString().orEmpty(), catch.released)
            }
        }
    }

    /**
     * The row label counts the rows already present, so the third row added reads 3.
     */
    private fun addCatchRow(species: String?, count: String = "", weight: String = "", released: Boolean = false) {
        val row = LayoutInflater.from(this).inflate(R.layout.item_catch_editor, catchesContainer, false)
        row.findViewById<TextView>(R.id.catch_index).text = "收获 ${catchesContainer.childCount + 1}"
        row.findViewById<TextInputEditText>(R.id.species).setText(species.orEmpty())
        row.findViewById<TextInputEditText>(R.id.count).setText(count)
        row.findViewById<TextInputEditText>(R.id.weight).setText(weight)
        row.findViewById<SwitchMaterial>(R.id.released).isChecked = released
        catchesContainer.addView(row)
    }

    private fun save(status: String, root: View) {
        // Empty or non-numeric input is stored as 0 minutes.
        val duration = root.findViewById<TextInputEditText>(R.id.duration).text.toString().toIntOrNull() ?: 0
        val spotName = root.findViewById<TextInputEditText>(R.id.spot_name).text.toString().trim()
        val selectedSpot = spots.getOrNull(selectedSpotIndex)
        val spotId = selectedSpot?.id
        // A typed spot name wins; if it is blank, the selected spot's name is used, or an empty
        // string when no spot is selected.
        val finalSpotName = spotName.ifBlank { selectedSpot?.name.orEmpty() }
        val tags = mutableListOf<String>()
        if (root.findViewById<Chip>(R.id.tag_night).isChecked) tags += "night"
        if (root.findViewById<Chip>(R.id.tag_match).isChecked) tags += "match"
        val tagsText = tags.joinToString(",")
        val period = periodPicker.text?.toString().orEmpty().ifBlank { "未标注" }

        val catches = mutableListOf<CatchEntity>()
        for (index in 0 until catchesContainer.childCount) {
            val row = catchesContainer.getChildAt(index)
            val species = row.findViewById<TextInputEditText>(R.id.species).text.toString().trim()
            // Rows without a species are skipped, so an untouched row adds no catch.
            if (species.isBlank()) continue
            // tripId stays 0 here because the trip is passed to saveTrip alongside the catches; a
            // blank or non-numeric count becomes 1, and a non-numeric weight becomes null.
            catches += CatchEntity(
                tripId = 0,
                species = species,
                count = row.findViewById<TextInputEditText>(R.id.count).text.toString().toIntOrNull() ?: 1,
                totalWeightKg = row.findViewById<TextInputEditText>(R.id.weight).text.toString().toDoubleOrNull(),
                released = row.findViewById<SwitchMaterial>(R.id.released).isChecked
            )
        }

        // An edited trip keeps its original dateMillis and createdAt, while a new trip gets the
        // current time from two separate clock reads.
        val trip = TripEntity(
            id = tripId,
            dateMillis = original?.dateMillis ?: System.currentTimeMillis(),
            durationMinutes = duration,
            spotId = spotId,
            spotNameSnapshot = finalSpotName,
            method = root.findViewById<TextInputEditText>(R.id.method).text.toString(),
            bait = root.findViewById<TextInputEditText>(R.id.bait).text.toString(),
            remark = root.findViewById<TextInputEditText>(R.id.remark).text.toString(),
            tags = tagsText,
            status = status,
            timePeriod = period,
            createdAt = original?.createdAt ?: System.currentTimeMillis()
        )

        // The toast and finish run only after saveTrip returns, so the screen stays open while the
        // write is pending.
        lifecycleScope.launch {
            journalRepository().saveTrip(trip, catches)
            Toast.makeText(this@TripEditorActivity, "已保存", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    companion object {
        private const val EXTRA_TRIP_ID = "trip_id"
        private const val EXTRA_SPECIES = "species"
        private const val EXTRA_SPOT_ID = "spot_id"

        /**
         * The default 0 ids fail the > 0 checks in onCreate, so this opens a blank new trip with
         * no preset spot, and a null species leaves the rows empty.
         */
        fun intent(
            context: Context,
            tripId: Long = 0L,
            presetSpecies: String? = null,
            spotId: Long = 0L
        ): Intent {
            return Intent(context, TripEditorActivity::class.java)
                .putExtra(EXTRA_TRIP_ID, tripId)
                .putExtra(EXTRA_SPECIES, presetSpecies)
                .putExtra(EXTRA_SPOT_ID, spotId)
        }
    }
}
