package com.example.androidemptyproject.ui.spot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.launch

/** 钓点编辑：新建或修改水域、水深、底质、饵料、季节、评分与备注；已有钓点可删除。 */
class SpotEditorActivity : AppCompatActivity() {

    /**
     * 0 means a new spot; a positive id loads that spot into the form and saves over it.
     */
    private var spotId: Long = 0L
    /**
     * The loaded spot, or null for a new one (or an id that is not stored); save() copies it so
     * fields without an input, such as createdAt, keep their stored values.
     */
    private var existing: SpotEntity? = null

    private lateinit var name: TextInputEditText
    private lateinit var water: TextInputEditText
    private lateinit var depth: TextInputEditText
    private lateinit var bottom: TextInputEditText
    private lateinit var bait: TextInputEditText
    private lateinit var season: TextInputEditText
    private lateinit var note: TextInputEditText
    private lateinit var ratingSlider: Slider
    private lateinit var ratingLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spot_editor)
        spotId = intent.getLongExtra(EXTRA_ID, 0L)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = if (spotId > 0) "编辑钓点" else "新建钓点"
        toolbar.setNavigationOnClickListener { finish() }

        name = findViewById(R.id.name)
        water = findViewById(R.id.water)
        depth = findViewById(R.id.depth)
        bottom = findViewById(R.id.bottom)
        bait = findViewById(R.id.bait)
        season = findViewById(R.id.season)
        note = findViewById(R.id.note)
        ratingSlider = findViewById(R.id.rating_slider)
        ratingLabel = findViewById(R.id.rating_label)

        ratingSlider.addOnChangeListener { _, value, _ -> showRating(value.toInt()) }
        showRating(ratingSlider.value.toInt())

        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener { save() }
        val btnDelete = findViewById<MaterialButton>(R.id.btn_delete)
        // Only an existing spot can be deleted; a new one has nothing stored yet.
        btnDelete.visibility = if (spotId > 0) View.VISIBLE else View.GONE
        btnDelete.setOnClickListener { confirmDelete() }

        if (spotId > 0) {
            lifecycleScope.launch {
                // An unknown id leaves the form empty, and saving then creates a new spot.
                val spot = journalRepository().getSpot(spotId) ?: return@launch
                existing = spot
                name.setText(spot.name)
                water.setText(spot.waterType)
                depth.setText(spot.depth)
                bottom.setText(spot.bottom)
                bait.setText(spot.bait)
                season.setText(spot.season)
                note.setText(spot.note)
                // The slider only accepts whole steps from 1 to 5, so a stored value outside that
                // range is clamped.
                ratingSlider.value = spot.rating.coerceIn(1, 5).toFloat()
            }
        }
    }

    private fun showRating(rating: Int) {
        ratingLabel.text = "评分：$rating 分"
    }

    private fun save() {
        val spotName = name.text?.toString()?.trim().orEmpty()
        if (spotName.isBlank()) {
            Toast.makeText(this, "请填写钓点名称", Toast.LENGTH_SHORT).show()
            return
        }
        // Copying the loaded spot keeps its id, so saveSpot overwrites it; a new spot has id 0 and
        // is inserted.
        val base = existing ?: SpotEntity(name = spotName)
        val spot = base.copy(
            name = spotName,
            waterType = water.text?.toString()?.trim().orEmpty(),
            depth = depth.text?.toString()?.trim().orEmpty(),
            bottom = bottom.text?.toString()?.trim().orEmpty(),
            bait = bait.text?.toString()?.trim().orEmpty(),
            season = season.text?.toString()?.trim().orEmpty(),
            rating = ratingSlider.value.toInt(),
            note = note.text?.toString()?.trim().orEmpty(),
        )
        lifecycleScope.launch {
            journalRepository().saveSpot(spot)
            finish()
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("删除钓点")
            .setMessage(R.string.mikan_delete_confirm)
            .setPositiveButton(R.string.mikan_delete) { _, _ ->
                lifecycleScope.launch {
                    journalRepository().deleteSpot(spotId)
                    finish()
                }
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    companion object {
        private const val EXTRA_ID = "spot_id"

        /**
         * A spotId of 0 opens an empty form for a new spot.
         */
        fun intent(context: Context, spotId: Long = 0L): Intent =
            Intent(context, SpotEditorActivity::class.java).putExtra(EXTRA_ID, spotId)
    }
}
