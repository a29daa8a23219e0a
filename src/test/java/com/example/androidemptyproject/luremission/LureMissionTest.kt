/*
 * Checks the lure mission flow: creating a mission with its gear and clips, then executing,
 * logging, closing and reopening it. It also checks the mine tab's mission card and the mission
 * list grouped by clue. Form fields are found by walking the view tree with `tree`, because the
 * forms are built in code. Tapping is done by visible text, since the fields carry no ids. Results
 * between activities built separately are handed over by hand with `receiveResult`. State is read
 * back through `details` from the app's journal repository.
 */
package com.example.androidemptyproject.luremission

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.app
import com.example.androidemptyproject.data.local.LureMissionClipEntity
import com.example.androidemptyproject.data.local.LureMissionEntity
import com.example.androidemptyproject.data.local.LureMissionItemEntity
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.data.mikan.PocketItemRow
import com.example.androidemptyproject.data.mikan.PocketRow
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.freshDatabase
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.io
import com.example.androidemptyproject.pick
import com.example.androidemptyproject.ui.luremission.ClipPickActivity
import com.example.androidemptyproject.ui.luremission.LureMissionCloseActivity
import com.example.androidemptyproject.ui.luremission.LureMissionCreateActivity
import com.example.androidemptyproject.ui.luremission.LureMissionExecuteActivity
import com.example.androidemptyproject.ui.luremission.LureMissionListActivity
import com.example.androidemptyproject.ui.luremission.LureMissionLogActivity
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LureMissionTest {

    /**
     * Flattens a view and all its descendants in pre-order: each parent comes before its children.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private fun Activity.form() = findViewById<View>(R.id.form_container).tree()
    /**
     * Clicks the last TextView, in pre-order, whose text equals `text` exactly. It throws if none
     * matches.
     */
    private fun Activity.tap(text: String) = window.decorView.tree().filterIsInstance<TextView>().last { it.text == text }.performClick()
    private fun <T : Activity> open(cls: Class<T>, intent: android.content.Intent) = Robolectric.buildActivity(cls, intent).setup().get()
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Loads a mission with its items and clips; `!!` fails the test if the id is unknown.
     */
    private fun details(id: Long) = io { app.journalRepository().getLureMissionDetails(id)!! }

    @Test
    fun createRefusesIncompleteFormThenSavesPickedGearAndClips() {
        val repo = freshDatabase()
        // Seeds a pocket with two items whose flags differ; only the item picked in the form is
        // saved with the mission.
        PocketStore.upsert(PocketRow("p", "口袋", "", listOf(PocketItemRow("铅皮", 1, false), PocketItemRow("头灯", 1, true)), 1, 1))
        val create = Robolectric.buildActivity(LureMissionCreateActivity::class.java).setup().get()
        val save = create.findViewById<View>(R.id.btn_save)
        // The first two auto-complete fields in form order are the clue and the target species.
        val (clue, target) = create.form().filterIsInstance<AutoCompleteTextView>()
        // Presses save and returns the newest toast, which names the first missing part of the
        // form.
        fun refusal(): String = save.performClick().let { ShadowToast.getTextOfLatestToast() }
        // The checks run in a fixed order: clue first, then target, then gear.
        assertEquals(create.getString(R.string.lure_mission_need_clue), refusal())
        pick(clue, "桥墩下游")
        assertEquals(create.getString(R.string.lure_mission_need_target), refusal())
        pick(target, "鲈鱼")
        assertEquals(create.getString(R.string.lure_mission_need_gear), refusal())
        create.tap("头灯")

        create.tap(create.getString(R.string.lure_mission_pick_clips))
        val pickIntent = started(create)
        val pick = open(ClipPickActivity::class.java, pickIntent)
        val rv = pick.window.decorView.tree().filterIsInstance<RecyclerView>().single()
        // Waits until row 3 is bound, so four checkboxes exist to click.
        idleUntil { rv.findViewHolderForAdapterPosition(3) != null }
        val boxes = rv.tree().filterIsInstance<CheckBox>().take(4)
        boxes.forEach { it.performClick() }
        // The fourth checkbox is refused with the maximum-clips toast and stays unchecked, so at
        // most three clips are kept.
        assertEquals(pick.getString(R.string.lure_mission_clip_max), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, true, true, false), boxes.map { it.isChecked })
        pick.tap(pick.getString(R.string.common_confirm))
        // Hands the picker's result back to the create screen, since the two activities are built
        // separately and the result is not delivered on its own.
        shadowOf(create).receiveResult(pickIntent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)

        save.performClick()
        idleUntil { create.isFinishing }
        val mission = io { repo.getLureMissions() }.single()
        val saved = details(mission.id)
        // The saved clue id is the one whose nickname was picked.
        assertEquals(listOf(ClueStore.all().first { it.nickname == "桥墩下游" }.id, "鲈鱼"), listOf(mission.clueId, mission.targetSpecies))
        assertEquals(listOf("头灯"), saved.items.map { it.itemName })
        // The three checked rows were the first three, so the clips are the first three articles
        // in list order.
        assertEquals(EncyclopediaRepository.articles.take(3).map { it.id }, saved.clips.map { it.articleId })
        // After saving, the create screen starts the next screen with the new mission's id.
        assertEquals(mission.id, started(create).getLongExtra("mission_id", 0))
    }

    @Test
    fun executeLogCloseAndReopen() {
        val repo = freshDatabase()
        val article = EncyclopediaRepository.articles.first()
        val id = io {
            repo.saveLureMission(
                LureMissionEntity(clueId = ClueStore.all().first().id, targetSpecies = "鲈鱼"),
                listOf(LureMissionItemEntity(missionId = 0, itemName = "铅皮")),
                listOf(LureMissionClipEntity(missionId = 0, articleId = article.id)),
            )
        }
        val exec = open(LureMissionExecuteActivity::class.java, LureMissionExecuteActivity.intent(app, id))
        idleUntil { exec.form().any { it is CheckBox } }
        exec.tap("铅皮")
        // Tapping a gear item marks it used in the database.
        idleUntil { details(id).items.single().used }
        exec.tap(article.title)
        // A clip opens the same article id that `ArticleDetailActivity.intent` would carry.
        assertEquals(ArticleDetailActivity.intent(app, article.id).getStringExtra("id"), started(exec).getStringExtra("id"))

        val early = open(LureMissionCloseActivity::class.java, LureMissionCloseActivity.intent(app, id))
        idleUntil { early.form().size > 1 }
        early.tap(early.getString(R.string.lure_mission_close_btn))
        idleUntil { ShadowToast.getTextOfLatestToast() == early.getString(R.string.lure_mission_need_log_before_close) }
        // Closing before any log exists is refused, and the mission stays "ready".
        assertEquals("ready", details(id).mission.status)

        exec.tap(exec.getString(R.string.lure_mission_write_log))
        val logIntent = started(exec)
        val log = open(LureMissionLogActivity::class.java, logIntent)
        log.form().filterIsInstance<TextInputEditText>().single().setText("草边有咬口")
        pick(log.form().filterIsInstance<AutoCompleteTextView>().single(), log.getString(R.string.lure_mission_result_fish))
        log.findViewById<View>(R.id.btn_save).performClick()
        idleUntil { log.isFinishing }
        val note = FieldNoteStore.all().single()
        // The field note records the mission id and copies the mission's target species as the
        // fish.
        assertEquals(listOf<Any?>(id, "鲈鱼", "草边有咬口"), listOf(note.missionId, note.fishSpecies, note.feelText))
        // Saving the log moves the mission to "logging" and stores the result and the note's id on
        // it.
        assertEquals(listOf("logging", "fish", note.id), details(id).mission.run { listOf(status, execResult, execNoteId) })

        shadowOf(exec).receiveResult(logIntent, Activity.RESULT_OK, null)
        val closeText = exec.getString(R.string.lure_mission_close_btn)
        // After the log result arrives, the execute screen's main button turns into the close
        // button.
        idleUntil { exec.findViewById<TextView>(R.id.btn_save).text == closeText }
        exec.tap(closeText)
        val close = open(LureMissionCloseActivity::class.java, started(exec))
        idleUntil { close.findViewById<TextView>(R.id.btn_save).text == closeText }
        close.findViewById<View>(R.id.btn_save).performClick()
        // Once closed, the same button offers to reopen.
        idleUntil { close.findViewById<TextView>(R.id.btn_save).text == close.getString(R.string.lure_mission_reopen) }
        assertEquals("closed", details(id).mission.status)

        close.findViewById<View>(R.id.btn_save).performClick()
        idleUntil { close.isFinishing }
        // Reopening creates a new mission and opens it by its id.
        val copy = details(started(close).getLongExtra("mission_id", 0))
        assertEquals(listOf<Any?>("ready", null, "铅皮", false, article.id), copy.mission.run {
            // The copy starts over as "ready" with no close time. Its items are copied but marked
            // unused again, and its clips are copied.
            listOf(status, closedAt, copy.items.single().itemName, copy.items.single().used, copy.clips.single().articleId)
        })
        assertFalse(copy.mission.id == id)
    }

    @Test
    fun mineCardShowsNewestActiveMissionAndListGroupsByClue() {
        val repo = freshDatabase()
        val clue = ClueStore.all().associate { it.nickname to it.id }
        io {
            // Missions with createdAt 1 (ready), 2 (logging) and 3 (closed). The card must skip
            // the closed one even though it is newest.
            repo.saveLureMission(LureMissionEntity(clueId = clue["桥墩下游"]!!, targetSpecies = "鲫鱼", createdAt = 1), emptyList(), emptyList())
            repo.saveLureMission(LureMissionEntity(clueId = clue["旧采砂坑南角"]!!, targetSpecies = "鲈鱼", status = "logging", createdAt = 2), emptyList(), emptyList())
            repo.saveLureMission(LureMissionEntity(clueId = clue["桥墩下游"]!!, targetSpecies = "翘嘴", status = "closed", createdAt = 3, closedAt = 3), emptyList(), emptyList())
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        // The mine tab loads the card asynchronously, and the title view may not exist yet, hence
        // the nullable lookup.
        idleUntil { main.findViewById<TextView?>(R.id.tv_mission_title)?.text == "旧采砂坑南角 · 目标 鲈鱼" }
        assertEquals(main.getString(R.string.mine_mission_status_active), main.findViewById<TextView>(R.id.tv_mission_status).text)

        main.findViewById<View>(R.id.card_mission_board).performClick()
        val list = open(LureMissionListActivity::class.java, started(main))
        val rv = list.findViewById<RecyclerView>(R.id.list)
        // Rows 0 to 4 are: a clue header, its mission, the next clue header, then that clue's
        // missions newest first.
        idleUntil { rv.findViewHolderForAdapterPosition(4) != null }
        val rows = (0..4).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("旧采砂坑南角", "鲈鱼", "桥墩下游", "翘嘴", "鲫鱼"), rows.map { r ->
            (r.findViewById<TextView>(R.id.group_title) ?: r.findViewById(R.id.clue_name)).text.toString()
        })
        // Row 3 is the closed mission, and it opens the close screen.
        rows[3].performClick()
        assertEquals(LureMissionCloseActivity::class.java.name, started(list).component!!.className)
    }
}
