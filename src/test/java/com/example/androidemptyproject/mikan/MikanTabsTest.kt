/*
 * Tests MainActivity's clue, note, clipping and pocket tabs, and the edit, detail and list screens
 * they start, against a database reset by freshDatabase at the start of each test. tab() builds
 * MainActivity and keeps its controller in main, which next(), opened() and the tests'
 * pause/resume calls all use, so tab() has to run first. A started screen is built from the intent
 * its opener left in Robolectric's shadow, and opened() keeps the controller so back() can return
 * to it later. Lists are checked through rows(), which flattens every adapter row to text, and
 * dialogs are answered through dialog() and confirm().
 */
package com.example.androidemptyproject.mikan

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.app
import com.example.androidemptyproject.back
import com.example.androidemptyproject.data.mikan.ClipRow
import com.example.androidemptyproject.data.mikan.ClipStore
import com.example.androidemptyproject.data.mikan.ClueRow
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteRow
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.data.mikan.PocketItemRow
import com.example.androidemptyproject.data.mikan.PocketRow
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.freshDatabase
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.io
import com.example.androidemptyproject.pick
import com.example.androidemptyproject.row
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.mikan.ClueEditActivity
import com.example.androidemptyproject.ui.mikan.NoteDetailActivity
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.ReadTimeFormat
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The clue, clipping, note and pocket tabs of MainActivity and the screens they open. */
@RunWith(RobolectricTestRunner::class)
class MikanTabsTest {

    /**
     * Set only by tab(); any helper that defaults to main.get() fails before tab() has run.
     */
    private lateinit var main: ActivityController<MainActivity>

    /** Opens MainActivity on [tabId] and returns the view of the fragment tagged [tag]. */
    private fun tab(tabId: Int, tag: String): View {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(tabId).performClick()
        idleUntil { true }
        return main.get().supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** Builds the Activity that [from] (MainActivity by default) started last. */
    private fun <T : Activity> next(from: Activity = main.get()): T = opened<T>(from).get()

    /**
     * The class comes from the intent's component name at runtime, so nothing checks it against T,
     * and a wrong T only fails where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> opened(from: Activity = main.get()): ActivityController<T> {
        // Robolectric removes the intent from its queue when it is read here, so each started
        // activity can be built once, and the call fails when nothing was started.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /** Row [i] bound into a holder that still shows another row's cover, as a reused one does; returns its cover. */
    private fun RecyclerView.coverAfterReuse(i: Int): Any? =
        row(i) { it.findViewById<ImageView>(R.id.cover).setImageDrawable(ColorDrawable(Color.RED)) }
            .findViewById<ImageView>(R.id.cover).drawable

    /** Picks [photo] with the form's photo button in the picker it starts; returns the picker's request. */
    private fun Activity.pickPhoto(photo: File): Intent {
        button(getString(R.string.note_pick_photo)).performClick()
        // The picker is started for a result, so its intent is in the for-result queue rather than
        // the plain started-activity queue.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        // Hands the file's Uri back to the form as if it had been chosen in the picker.
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        return request
    }

    /**
     * Makes one string per adapter position by joining, with spaces, the texts of whichever given
     * ids that row has; ids missing from a row are skipped, so group headers and item rows come
     * out in one list, e.g. "岸段 · 北岸 1 条" from group_title and group_count.
     */
    private fun RecyclerView.rows(vararg ids: Int) = (0 until adapter!!.itemCount).map { row(it) }
        .map { v -> ids.asList().mapNotNull { v.findViewById<TextView>(it)?.text }.joinToString(" ") }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun View.edits() = all().filterIsInstance<EditText>()

    /**
     * Searches the whole decor view and returns the first match in depth order, so a toolbar
     * button and a form button with the same text would clash.
     */
    private fun Activity.button(text: String) = window.decorView.all().first { it is Button && it.text == text }

    private fun Activity.save() = findViewById<View>(R.id.btn_save).performClick()

    /**
     * Throws if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as AlertDialog).also { idleUntil { true } }

    private fun confirm(input: String? = null) = dialog().run {
        // The dialog must hold exactly one EditText, or single() throws.
        input?.let { (window!!.decorView.edits().single() as TextView).text = it }
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
    }

    @Test
    fun cluesGroupCollapseCreateEditDetailDelete() {
        freshDatabase()
        val tab = tab(R.id.tab_home, "tag_clue")
        val list = tab.findViewById<RecyclerView>(R.id.list)
        fun shown() = list.rows(R.id.group_title, R.id.group_count, R.id.title)
        // The clues that freshDatabase seeds: each header joins its title and count, followed by
        // that group's clue titles.
        val seeded = listOf("岸段 · 北岸 1 条", "北岸芦苇弯", "岸段 · 桥区 1 条", "桥墩下游", "未分区 1 条", "旧采砂坑南角")
        assertEquals(seeded, shown())
        // Tapping a header collapses its group, and the pause and resume show that the collapsed
        // state survives a reload.
        list.row(0).performClick()
        main.pause().resume()
        assertEquals(seeded - "北岸芦苇弯", shown())
        assertEquals("▶", list.row(0).text(R.id.group_chevron))
        list.row(0).performClick()
        assertEquals(seeded, shown())

        tab.findViewById<View>(R.id.fab).performClick()
        val edit = next<ClueEditActivity>()
        // The form keeps its fields as a list in its tag; this test uses index 0 for the nickname,
        // 1 and 4 for pickers and 3 for the wind text.
        val fields = edit.findViewById<View>(R.id.form_container).tag as List<*>
        edit.save()
        assertEquals("请填写称呼", ShadowToast.getTextOfLatestToast())
        assertFalse(edit.isFinishing)
        (fields[0] as TextView).text = " 北岸石阶 "
        pick(fields[1] as AutoCompleteTextView, "北岸")
        pick(fields[4] as AutoCompleteTextView, "难")
        (fields[3] as TextView).text = "西风"
        edit.save()
        assertTrue(edit.isFinishing)
        main.pause().resume()
        // The new clue joins the 北岸 group, raising its count to 2, and is listed before the seeded
        // "北岸芦苇弯".
        assertEquals(listOf("岸段 · 北岸 2 条", "北岸石阶") + seeded.drop(1), shown())

        list.row(1).performClick()
        // Keeps the controller so that back() can resume this detail screen after the edit screen
        // closes.
        val opened = opened<Activity>()
        var detail = opened.get()
        assertEquals("北岸石阶 岸段：北岸", "${detail.window.decorView.text(R.id.clue_nickname)} ${detail.window.decorView.text(R.id.clue_shore)}")
        // The water value "清" was never typed, so it comes from the form's default, while wind and
        // access show what was entered.
        assertEquals(
            listOf("清", "西风", "难", "0 条"),
            listOf(R.id.metric_water, R.id.metric_wind, R.id.metric_access, R.id.metric_notes).map { detail.findViewById<View>(it).text(R.id.metric_value) },
        )
        // Here all() lists the newly saved clue first, which the nickname check after the edit
        // confirms.
        val id = ClueStore.all().first().id
        detail.findViewById<View>(R.id.btn_edit).performClick()
        val again = next<Activity>(detail)
        val refs = again.findViewById<View>(R.id.form_container).tag as List<*>
        assertEquals("北岸", (refs[1] as TextView).text.toString())
        (refs[0] as TextView).text = "北岸台阶"
        again.save()
        // The count of 4 is the three seeded clues plus the new one, so the edit changed the row
        // and did not add another.
        assertEquals(listOf("北岸台阶", "北岸", "西风", "4"), ClueStore.byId(id)!!.run { listOf(nickname, shoreSegment, wind, "${ClueStore.count()}") })
        detail = back(opened)
        assertEquals("北岸台阶", detail.window.decorView.text(R.id.clue_nickname))

        detail.findViewById<View>(R.id.btn_delete).performClick()
        confirm()
        assertNull(ClueStore.byId(id))
        assertTrue(detail.isFinishing)
    }

    @Test
    fun clueGroupsFollowShoreOrderThenOtherSegmentsByName() {
        freshDatabase()
        // Adds clues whose shores include a blank one, which joins the seeded clue that has no
        // shore under "未分区".
        listOf("西岸", "  ", "滩头", "南岸", "坝下").forEachIndexed { i, shore ->
            ClueStore.upsert(ClueRow("g$i", "点$i", shore, "清", "", "", "", "", "", i.toLong()))
        }
        // The named segments 北岸, 南岸, 西岸 and 桥区 come first in that order, then the unsectioned
        // group, then the other segments 坝下 and 滩头.
        assertEquals(
            listOf("岸段 · 北岸 1", "岸段 · 南岸 1", "岸段 · 西岸 1", "岸段 · 桥区 1", "未分区 2", "岸段 · 坝下 1", "岸段 · 滩头 1").map { "$it 条" },
            tab(R.id.tab_home, "tag_clue").findViewById<RecyclerView>(R.id.list).rows(R.id.group_title, R.id.group_count).filter { it.endsWith(" 条") },
        )
    }

    @Test
    fun noteWriteRefusesBlankKeepsLinksAndPhotoThenEdits() {
        freshDatabase()
        // The pocket gives the form's pocket picker a title to choose, and the note should store
        // its id "p1".
        PocketStore.upsert(PocketRow("p1", "夜钓包", "", emptyList(), 1, 1))
        val tab = tab(R.id.tab_center, "tag_note")
        // freshDatabase seeds no notes, so the tab opens on its empty state.
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.empty_state).visibility)
        tab.findViewById<View>(R.id.fab).performClick()
        val edit = next<Activity>()
        edit.save()
        assertEquals("请写一点现场感受", ShadowToast.getTextOfLatestToast())
        assertEquals(0, FieldNoteStore.count())

        val bytes = byteArrayOf(7, 1, 2, 3)
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(bytes) }
        // The photo button must start the picker with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, edit.pickPhoto(picked).action)
        assertTrue(edit.window.decorView.all().any { it is TextView && it.text == edit.getString(R.string.note_photo_picked) })
        val form = edit.findViewById<View>(R.id.form_container).edits()
        // The values are listed in the order of the form's fields: time slot, what was seen,
        // feeling (left blank), clue nickname, fish species and pocket title.
        val typed = listOf("夜", "水面有跳鱼", "", "北岸芦苇弯", "鲫鱼", "夜钓包")
        // Picker fields go through pick() so that the note stores the chosen clue's id and "p1"
        // rather than the typed names.
        typed.zip(form).forEach { (s, field) -> if (field is AutoCompleteTextView) pick(field, s) else field.setText(s) }
        edit.save()
        assertTrue(edit.isFinishing)
        val note = FieldNoteStore.all().single()
        val clueId = ClueStore.all().single { it.nickname == "北岸芦苇弯" }.id
        assertEquals(listOf("夜", "水面有跳鱼", clueId, "鲫鱼", "p1"), note.run { listOf(timeSlot, sawText, this.clueId, fishSpecies, pocketId) })
        // The picked file is copied into the app's own photo folder instead of the note keeping
        // the picker's Uri, and the byte comparison below shows the content is unchanged.
        assertTrue(note.photoPath.startsWith(File(app.filesDir, "mikan_note_photos").path))
        assertArrayEquals(bytes, File(note.photoPath).readBytes())

        main.pause().resume()
        val row = tab.findViewById<RecyclerView>(R.id.list).row(0)
        // The row's meta line joins the time slot and the linked clue's nickname.
        assertEquals("夜 · 北岸芦苇弯", row.text(R.id.meta))
        row.performClick()
        val again = next<Activity>()
        val refill = again.findViewById<View>(R.id.form_container).edits()
        // The reopened form shows the clue and pocket by name again, so every field matches the
        // typed list.
        assertEquals(typed, refill.map { it.text.toString() })
        (refill[2] as TextView).text = "空竿两次"
        again.save()
        // epochDay is read back from the store so the check does not depend on which day the save
        // ran; every other field must be unchanged except feelText.
        assertEquals(note.copy(feelText = "空竿两次", epochDay = FieldNoteStore.all().single().epochDay), FieldNoteStore.all().single())
        // Saving without picking a new photo keeps the existing file.
        assertTrue(File(note.photoPath).exists())
    }

    @Test
    fun noteLongPressOpensDetailShowingLinksAndPhotoThenDeletesBoth() {
        freshDatabase()
        val clue = ClueStore.all().first()
        PocketStore.upsert(PocketRow("p1", "夜钓包", "", emptyList(), 1, 1))
        val photo = File(app.filesDir, "n.jpg").apply { writeBytes(byteArrayOf(1)) }
        FieldNoteStore.upsert(FieldNoteRow("n1", 1, "昏", clue.id, "看见跳鱼", "轻口", "鲈鱼", photo.path, "p1", createdAt = 1))
        val list = tab(R.id.tab_center, "tag_note").findViewById<RecyclerView>(R.id.list)
        list.row(0).performLongClick()
        val opened = opened<NoteDetailActivity>()
        var detail = opened.get()
        fun shown() = detail.findViewById<View>(R.id.form_container).all()
        assertEquals(
            "觅点：${clue.nickname}\n口袋：夜钓包\n\n看见跳鱼\n\n手感：轻口\n鱼种：鲈鱼",
            shown().filterIsInstance<TextView>().first().text.toString(),
        )
        assertTrue(shown().any { it is ImageView })

        detail.button("编辑").performClick()
        val edit = next<Activity>(detail)
        // Picking a photo while editing replaces the note's photoPath with a new copied file.
        edit.pickPhoto(File(app.cacheDir, "new.jpg").apply { writeBytes(byteArrayOf(2)) })
        edit.findViewById<View>(R.id.form_container).edits()[1].setText("看见两条跳鱼")
        edit.save()
        val newPhoto = File(FieldNoteStore.byId("n1")!!.photoPath)
        assertTrue(newPhoto.exists())
        detail = back(opened)
        assertTrue(shown().filterIsInstance<TextView>().first().text.contains("看见两条跳鱼"))
        detail.button("删除").performClick()
        confirm()
        assertNull(FieldNoteStore.byId("n1"))
        // Deleting the note removes both the replaced photo and the current one.
        assertFalse(photo.exists() || newPhoto.exists())
        assertTrue(detail.isFinishing)
        main.pause().resume()
        // After the reload no notes remain, so the list is empty.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun clippingsPacksCategoriesArticleSectionsFavouriteReadAndClip() {
        val repo = freshDatabase()
        val packs = tab(R.id.tab_category, "tag_clip").findViewById<RecyclerView>(R.id.pack_drawers)
        // Two packs, each holding four articles.
        assertEquals(listOf("短卡 4 篇", "水彩 4 篇"), packs.rows(R.id.pack_title, R.id.pack_count))
        // Tapping a drawer header shows that pack's category list inside the same row.
        packs.row(1).findViewById<View>(R.id.drawer_header).performClick()
        val cats = packs.row(1).findViewById<RecyclerView>(R.id.category_list)
        assertEquals(View.VISIBLE, cats.visibility)
        assertEquals("鱼类 2 篇", cats.rows(R.id.name, R.id.count)[1])
        cats.row(1).performClick()
        val articles = next<Activity>()
        // The article list screen puts its RecyclerView directly into android.R.id.content.
        val list = articles.findViewById<FrameLayout>(R.id.content).getChildAt(0) as RecyclerView
        assertEquals(listOf("鲈鱼", "翘嘴"), list.rows(R.id.title))
        // Binding an article row clears a cover left in a reused holder, so the stale red drawable
        // does not remain.
        assertNull(list.coverAfterReuse(1))
        list.row(0).performClick()

        val detail = next<Activity>(articles)
        val sections = detail.findViewById<ViewGroup>(R.id.article_sections)
        // Section numbers are padded to two digits.
        assertEquals(listOf("01 习性", "02 拟饵", "03 注意"), (0 until sections.childCount).map {
            sections.getChildAt(it).run { text(R.id.section_index) + " " + text(R.id.section_title) }
        })
        val status = detail.findViewById<TextView>(R.id.tv_read_status)
        // Opening the article records read progress in the background, and the status line appears
        // only after that.
        idleUntil { status.visibility == View.VISIBLE }
        val readAt = io { repo.readProgressDao().getAll() }.single { it.articleId == "s2-yulei-01" }.readAt
        assertEquals("上次阅读：" + ReadTimeFormat.formatReadAt(readAt), status.text.toString())
        val fav = detail.findViewById<TextView>(R.id.btn_fav)
        // Two clicks toggle the favourite on and then off; after each click the test waits for the
        // label and then checks the stored flag.
        for ((label, stored) in listOf("已收藏" to true, "收藏" to false)) {
            fav.performClick()
            idleUntil { fav.text == label }
            assertEquals(stored, io { repo.favoriteDao().isFavorite("s2-yulei-01") })
        }

        detail.findViewById<View>(R.id.btn_log).performClick()
        // The side note is typed with spaces and stored trimmed.
        confirm(" 看桥墩 ")
        assertEquals("已收进剪报盒", ShadowToast.getTextOfLatestToast())
        assertEquals(
            listOf("s2-yulei-01", "凶猛的掠食鱼，路亚的经典目标，喜欢结构区伏击。", "看桥墩"),
            ClipStore.all().single().run { listOf(articleId, excerpt, sideNote) },
        )
    }

    @Test
    fun clipBoxListsOpensEditsAndDeletesClippings() {
        freshDatabase()
        ClipStore.upsert(ClipRow("k1", "s1-yulei-01", "草边找鲫鱼", "", 2))
        // "gone" has no matching article and no excerpt, so its row shows the raw id as title and
        // the side note as summary.
        ClipStore.upsert(ClipRow("k2", "gone", "", "只有边注", 1))
        tab(R.id.tab_category, "tag_clip").findViewById<View>(R.id.btn_clip_box).performClick()
        val box = next<Activity>()
        val list = box.findViewById<FrameLayout>(R.id.content).getChildAt(0) as RecyclerView
        assertEquals(listOf("鲫鱼 草边找鲫鱼", "gone 只有边注"), list.rows(R.id.title, R.id.summary))
        assertNull(list.coverAfterReuse(1))
        list.row(0).performClick()
        // Intent has no equals, so the started intent and the expected one are compared through
        // their URI forms.
        assertEquals(ArticleDetailActivity.intent(app, "s1-yulei-01").toUri(0), shadowOf(box).nextStartedActivity.toUri(0))

        list.row(0).performLongClick()
        // Item 0 of the long-press menu opens the side-note dialog; it is answered next with
        // confirm().
        dialog().listView.performItemClick(null, 0, 0)
        confirm(" 下次带红虫 ")
        assertEquals(ClipRow("k1", "s1-yulei-01", "草边找鲫鱼", "下次带红虫", 2), ClipStore.byId("k1"))
        list.row(1).performLongClick()
        // Item 1 of the long-press menu deletes the clipping without a confirmation step.
        dialog().listView.performItemClick(null, 1, 1)
        assertEquals(listOf("k1"), ClipStore.all().map { it.id })
        // The list drops the deleted row without a pause and resume.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun pocketAddRefusesBlankAndDuplicateMovesBetweenTraysLongPressDeletes() {
        freshDatabase()
        val tab = tab(R.id.tab_discover, "tag_pocket")
        val pending = tab.findViewById<RecyclerView>(R.id.list_pending)
        val packed = tab.findViewById<RecyclerView>(R.id.list_packed)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.empty_state).visibility)
        // Clicks the add button, then types the name into the dialog and confirms it.
        fun add(name: String) = tab.findViewById<View>(R.id.btn_add_gear).performClick().also { confirm(name) }
        add("  ")
        assertEquals("请输入装备名称", ShadowToast.getTextOfLatestToast())
        // A blank name does not even create a pocket.
        assertEquals(0, PocketStore.count())
        add(" 头灯 ")
        add("雨披")
        add("头灯")
        assertEquals("已有该装备", ShadowToast.getTextOfLatestToast())
        // The first accepted item creates a pocket with the default title "本次出门", and the spaces
        // around " 头灯 " are trimmed so the later "头灯" counts as a duplicate.
        assertEquals("本次出门", PocketStore.all().single().title)
        assertEquals(View.GONE, tab.findViewById<View>(R.id.empty_state).visibility)
        // Each row shows the item name and its toggle button's label.
        assertEquals(listOf("头灯 装好了", "雨披 装好了"), pending.rows(R.id.name, R.id.btn_toggle))

        // Toggling moves an item from the pending list to the packed list, and the packed flag in
        // its stored row becomes true.
        pending.row(0).findViewById<View>(R.id.btn_toggle).performClick()
        assertEquals(listOf("雨披 装好了"), pending.rows(R.id.name, R.id.btn_toggle))
        assertEquals(listOf("头灯 放回待装"), packed.rows(R.id.name, R.id.btn_toggle))
        assertEquals(listOf(PocketItemRow("头灯", 1, true), PocketItemRow("雨披", 1, false)), PocketStore.all().single().items)
        // Toggling in the packed list moves the item back to the pending list in its old position.
        packed.row(0).findViewById<View>(R.id.btn_toggle).performClick()
        assertEquals(listOf("头灯 装好了", "雨披 装好了"), pending.rows(R.id.name, R.id.btn_toggle))
        assertEquals(0, packed.adapter!!.itemCount)

        // A long press deletes the item from the stored pocket and from the list.
        pending.row(1).performLongClick()
        assertEquals(listOf(PocketItemRow("头灯", 1, false)), PocketStore.all().single().items)
        assertEquals(listOf("头灯 装好了"), pending.rows(R.id.name, R.id.btn_toggle))
    }
}
