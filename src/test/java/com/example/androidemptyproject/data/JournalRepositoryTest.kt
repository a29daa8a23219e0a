/*
 * Exercises JournalRepository on the real AppDatabase under Robolectric, with every test starting
 * from `freshDatabase` and wrapping each repository or DAO call in `io` so Room work runs off the
 * main thread. Trips are saved with their catches, edited by saving the same id again and deleted
 * with them; the summary aggregates trips and catches; lure missions are saved with item and clip
 * rows, resaved and deleted; favorites toggle and read marks replace by article.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.app
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.LureMissionClipEntity
import com.example.androidemptyproject.data.local.LureMissionEntity
import com.example.androidemptyproject.data.local.LureMissionItemEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.freshDatabase
import com.example.androidemptyproject.io
import com.example.androidemptyproject.catchOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalRepositoryTest {

    @Test
    fun tripKeepsOneCopyOfItsCatchesAcrossEditsAndDeleteTakesThem() {
        val repo = freshDatabase()
        val catches = listOf(catchOf("鲫鱼", 3), catchOf("鲤鱼"))
        // Catches come from `catchOf` with tripId 0; `saveTrip` returns the trip's id, which it
        // writes into them.
        val id = io { repo.saveTrip(TripEntity(dateMillis = 1L), catches) }
        assertEquals(listOf("鲫鱼", "鲤鱼"), io { repo.getTripWithCatches(id) }!!.catches.map { it.species })

        // The editor saves the same id again with all its catch rows.
        assertEquals(id, io { repo.saveTrip(TripEntity(id = id, dateMillis = 2L, remark = "改"), catches) })
        // Saving the same id with the same two catches replaces them: two rows, both on this trip,
        // and still one trip.
        val edited = io { repo.getTripWithCatches(id) }!!
        assertEquals("改", edited.trip.remark)
        assertEquals(listOf(id, id), edited.catches.map { it.tripId })
        assertEquals(1, io { repo.getTrips() }.size)

        io { repo.deleteTrip(id) }
        assertNull(io { repo.getTripWithCatches(id) })
        // Deleting a trip also removes its catches, so no catch rows are left at all.
        assertTrue(io { repo.allCatches() }.isEmpty())
    }

    @Test
    fun summaryCountsEndedTripsOnlyAndWeighsTotalElseSingleTimesCount() {
        val repo = freshDatabase()
        // An empty database gives all zeros.
        assertEquals(JournalSummary(0, 0, 0.0), io { repo.summary() })
        io {
            repo.saveTrip(
                TripEntity(dateMillis = 1L),
                listOf(catchOf("鲫鱼", 4, single = 0.5), catchOf("鲤鱼", 2, single = 9.0, total = 3.0), catchOf("白条"))
            )
            repo.saveTrip(TripEntity(dateMillis = 2L, status = "draft"), listOf(catchOf("草鱼", 5, total = 10.0)))
        }
        // The draft trip, with its 5 fish and 10 kg, is left out. Fish: 4 + 2 + 1 = 7. Weight: 4 ×
        // 0.5 = 2.0, then 3.0 from the total rather than 9.0 × 2, then 0 for the row without
        // weights, so 5.0.
        assertEquals(JournalSummary(tripCount = 1, totalFish = 7, totalWeightKg = 5.0), io { repo.summary() })
    }

    @Test
    fun lureMissionInsertsThenUpdatesInPlaceReplacingItemsAndClips() {
        val repo = freshDatabase()
        val db = AppDatabase.getInstance(app)
        // Items and clips carry missionId 0 and get the new id on save; a real insert never
        // returns 0.
        val id = io {
            repo.saveLureMission(
                LureMissionEntity(clueId = "c1", targetSpecies = "鲈鱼"),
                listOf("铅头钩", "软虫").map { LureMissionItemEntity(missionId = 0, itemName = it) },
                listOf("a", "b", "c").map { LureMissionClipEntity(missionId = 0, articleId = it) },
            )
        }
        assertNotEquals(0L, id)
        val saved = io { repo.getLureMissionDetails(id) }!!
        // Clips are numbered by list position: a, b, c get sortOrder 0, 1, 2.
        assertEquals(listOf("a" to 0, "b" to 1, "c" to 2), saved.clips.map { it.articleId to it.sortOrder })

        // Saving the stored rows back (ids set, clips reordered) replaces them and keeps the mission id.
        val again = io {
            // Saving the stored rows back with one item and the clips reversed keeps the mission
            // id and replaces the rows: one item left, clips renumbered c 0, b 1, a 2.
            repo.saveLureMission(saved.mission.copy(targetSpecies = "翘嘴"), listOf(saved.items[1]), saved.clips.reversed())
        }
        assertEquals(id, again)
        val d = io { repo.getLureMissionDetails(id) }!!
        assertEquals(listOf("翘嘴"), io { repo.getLureMissions() }.map { it.targetSpecies })
        assertEquals(listOf("软虫"), d.items.map { it.itemName })
        assertEquals(listOf("c" to 0, "b" to 1, "a" to 2), d.clips.map { it.articleId to it.sortOrder })

        io { repo.deleteLureMission(id) }
        assertNull(io { repo.getLureMissionDetails(id) })
        // Deleting a mission also removes its item and clip rows, checked through the DAOs
        // directly.
        assertTrue(io { db.lureMissionItemDao().byMission(id) + db.lureMissionClipDao().byMission(id) }.isEmpty())
    }

    @Test
    fun favoriteToggleFlipsAndReadMarkKeepsOneRowPerArticle() {
        val repo = freshDatabase()
        val fav = repo.favoriteDao()
        // `toggle` returns true when it adds the favorite and false when it removes it.
        assertTrue(io { fav.toggle("s1-a") })
        assertEquals(listOf("s1-a"), io { fav.getAll() }.map { it.articleId })
        assertFalse(io { fav.toggle("s1-a") })
        assertEquals(0, io { repo.favoriteCount() })

        val read = repo.readProgressDao()
        io {
            read.mark(ReadProgressEntity("s1-a", readAt = 100L))
            read.mark(ReadProgressEntity("s2-b", readAt = 150L))
            read.mark(ReadProgressEntity("s1-a", readAt = 200L))
        }
        // Marking an article again replaces its row: two rows remain and s1-a keeps the later 200.
        assertEquals(listOf("s1-a" to 200L, "s2-b" to 150L), io { read.getAll() }.map { it.articleId to it.readAt })
    }
}
