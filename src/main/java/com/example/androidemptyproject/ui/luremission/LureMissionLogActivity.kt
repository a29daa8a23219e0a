/*
 * Shows a form for logging how a lure mission went, then records it both as a field note and on
 * the mission itself. onCreate builds two inputs, a feel text and a result dropdown, and keeps
 * both views in the container's tag. save reads them back from that tag by position, so the order
 * set in onCreate must stay the same. save loads the mission for the id passed in the intent,
 * upserts a field note linked to it, then stores the note id and mapped result on the mission and
 * closes with RESULT_OK.
 */
package com.example.androidemptyproject.ui.luremission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.FieldNoteRow
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.data.mikan.uuid
import com.example.androidemptyproject.ui.mikan.MikanUiHelpers
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class LureMissionLogActivity : AppCompatActivity() {

    /**
     * Stays 0 if the intent has no id extra; when the repository finds no mission for the id, save
     * returns without writing anything.
     */
    private var missionId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mikan_form)
        missionId = intent.getLongExtra(EXTRA_ID, 0L)
        // The toolbar action is what triggers save here.
        MikanUiHelpers.setupToolbar(this, getString(R.string.lure_mission_log_title)) { save() }
        val container = findViewById<LinearLayout>(R.id.form_container)
        val feel = MikanUiHelpers.addInput(container, "手感一句", "", lines = 2)
        val result = MikanUiHelpers.addDropdown(
            container,
            "结果",
            listOf(
                getString(R.string.lure_mission_result_fish),
                getString(R.string.lure_mission_result_empty),
                getString(R.string.lure_mission_result_reschedule)
            ),
            getString(R.string.lure_mission_result_empty)
        )
        // Index 0 is the feel input and index 1 the result dropdown; save casts by these
        // positions.
        container.tag = listOf(feel, result)
        findViewById<MaterialButton>(R.id.btn_save)
            .text = getString(R.string.mikan_save)
    }

    private fun save() {
        val container = findViewById<LinearLayout>(R.id.form_container)
        @Suppress("UNCHECKED_CAST")
        val views = container.tag as List<Any>
        val feelView = views[0] as TextInputEditText
        val feel = feelView.text.toString().trim()
        // A blank feel stops saving before any coroutine starts, while the result always has a
        // default value.
        if (feel.isBlank()) {
            Toast.makeText(this, "请写一句手感", Toast.LENGTH_SHORT).show()
            return
        }
        val resultText = (views[1] as AutoCompleteTextView).text.toString().trim()
        // The lookup, both writes and finish run in lifecycleScope, so they are cancelled if the
        // activity is destroyed first.
        lifecycleScope.launch {
            val mission = this@LureMissionLogActivity.journalRepository()
                .getLureMissionDetails(missionId)
                ?: return@launch
            val now = System.currentTimeMillis()
            val note = FieldNoteRow(
                id = uuid(),
                // Days since the epoch
                epochDay = now / 86_400_000L,
                timeSlot = "昏",
                clueId = mission.mission.clueId,
                sawText = "作战单 · ${mission.mission.targetSpecies}",
                feelText = feel,
                fishSpecies = if (resultText == getString(R.string.lure_mission_result_fish)) {
                    mission.mission.targetSpecies
                } else {
                    ""
                },
                photoPath = "",
                pocketId = "",
                missionId = missionId,
                createdAt = now
            )
            // The note is stored before the mission is updated, so execNoteId names a note that was
            // already written.
            FieldNoteStore.upsert(note)
            // copy keeps every other mission field and sets status to "logging".
            val updated = mission.mission.copy(
                status = "logging",
                execFeel = feel,
                execResult = mapResult(resultText),
                execNoteId = note.id
            )
            this@LureMissionLogActivity.journalRepository().updateLureMission(updated)
            setResult(RESULT_OK)
            Toast.makeText(this@LureMissionLogActivity, "已同步到小记", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Turns the shown label back into a stored code; any text that matches neither the fish nor
     * the reschedule label becomes "empty".
     */
    private fun mapResult(text: String): String = when (text) {
        getString(R.string.lure_mission_result_fish) -> "fish"
        getString(R.string.lure_mission_result_reschedule) -> "reschedule"
        else -> "empty"
    }

    companion object {
        private const val EXTRA_ID = "mission_id"

        /**
         * Puts the id under EXTRA_ID, the key onCreate reads.
         */
        fun intent(context: Context, missionId: Long): Intent {
            return Intent(context, LureMissionLogActivity::class.java).putExtra(EXTRA_ID, missionId)
        }
    }
}
