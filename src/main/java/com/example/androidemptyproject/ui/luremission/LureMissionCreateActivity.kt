package com.example.androidemptyproject.ui.luremission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LureMissionClipEntity
import com.example.androidemptyproject.data.local.LureMissionEntity
import com.example.androidemptyproject.data.local.LureMissionItemEntity
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.mikan.MikanUiHelpers
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.launch

/**
 * 新建作战单：选线索、目标鱼种、带哪些装备，再挑至多 3 篇文摘，生成后直接进入执行页。
 */
class LureMissionCreateActivity : AppCompatActivity() {

    private lateinit var clueDrop: AutoCompleteTextView
    private lateinit var targetDrop: AutoCompleteTextView
    private lateinit var clipsView: TextView
    private val gearChecks = mutableListOf<CheckBox>()

    /** Article ids picked in ClipPickActivity, in pick order. */
    private var clipIds: List<String> = emptyList()

    /**
     * Registered as a property initializer so it exists before the activity starts. Leaving the
     * picker without confirming returns no result and keeps the current picks.
     */
    private val pickClips: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The picker itself stops at 3 picks, so the list is taken as returned.
            clipIds = result.data?.getStringArrayListExtra(ClipPickActivity.EXTRA_IDS).orEmpty()
            showClips()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mikan_form)
        // Loaded before the species list and the clip titles are read from it.
        EncyclopediaRepository.load(this)

        MikanUiHelpers.setupToolbar(this, getString(R.string.lure_mission_create_title)) { generate() }
        findViewById<MaterialButton>(R.id.btn_save).text = getString(R.string.lure_mission_generate)

        val container = findViewById<LinearLayout>(R.id.form_container)
        clueDrop = MikanUiHelpers.addDropdown(
            container,
            "线索",
            ClueStore.all().map { it.nickname },
            "",
        )
        targetDrop = MikanUiHelpers.addDropdown(
            container,
            "目标鱼种",
            EncyclopediaRepository.fishSpeciesTitles(),
            "",
        )

        MikanUiHelpers.addSectionHeader(container, "装备")
        // Gear comes from every pocket's items; a name held by several pockets is listed once.
        PocketStore.all().flatMap { it.items }.map { it.name }.distinct().forEach { name ->
            val cb = CheckBox(this).apply { text = name }
            gearChecks += cb
            container.addView(cb)
        }

        MikanUiHelpers.addSectionHeader(container, getString(R.string.lure_mission_pick_clips))
        container.addView(
            MaterialButton(this).apply {
                text = getString(R.string.lure_mission_pick_clips)
                setOnClickListener {
                    pickClips.launch(ClipPickActivity.intent(this@LureMissionCreateActivity, clipIds))
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            },
        )
        clipsView = TextView(this).apply { setTextColor(getColor(R.color.text_gray)) }
        container.addView(clipsView)
        showClips()
    }

    private fun showClips() {
        // An id the encyclopedia does not know is listed by its raw id.
        clipsView.text = if (clipIds.isEmpty()) {
            "未选文摘"
        } else {
            clipIds.joinToString("\n") { id -> "· ${EncyclopediaRepository.byId(id)?.title ?: id}" }
        }
    }

    private fun generate() {
        // Labels map back to clues by nickname; the first matching clue wins.
        val clueLabel = clueDrop.text.toString()
        val clue = ClueStore.all().find { it.nickname == clueLabel }
        if (clue == null) {
            Toast.makeText(this, R.string.lure_mission_need_clue, Toast.LENGTH_SHORT).show()
            return
        }
        val target = targetDrop.text.toString().trim()
        if (target.isBlank()) {
            Toast.makeText(this, R.string.lure_mission_need_target, Toast.LENGTH_SHORT).show()
            return
        }
        val gear = gearChecks.filter { it.isChecked }.map { it.text.toString() }
        if (gear.isEmpty()) {
            Toast.makeText(this, R.string.lure_mission_need_gear, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            // missionId 0 is a placeholder: saveLureMission points every item and clip at the new
            // mission's id.
            val id = journalRepository().saveLureMission(
                LureMissionEntity(clueId = clue.id, targetSpecies = target),
                items = gear.map { LureMissionItemEntity(missionId = 0, itemName = it) },
                clips = clipIds.map { LureMissionClipEntity(missionId = 0, articleId = it) },
            )
            startActivity(LureMissionExecuteActivity.intent(this@LureMissionCreateActivity, id))
            // Finishing keeps back navigation from the execute screen out of this form.
            finish()
        }
    }

    companion object {
        fun intent(context: Context): Intent = Intent(context, LureMissionCreateActivity::class.java)
    }
}
