/*
 * Checks the spot list, spot editor and spot detail screens, the wiki categories and search, the
 * favourite and read article lists, and the badge rules. Data is seeded directly through the
 * repository returned by `freshDatabase`. Screens are reached either through the journal pager or
 * by building the activity named in a captured intent with `open`. Saves and deletes run
 * asynchronously, so the tests wait for the activity to finish before reading the database.
 * `journalBadgeRules` needs no UI: it calls `BadgeCalculator.compute` on entity lists built in
 * memory.
 */
package com.example.androidemptyproject.journal

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.app
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.freshDatabase
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.io
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.mine.ArticleListActivity
import com.example.androidemptyproject.ui.spot.SpotDetailActivity
import com.example.androidemptyproject.ui.spot.SpotEditorActivity
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JournalSpotsWikiTest {

    /**
     * Builds whatever activity the intent's component names, so an intent taken from
     * `nextStartedActivity` can be opened without naming its class. The cast to `Class<Activity>`
     * is unchecked.
     */
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun firstRow(list: RecyclerView): View {
        // Rows are bound after the list's data arrives, so the test waits until position 0 has a
        // view holder.
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /**
     * Presses the positive button of the most recently shown AlertDialog; it is used to accept
     * delete confirmations.
     */
    private fun confirm() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun spotListShowsTripStatsAndOpensDetailAndEditor() {
        val repo = freshDatabase()
        val id = io { repo.saveSpot(SpotEntity(name = "老河湾", waterType = "河流", depth = "3m", rating = 4)) }
        io {
            // An ended trip whose weight comes from single weight × count: 4 × 0.5 = 2.0 kg, the
            // figure in the stats line.
            repo.saveTrip(TripEntity(dateMillis = 1, spotId = id), listOf(CatchEntity(tripId = 0, species = "鲫鱼", count = 4, singleWeightKg = 0.5)))
            // The draft's 3.0 kg is left out, so the row shows one trip and 2.0 kg.
            repo.saveTrip(TripEntity(dateMillis = 2, spotId = id, status = "draft"), listOf(CatchEntity(tripId = 0, species = "鲤鱼", totalWeightKg = 3.0)))
        }
        val (a, v) = journal(2)
        val row = firstRow(v.findViewById(R.id.list))
        // The meta line joins water type and depth with " · ".
        assertEquals("河流 · 3m", row.text(R.id.meta))
        assertEquals("出钓 1 次 · 累计 2.0 kg · 评分 4", row.text(R.id.stats))
        row.performClick()
        assertEquals(id, shadowOf(a).nextStartedActivity.getLongExtra("id", 0))
        v.findViewById<View>(R.id.fab).performClick()
        assertEquals(SpotEditorActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun spotEditorRefusesBlankNameThenCreatesEditsAndDeletes() {
        val repo = freshDatabase()
        var e = open(SpotEditorActivity.intent(app))
        e.findViewById<View>(R.id.btn_save).performClick()
        // A blank name is refused with a toast, and the editor stays open.
        assertEquals("请填写钓点名称", ShadowToast.getTextOfLatestToast())
        assertFalse(e.isFinishing)
        // The surrounding spaces are trimmed on save, since the stored name is "老河湾".
        e.findViewById<EditText>(R.id.name).setText(" 老河湾 ")
        e.findViewById<Slider>(R.id.rating_slider).value = 5f
        e.findViewById<View>(R.id.btn_save).performClick()
        // Saving is asynchronous; the editor finishes only once the write is done.
        idleUntil { e.isFinishing }
        val spot = io { repo.getSpots() }.single()
        assertEquals("老河湾" to 5, spot.name to spot.rating)

        e = open(SpotEditorActivity.intent(app, spot.id))
        val name = e.findViewById<EditText>(R.id.name)
        // Waits for the stored name to load, so the new name is not typed into a form that is
        // still being filled.
        idleUntil { name.text.toString() == "老河湾" }
        name.setText("新河湾")
        e.findViewById<View>(R.id.btn_save).performClick()
        idleUntil { e.isFinishing }
        // Comparing against `copy` shows the edit updated the same row and left every other field,
        // the rating included, unchanged.
        assertEquals(spot.copy(name = "新河湾"), io { repo.getSpots() }.single())

        e = open(SpotEditorActivity.intent(app, spot.id))
        e.findViewById<View>(R.id.btn_delete).performClick()
        // Delete goes through a confirmation dialog; nothing is removed until its positive button
        // is pressed.
        confirm()
        idleUntil { e.isFinishing }
        assertTrue(io { repo.getSpots() }.isEmpty())
    }

    @Test
    fun spotDetailShowsHistoryAndLogsATripHere() {
        val repo = freshDatabase()
        val id = io { repo.saveSpot(SpotEntity(name = "老河湾", bottom = "泥底")) }
        io { repo.saveTrip(TripEntity(dateMillis = 1_714_564_800_000L, spotId = id), emptyList()) } // 2024-05-01 12:00 UTC
        val d = open(SpotDetailActivity.intent(app, id))
        val root = d.window.decorView
        idleUntil { root.text(R.id.history).isNotEmpty() }
        // A history entry is "· ", the trip's date, then its status.
        assertEquals("· 2024-05-01 ended", root.text(R.id.history))
        assertTrue(root.text(R.id.profile).contains("底质：泥底"))
        root.findViewById<View>(R.id.btn_trip).performClick()
        // The "log a trip here" intent opens the trip editor with this spot already chosen in the
        // picker.
        val e = open(shadowOf(d).nextStartedActivity) as TripEditorActivity
        val picker = e.findViewById<MaterialAutoCompleteTextView>(R.id.spot_picker)
        idleUntil { picker.text.toString() == "老河湾" }
        e.findViewById<View>(R.id.btn_save_ended).performClick()
        idleUntil { e.isFinishing }
        // The trip saved from the editor joins the seeded one, giving two trips for the spot.
        assertEquals(2, io { repo.tripsForSpot(id) }.size)
    }

    @Test
    fun wikiCategoriesAndSearchOpenArticleLists() {
        val (a, v) = journal(3)
        val list = v.findViewById<RecyclerView>(R.id.list)
        firstRow(list)
        // The wiki page lists one row per category.
        assertEquals(EncyclopediaRepository.categories.size, list.adapter!!.itemCount)
        // Row 1 is expected to be category "yulei", since the screen it opens lists exactly that
        // category's articles.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        var w = open(shadowOf(a).nextStartedActivity)
        val yulei = EncyclopediaRepository.byCategory("yulei")
        assertEquals(yulei.size, w.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)

        val search = v.findViewById<EditText>(R.id.search)
        search.setText("路亚")
        // Entering a search opens the results at once and clears the field.
        assertEquals("", search.text.toString())
        w = open(shadowOf(a).nextStartedActivity)
        val found = EncyclopediaRepository.search("路亚")
        val results = w.findViewById<RecyclerView>(R.id.list)
        assertEquals(found.size, results.adapter!!.itemCount)
        firstRow(results).performClick()
        // Clicking the first result opens that article by its id.
        assertEquals(found[0].id, shadowOf(w).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun articleListShowsFavouritesAndReadHistory() {
        val repo = freshDatabase()
        // The first two articles are used, one as a favourite and one as read.
        val (fav, read) = EncyclopediaRepository.articles
        io {
            repo.favoriteDao().toggle(fav.id)
            repo.readProgressDao().mark(ReadProgressEntity(read.id))
        }
        // Each mode must show only its own article: one row, with the expected title.
        for ((mode, article) in listOf(ArticleListActivity.MODE_FAV to fav, ArticleListActivity.MODE_READ to read)) {
            val list = open(ArticleListActivity.intent(app, mode)).findViewById<RecyclerView>(R.id.list)
            assertEquals(article.title, firstRow(list).text(R.id.title))
            assertEquals(1, list.adapter!!.itemCount)
        }
    }

    @Test
    fun journalBadgeRules() {
        val day = 86_400_000L
        // `trips` makes that many trips. A species ending in "*" becomes a released catch of that
        // species. `spots` is a plain count, and each read time becomes a read record with its own
        // article id. The helper returns the ids of the unlocked badges in their order.
        fun unlocked(trips: Int = 0, catches: List<String> = emptyList(), spots: Int = 0, reads: List<Long> = emptyList()) =
            BadgeCalculator.compute(
                List(trips) { TripEntity(dateMillis = 0) },
                catches.map { CatchEntity(tripId = 0, species = it.removeSuffix("*"), released = it.endsWith("*")) },
                spots,
                reads.map { ReadProgressEntity("a$it", it) },
            ).filter { it.unlocked }.map { it.id }

        // With no trips nothing unlocks. Two distinct species plus a blank one do not reach
        // "variety", so a blank species is not counted, and two spots are not enough for
        // "explorer".
        assertEquals(emptyList<String>(), unlocked(catches = listOf("鲫鱼", "鲫鱼", "鲈鱼", ""), spots = 2))
        // Four trips unlock only "first_trip"; "regular" needs five, as the next case shows.
        assertEquals(listOf("first_trip"), unlocked(trips = 4))
        // Five trips give "regular". Three distinct species give "variety", three spots give
        // "explorer", and one released catch gives "release".
        assertEquals(listOf("first_trip", "regular", "variety", "explorer", "release"),
            unlocked(trips = 5, catches = listOf("鲫鱼", "鲈鱼", "翘嘴*"), spots = 3))
        // UTC days: the last and first millisecond of neighbouring days, in any order, two reads a day counting once.
        assertEquals(listOf("reader"), unlocked(reads = listOf(18 * day + 5, 20 * day + 9, 20 * day, 19 * day + day - 1)))
        // A streak that ended days ago still counts; a skipped day ends it, and two days are not enough.
        assertEquals(listOf("reader"), unlocked(reads = listOf(5 * day, 4 * day, 3 * day)))
        // Days 20, 19 and then 17, 16 form two runs of two, broken by day 18; neither reaches
        // three.
        assertEquals(emptyList<String>(), unlocked(reads = listOf(20 * day, 20 * day + 9, 19 * day, 17 * day, 16 * day)))
    }
}
