/*
 * Shows a summary of one lure mission and lets the user close it, or start a new mission copied
 * from it. onCreate reads the mission id from the intent, then load() fetches the mission details
 * on the lifecycle coroutine scope, caches them and rebuilds the form container. The primary
 * button's label and handler depend on the mission's status. Closing saves the mission and calls
 * load() again; reopening builds a new mission from the cached data and opens the execute screen
 * for it.
 */
package com.example.androidemptyproject.ui.luremission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LureMissionClipEntity
import com.example.androidemptyproject.data.local.LureMissionEntity
import com.example.androidemptyproject.data.local.LureMissionItemEntity
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.mikan.MikanUiHelpers
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.launch

class LureMissionCloseActivity : AppCompatActivity() {

    private var missionId: Long = 0
    /**
     * Filled by load() and read by reopen(), so a reopen before the first load finishes returns
     * without doing anything.
     */
    private var cachedMission: LureMissionEntity? = null
    private var cachedItems: List<LureMissionItemEntity> = emptyList()
    private var cachedClips: List<LureMissionClipEntity> = emptyList()
    private lateinit var primaryBtn: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mikan_form)

        // A missing extra gives id 0, which is still passed to the repository; load() finishes the
        // activity when no details come back.
        missionId = intent.getLongExtra(EXTRA_ID, 0)
        // Loaded before load() runs, because load() looks up clip article titles with
        // EncyclopediaRepository.byId.
        EncyclopediaRepository.load(this)

        MikanUiHelpers.setupToolbar(this, getString(R.string.lure_mission_close_title)) { }
        primaryBtn = findViewById(R.id.btn_save)

        load()
    }

    private fun load() {
        lifecycleScope.launch {
            val details = this@LureMissionCloseActivity.journalRepository().getLureMissionDetails(missionId)
            if (details == null) {
                finish()
                return@launch
            }
            cachedMission = details.mission
            cachedItems = details.items
            cachedClips = details.clips

            val container = findViewById<LinearLayout>(R.id.form_container)
            // Cleared first because closeMission() calls load() again, and the old rows would
            // otherwise be added a second time.
            container.removeAllViews()

            val clue = ClueStore.byId(details.mission.clueId)
            val spotName = clue?.nickname ?: "觅点"
            container.addView(TextView(this@LureMissionCloseActivity).apply {
                text = "$spotName · ${details.mission.targetSpecies}"
                textSize = 16f
            })

            // joinToString uses ", " between names. For items A used, B unused and C used, this
            // gives "用上：A, C" and "未用：B". An empty group gives a blank string, which is shown as
            // 无.
            val usedItems = details.items.filter { it.used }.joinToString { it.itemName }
            val unusedItems = details.items.filter { !it.used }.joinToString { it.itemName }
            container.addView(TextView(this@LureMissionCloseActivity).apply {
                text = "用上：${if (usedItems.isBlank()) "无" else usedItems}\n未用：${if (unusedItems.isBlank()) "无" else unusedItems}"
            })

            val feelNote = details.mission.execNoteId?.let { FieldNoteStore.byId(it) }
            val resultLabel = resultLabel(details.mission.execResult)
            container.addView(TextView(this@LureMissionCloseActivity).apply {
                // The feel stored on the mission takes priority. Only when it is blank does the
                // text fall back to the linked field note's feelText, and then to an empty string.
                text = "手感：${details.mission.execFeel.ifBlank { feelNote?.feelText.orEmpty() }}\n结果：$resultLabel"
            })

            cachedClips.forEach { clip ->
                val article = EncyclopediaRepository.byId(clip.articleId)
                container.addView(TextView(this@LureMissionCloseActivity).apply {
                    // If the article is not found, the raw article id is shown, and the link still
                    // opens the detail screen with that id.
                    text = article?.title ?: clip.articleId
                    setTextColor(getColor(R.color.brand_primary))
                    setOnClickListener {
                        startActivity(ArticleDetailActivity.intent(this@LureMissionCloseActivity, clip.articleId))
                    }
                })
            }

            // Only the exact status "closed" offers reopen alone. Any other status gets the close
            // button plus an extra reopen button at the end of the form.
            if (details.mission.status == "closed") {
                primaryBtn.text = getString(R.string.lure_mission_reopen)
                primaryBtn.setOnClickListener { reopen() }
            } else {
                primaryBtn.text = getString(R.string.lure_mission_close_btn)
                primaryBtn.setOnClickListener { closeMission() }
                val reopenBtn = MaterialButton(this@LureMissionCloseActivity).apply {
                    text = getString(R.string.lure_mission_reopen)
                    setOnClickListener { reopen() }
                }
                container.addView(reopenBtn)
            }
        }
    }

    /**
     * Any code other than "fish" or "reschedule", including an empty one, maps to the empty-result
     * label.
     */
    private fun resultLabel(code: String): String = when (code) {
        "fish" -> getString(R.string.lure_mission_result_fish)
        "reschedule" -> getString(R.string.lure_mission_result_reschedule)
        else -> getString(R.string.lure_mission_result_empty)
    }

    private fun closeMission() {
        lifecycleScope.launch {
            // Reads the stored mission again instead of using cachedMission, so the log check sees
            // the saved execution fields.
            val details = this@LureMissionCloseActivity.journalRepository().getLureMissionDetails(missionId)
            val mission = details?.mission ?: return@launch
            // A mission counts as logged if it has a non-blank note id or non-blank feel text.
            // Otherwise a toast is shown and nothing is saved.
            val hasLog = !mission.execNoteId.isNullOrBlank() || mission.execFeel.isNotBlank()
            if (!hasLog) {
                Toast.makeText(
                    this@LureMissionCloseActivity,
                    R.string.lure_mission_need_log_before_close,
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }
            this@LureMissionCloseActivity.journalRepository().updateLureMission(
                mission.copy(status = "closed", closedAt = System.currentTimeMillis())
            )
            load()
        }
    }

    private fun reopen() {
        lifecycleScope.launch {
            val mission = cachedMission ?: return@launch
            // Only the clue, species and "ready" status carry over. Every other field takes the
            // entity's constructor defaults.
            val newMission = LureMissionEntity(
                clueId = mission.clueId,
                targetSpecies = mission.targetSpecies,
                status = "ready"
            )
            // Items are copied with used reset to false. Items and clips get missionId 0 and are
            // saved together with the new mission, and saveLureMission returns the id that the
            // execute screen opens.
            val newItems = cachedItems.map { LureMissionItemEntity(missionId = 0, itemName = it.itemName, used = false) }
            val newClips = cachedClips.map { LureMissionClipEntity(missionId = 0, articleId = it.articleId) }
            val newId = this@LureMissionCloseActivity.journalRepository().saveLureMission(newMission, newItems, newClips)
            startActivity(LureMissionExecuteActivity.intent(this@LureMissionCloseActivity, newId))
            // Finishing removes this summary of the old mission from the back stack.
            finish()
        }
    }

    companion object {
        /**
         * Shared key for intent() and the getLongExtra call in onCreate.
         */
        private const val EXTRA_ID = "mission_id"

        fun intent(context: Context, missionId: Long): Intent =
            Intent(context, LureMissionCloseActivity::class.java).putExtra(EXTRA_ID, missionId)
    }
}
