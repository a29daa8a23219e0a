/*
 * Shows one lure mission as a form: a heading with the clue nickname and target species, a
 * checkbox per gear item, tappable pinned clips, and a main button that leads either to the log
 * screen or to the close screen. Every path goes through load, which fetches the mission's details
 * from the journal repository and rebuilds the whole form. load runs on create, on every resume,
 * and when the log screen returns OK. Missions whose status is "closed" are passed to the close
 * screen instead of being shown.
 */
package com.example.androidemptyproject.ui.luremission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LureMissionItemEntity
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.mikan.MikanUiHelpers
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.launch

class LureMissionExecuteActivity : AppCompatActivity() {

    private var missionId = 0L
    private val gearChecks = mutableListOf<Pair<CheckBox, LureMissionItemEntity>>()
    private lateinit var primaryBtn: MaterialButton

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires. Only a RESULT_OK result reloads the form; any other result is
     * ignored.
     */
    private val logLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) load()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mikan_form)
        // A missing extra gives 0L. load finishes the screen whenever the repository returns null
        // for the id.
        missionId = intent.getLongExtra(EXTRA_ID, 0L)
        // Loaded before load runs, because the clip rows look up article titles in this
        // repository.
        EncyclopediaRepository.load(this)
        MikanUiHelpers.setupToolbar(this, getString(R.string.lure_mission_execute_title)) { }
        primaryBtn = findViewById(R.id.btn_save)
        // Lets the button open the log before the first load finishes; load later replaces this
        // listener based on status.
        primaryBtn.setOnClickListener { openLog() }

        load()
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            val repo = this@LureMissionExecuteActivity.journalRepository()
            // No details for this id means there is nothing to show, so the screen closes instead
            // of drawing an empty form.
            val details = repo.getLureMissionDetails(missionId) ?: run {
                finish()
                return@launch
            }
            if (details.mission.status == "closed") {
                startActivity(LureMissionCloseActivity.intent(this@LureMissionExecuteActivity, missionId))
                finish()
                return@launch
            }
            val container = findViewById<LinearLayout>(R.id.form_container)
            // Clearing the views and the pair list first lets repeated loads (onCreate followed by
            // onResume, or a return from the log) rebuild the form without duplicating rows.
            container.removeAllViews()
            gearChecks.clear()

            val clue = ClueStore.byId(details.mission.clueId)
            container.addView(TextView(this@LureMissionExecuteActivity).apply {
                // Falls back to a fixed label when ClueStore has no clue for the mission's clueId.
                text = "${clue?.nickname ?: "觅点"} · 目标 ${details.mission.targetSpecies}"
                textSize = 16f
            })

            details.items.forEach { item ->
                val cb = CheckBox(this@LureMissionExecuteActivity).apply {
                    text = item.itemName
                    isChecked = item.used
                    isEnabled = details.mission.status != "closed"
                    // Attached after isChecked is set, so building the box does not trigger a
                    // write. Each toggle saves a copy of the item as it was loaded, with only used
                    // changed.
                    setOnCheckedChangeListener { _, isChecked ->
                        lifecycleScope.launch {
                            val r = this@LureMissionExecuteActivity.journalRepository()
                            r.updateLureMissionItem(item.copy(used = isChecked))
                        }
                    }
                }
                gearChecks.add(cb to item)
                container.addView(cb)
            }

            container.addView(TextView(this@LureMissionExecuteActivity).apply {
                text = "钉住的剪报"
                textSize = 14f
            })
            details.clips.forEach { clip ->
                val art = EncyclopediaRepository.byId(clip.articleId)
                container.addView(TextView(this@LureMissionExecuteActivity).apply {
                    // Shows the raw article id when the encyclopedia has no entry for it.
                    text = art?.title ?: clip.articleId
                    setPadding(0, 8, 0, 8)
                    setTextColor(getColor(R.color.brand_primary))
                    setOnClickListener {
                        startActivity(ArticleDetailActivity.intent(this@LureMissionExecuteActivity, clip.articleId))
                    }
                })
            }

            // Example: status "logging" labels the button with the close text, and a tap opens the
            // close screen. Any other status shows the write-log text and opens the log.
            primaryBtn.text = if (details.mission.status == "logging") {
                getString(R.string.lure_mission_close_btn)
            } else {
                getString(R.string.lure_mission_write_log)
            }
            primaryBtn.setOnClickListener {
                if (details.mission.status == "logging") {
                    startActivity(LureMissionCloseActivity.intent(this@LureMissionExecuteActivity, missionId))
                } else {
                    openLog()
                }
            }
            if (details.mission.status == "logging") {
                container.addView(TextView(this@LureMissionExecuteActivity).apply {
                    text = "小记已写，可进入收单"
                })
            }
        }
    }

    private fun openLog() {
        logLauncher.launch(LureMissionLogActivity.intent(this, missionId))
    }

    companion object {
        private const val EXTRA_ID = "mission_id"

        /**
         * Builds the intent that onCreate reads through EXTRA_ID.
         */
        fun intent(context: Context, missionId: Long) =
            Intent(context, LureMissionExecuteActivity::class.java).putExtra(EXTRA_ID, missionId)
    }
}
