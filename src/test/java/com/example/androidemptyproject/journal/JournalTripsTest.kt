/*
 * Checks the trip log, trip editor, trip detail and stats screens against trips seeded through the
 * repository. The log page (pager index 1) starts each flow: its filters, rows, floating button
 * and stats button lead to the other screens. Editors and detail screens are built from the
 * intents those clicks queue. The tests wait for them to finish before reading the database.
 * Weight figures follow one rule throughout: a total weight if set, else single weight × count,
 * else zero.
 */
package com.example.androidemptyproject.journal

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.app
import com.example.androidemptyproject.back
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.freshDatabase
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.io
import com.example.androidemptyproject.pick
import com.example.androidemptyproject.ui.journal.StatsActivity
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.example.androidemptyproject.catchOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class JournalTripsTest {

    @Test
    fun logFiltersSummariesAndOpensDetail() {
        val repo = freshDatabase()
        val now = System.currentTimeMillis()
        // The `io` block returns its last expression, so `draftId` is the id of the draft saved
        // last.
        val draftId = io {
            repo.saveTrip(TripEntity(dateMillis = now), listOf(catchOf("鲫鱼", 2, total = 2.0)))
            // An ended trip dated far in the past with no catches; it is left out by the month
            // filter only.
            repo.saveTrip(TripEntity(dateMillis = 978_350_400_000L), emptyList())
            // The draft's row shows 3 + 1 = 4 fish and 3 × 0.5 = 1.5 kg; the second catch has no
            // weight and adds nothing.
            repo.saveTrip(TripEntity(dateMillis = now - 1000, status = "draft"), listOf(catchOf("鲈鱼", 3, single = 0.5), catchOf("翘嘴")))
        }
        val (a, v) = journal(1)
        val list = v.findViewById<RecyclerView>(R.id.list)
        idleUntil { list.adapter!!.itemCount == 3 }
        val chips = v.findViewById<LinearLayout>(R.id.filters)
        // 本月, 已结束, 草稿, 全部
        val shown = listOf(1, 2, 3, 0).map { chips.getChildAt(it).performClick(); list.adapter!!.itemCount }
        assertEquals(listOf(2, 2, 1, 3), shown)
        chips.getChildAt(3).performClick()
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        // With all trips shown, row 0 is the draft, so it is listed ahead of the newer ended trip.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("4 尾 · 1.5 kg", row.text(R.id.catches_summary))
        row.performClick()
        // A row click passes the trip id to the screen it opens.
        assertEquals(draftId, shadowOf(a).nextStartedActivity.getLongExtra("id", 0))
    }

    @Test
    fun editorSavesCatchesSpotPeriodTagsAndEditKeepsOneCopy() {
        val repo = freshDatabase()
        val spotId = io { repo.saveSpot(SpotEntity(name = "老河湾")) }
        val (log, v) = journal(1)
        v.findViewById<View>(R.id.fab).performClick()
        var e = Robolectric.buildActivity(TripEditorActivity::class.java, shadowOf(log).nextStartedActivity).setup().get()
        val picker = e.findViewById<MaterialAutoCompleteTextView>(R.id.spot_picker)
        // The picker holds two entries once spots load, one of them the saved spot.
        idleUntil { picker.adapter?.count == 2 }
        pick(picker, "老河湾")
        pick(e.findViewById(R.id.period), "傍晚")
        e.findViewById<Chip>(R.id.tag_night).isChecked = true
        // The editor starts with one catch row; this click adds the second.
        e.findViewById<View>(R.id.btn_add_catch).performClick()
        val rows = e.findViewById<LinearLayout>(R.id.catches_container)
        listOf("鲫鱼", "3", "1.2", "鲈鱼").zip(listOf(R.id.species, R.id.count, R.id.weight, R.id.species))
            .forEachIndexed { i, (text, id) -> rows.getChildAt(i / 3).findViewById<EditText>(id).setText(text) }
        e.findViewById<View>(R.id.btn_save_draft).performClick()
        idleUntil { e.isFinishing }
        val trip = io { repo.getTrips() }.single()
        // The chosen spot is stored both as an id and as a name snapshot, and the night chip
        // becomes tag "night".
        assertEquals(listOf("draft", spotId, "老河湾", "傍晚", "night"),
            listOf(trip.status, trip.spotId, trip.spotNameSnapshot, trip.timePeriod, trip.tags))

        e = Robolectric.buildActivity(TripEditorActivity::class.java, TripEditorActivity.intent(app, tripId = trip.id)).setup().get()
        val rows2 = e.findViewById<LinearLayout>(R.id.catches_container)
        // Waits for both saved catch rows to load before saving again, so the save writes them
        // back.
        idleUntil { rows2.childCount == 2 }
        e.findViewById<View>(R.id.btn_save_ended).performClick()
        idleUntil { e.isFinishing }
        // `single()` with the same id shows that saving an opened trip updates it instead of
        // adding a copy.
        val saved = io { repo.getTrips() }.single()
        assertEquals(listOf(trip.id, "ended", spotId, "傍晚", "night"),
            listOf(saved.id, saved.status, saved.spotId, saved.timePeriod, saved.tags))
        assertEquals(listOf(Triple("鲫鱼", 3, 1.2), Triple("鲈鱼", 1, null)),
            io { repo.allCatches() }.map { Triple(it.species, it.count, it.totalWeightKg) })
    }

    @Test
    fun detailShowsTripShowsItsEditKeepingItsDateAndDeletesItWithItsCatches() {
        val repo = freshDatabase()
        val id = io { repo.saveTrip(TripEntity(dateMillis = 1L, spotNameSnapshot = "东湾"), listOf(catchOf("鲫鱼", 2, total = 1.0).copy(released = true))) }
        val detail = Robolectric.buildActivity(TripDetailActivity::class.java, TripDetailActivity.intent(app, id)).setup()
        val d = detail.get()
        val root = d.window.decorView
        // The catch line shows species, count and total weight, with a mark for a released fish.
        idleUntil { root.text(R.id.catches) == "鲫鱼 × 2（1.0 kg） [放流]" }
        assertTrue(root.text(R.id.summary).contains("钓点：东湾"))

        root.findViewById<View>(R.id.btn_edit).performClick()
        val e = Robolectric.buildActivity(TripEditorActivity::class.java, shadowOf(d).nextStartedActivity).setup().get()
        val spot = e.findViewById<EditText>(R.id.spot_name)
        idleUntil { spot.text.toString() == "东湾" }
        spot.setText("西湾")
        e.findViewById<View>(R.id.btn_save_ended).performClick()
        idleUntil { e.isFinishing }
        // Editing keeps the trip's original date instead of resetting it to the time of the edit.
        assertEquals(1L, io { repo.getTrips() }.single().dateMillis)
        // On returning to the detail screen it reloads, so the new spot name shows without
        // reopening it.
        back(detail)
        idleUntil { root.text(R.id.summary).contains("钓点：西湾") }
        root.findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { d.isFinishing }
        // Deleting a trip also removes its catches: no trips and no catches remain.
        assertTrue(io { repo.getTrips() + repo.allCatches() }.isEmpty())
    }

    @Test
    fun statsWeighEndedTripsBySpeciesPeriodAndSpot() {
        val repo = freshDatabase()
        // The figures below come from the two ended trips only. Fish 2 + 3 + 1 = 6. Weight 2.0
        // (the total wins over 0.3 × 2) + 3 × 0.5 + 0 = 3.5 kg. Per trip 3.5 / 2 = 1.75, shown as
        // 1.8, and 6 / 2 = 3.0 fish.
        io {
            // A total weight wins over single × count; no weight at all counts 0.
            repo.saveTrip(TripEntity(dateMillis = 2, spotNameSnapshot = "东湾", timePeriod = "傍晚"),
                listOf(catchOf("鲫鱼", 2, single = 0.3, total = 2.0), catchOf("鲈鱼", 3, single = 0.5), catchOf("翘嘴")))
            repo.saveTrip(TripEntity(dateMillis = 1, spotNameSnapshot = "西岸", timePeriod = "清晨"), emptyList())
            // The draft's spot and time of day must not appear in any section.
            repo.saveTrip(TripEntity(dateMillis = 3, spotNameSnapshot = "南坝", timePeriod = "夜间", status = "draft"), emptyList())
        }
        val (log, v) = journal(1)
        v.findViewById<View>(R.id.btn_stats).performClick()
        val s = Robolectric.buildActivity(StatsActivity::class.java, shadowOf(log).nextStartedActivity).setup().get()
        val body = s.window.decorView
        idleUntil { body.text(R.id.body).isNotEmpty() }
        assertEquals(
            """
            出钓次数：2
            累计尾数：6
            总重量：3.5 kg
            场均重量：1.8 kg
            场均尾数：3.0

            【鱼种偏好】
            鲫鱼 · 2.0 kg
            鲈鱼 · 1.5 kg
            翘嘴 · 0.0 kg

            【时段表现】
            傍晚 · 3.5 kg
            清晨 · 0.0 kg

            【钓点排行】
            东湾 · 3.5 kg
            西岸 · 0.0 kg
            """.trimIndent(),
            body.text(R.id.body).trim(),
        )
    }
}
