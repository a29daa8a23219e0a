/*
 * Tests MainActivity's Mine tab: its profile counters, clip preview cells, profile edit sheet,
 * badge wall, menu rows and the screens they start, plus the badge rules in BadgeCalculator.
 * mine() builds MainActivity, switches to the tab and returns both the activity and the tab's
 * view. Each screen a tap starts is built from the intent that tap left in the activity's shadow,
 * read in the order of the taps. The last test changes the clue, note, clip and pocket stores step
 * by step and checks which badges computeMikan reports as unlocked after each step.
 */
package com.example.androidemptyproject.mine

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.data.local.FavoriteEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.mikan.ClipRow
import com.example.androidemptyproject.data.mikan.ClipStore
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteRow
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.data.mikan.PocketRow
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.data.mikan.uuid
import com.example.androidemptyproject.freshDatabase
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.io
import com.example.androidemptyproject.row
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.mikan.ClipBoxActivity
import com.example.androidemptyproject.ui.mine.AboutActivity
import com.example.androidemptyproject.ui.mine.ArticleListActivity
import com.example.androidemptyproject.ui.mine.BadgeListActivity
import com.example.androidemptyproject.ui.mine.EditProfileBottomSheet
import com.example.androidemptyproject.ui.mine.FaqActivity
import com.example.androidemptyproject.util.JournalPrefs
import com.google.android.material.appbar.MaterialToolbar
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineTabTest {

    /** Opens MainActivity on its Mine tab; returns the activity and the tab's view. */
    private fun mine(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        idleUntil { true }
        return main to main.supportFragmentManager.findFragmentByTag("tag_mine")!!.requireView()
    }

    /**
     * Only the id and createdAt change between notes, so the badge test can place notes in this
     * month or last year.
     */
    private fun note(id: String, createdAt: Long) = FieldNoteRow(id, 0, "晨", "", "s", "", "", "", "", createdAt = createdAt)

    @Test
    fun profileCountsClipCellsBadgeWallFaqAndAbout() {
        freshDatabase()
        ClipStore.upsert(ClipRow("k", "s1-yulei-01", "", "只有边注", 1))
        FieldNoteStore.upsert(note("n", 1))
        val (main, tab) = mine()
        fun text(id: Int, inside: Int = View.NO_ID) =
            (if (inside == View.NO_ID) tab else tab.findViewById(inside)).findViewById<TextView>(id).text.toString()
        assertEquals("钓友", text(R.id.tv_nickname))
        // The three clues seeded by freshDatabase, the one added note and one unlocked badge.
        assertEquals(listOf("3", "1", "1"), listOf(R.id.pill_clue, R.id.pill_note, R.id.pill_badge).map { text(R.id.pill_num, it) })
        // The clip cells are filled in the background, so the test waits until the empty message
        // is hidden.
        idleUntil { tab.findViewById<View>(R.id.tv_clip_empty).visibility == View.GONE }
        // The clipping has an empty excerpt, so its cell shows the side note instead.
        assertEquals("只有边注", text(R.id.tv_clip_excerpt, R.id.clip_cell_0))
        // With a single clipping the second cell is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, tab.findViewById<View>(R.id.clip_cell_1).visibility)

        fun editProfile(nick: String, bio: String) {
            tab.findViewById<View>(R.id.row_edit_profile).performClick()
            idleUntil { true }
            val sheet = main.supportFragmentManager.findFragmentByTag(EditProfileBottomSheet.TAG)!!.requireView()
            sheet.findViewById<TextView>(R.id.input_nickname).text = nick
            sheet.findViewById<TextView>(R.id.input_bio).text = bio
            sheet.findViewById<View>(R.id.btn_save).performClick()
            idleUntil { true }
        }
        editProfile("老王", "清晨出发")
        assertEquals(listOf("老王", "清晨出发"), listOf(text(R.id.tv_nickname), text(R.id.tv_bio)))
        editProfile("  ", "")
        // A blank nickname is stored as the default "钓友", and an empty bio is stored empty.
        assertEquals(listOf("钓友", ""), listOf(JournalPrefs.nickname, JournalPrefs.bio))
        // An empty bio is shown as placeholder text, while the stored value stays empty.
        assertEquals(listOf("钓友", "写一句签名，记录你的渔路"), listOf(text(R.id.tv_nickname), text(R.id.tv_bio)))

        tab.findViewById<View>(R.id.pill_badge).performClick()
        val wall = Robolectric.buildActivity(BadgeListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val summary = wall.findViewById<TextView>(R.id.badge_summary)
        idleUntil { summary.text.isNotEmpty() }
        // One of six badges is unlocked, and the grid lists all six.
        assertEquals("已解锁 1 / 6 枚勋章", summary.text.toString())
        assertEquals(6, wall.findViewById<RecyclerView>(R.id.badge_grid).adapter!!.itemCount)

        // Each tap queues one intent, which is read straight away so the list follows the order of
        // the taps.
        val opened = listOf(R.id.clip_cell_0, R.id.row_faq, R.id.row_about).map {
            tab.findViewById<View>(it).performClick()
            shadowOf(main).nextStartedActivity
        }
        assertEquals(listOf(ClipBoxActivity::class.java.name, FaqActivity::class.java.name, AboutActivity::class.java.name), opened.map { it.component!!.className })
        val faq = Robolectric.buildActivity(FaqActivity::class.java, opened[1]).setup().get()
        assertTrue(faq.findViewById<TextView>(R.id.body).text.startsWith("1. 我的记录会同步吗？"))
        val about = Robolectric.buildActivity(AboutActivity::class.java, opened[2]).setup().get()
        assertTrue(about.findViewById<TextView>(R.id.body).text.contains("主要能力"))
    }

    @Test
    fun mineMenuOpensFavouritesAndReadingHistory() {
        val repo = freshDatabase()
        io {
            repo.favoriteDao().insert(FavoriteEntity("s1-yulei-01"))
            repo.readProgressDao().mark(ReadProgressEntity("s2-yulei-01", 1))
        }
        val (main, tab) = mine()
        // The favourite points at the article titled "鲫鱼" and the read record at "鲈鱼", so each
        // list must show exactly that one title.
        for ((row, title) in listOf(R.id.row_fav to "鲫鱼", R.id.row_read to "鲈鱼")) {
            tab.findViewById<View>(row).performClick()
            val list = Robolectric.buildActivity(ArticleListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // The list screen's toolbar title is whatever the menu row it was opened from shows.
            assertEquals(list.findViewById<MaterialToolbar>(R.id.toolbar).title, tab.findViewById<View>(row).findViewById<TextView>(R.id.row_title).text)
            val rv = list.findViewById<RecyclerView>(R.id.list)
            idleUntil { rv.adapter?.itemCount == 1 }
            assertEquals(title, rv.row(0).findViewById<TextView>(R.id.title).text.toString())
        }
    }

    @Test
    fun mikanBadgesUnlockAtTheirCountsAndMonthNotesCountThisMonthOnly() {
        fun unlocked() = BadgeCalculator.computeMikan().filter { it.unlocked }.map { it.id }
        val now = System.currentTimeMillis()
        // A time one year back, which counts toward the note total but lies outside this month.
        val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
        fun add(notes: List<Long>, clips: Int, pockets: Int) {
            notes.forEach { FieldNoteStore.upsert(note(uuid(), it)) }
            repeat(clips) { ClipStore.upsert(ClipRow(uuid(), "a", "e", "", 1)) }
            repeat(pockets) { PocketStore.upsert(PocketRow(uuid(), "t", "", emptyList(), 1, 1)) }
        }
        // Removing one clue leaves two; with four notes (two from this month), two clips and one
        // pocket, no badge unlocks.
        val clue = ClueStore.all().first()
        ClueStore.delete(clue.id)
        add(listOf(now, now, lastYear, lastYear), 2, 1)
        assertEquals(emptyList<String>(), unlocked())
        // Restoring the clue gives three clues; one more note makes five (three from this month),
        // clips reach nine and pockets reach two, which unlocks the five listed badges in that
        // order.
        ClueStore.upsert(clue)
        add(listOf(now), 7, 1)
        assertEquals(listOf("clue_3", "note_5", "clip_3", "pocket_2", "note_month"), unlocked())
        // A tenth clip adds clip_10, which comes last in computeMikan's order.
        add(emptyList(), 1, 0)
        assertEquals("clip_10", unlocked().last())
    }
}
