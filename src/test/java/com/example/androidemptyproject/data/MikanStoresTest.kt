/*
 * Tests the key-value stores under `data.mikan` and JournalPrefs directly, with no explicit setup:
 * rows must round-trip whole, `upsert` replaces by id, clue seeds fill only an empty store, and
 * `duplicateLast` copies the newest pocket. Each test assumes it starts from what App.onCreate
 * leaves, namely seeded clues and no pockets.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.mikan.ClipRow
import com.example.androidemptyproject.data.mikan.ClipStore
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteRow
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.data.mikan.PocketItemRow
import com.example.androidemptyproject.data.mikan.PocketRow
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.util.JournalPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MikanStoresTest {

    @Test
    fun storesKeepTheirOwnRowsWhole() {
        val note = FieldNoteRow("n1", 19000L, "夜", "c1", "见", "感", "鲫鱼", "/p.jpg", "p1", 7L, 5L)
        val clip = ClipRow("k1", "s1-a", "摘", "批", 6L)
        FieldNoteStore.upsert(note)
        ClipStore.upsert(clip)
        FieldNoteStore.upsert(note.copy(id = "n2", missionId = null))
        // Sorting by id then reversing gives n2, n1; whole rows are compared, so every field,
        // including the nulled missionId, round-trips.
        assertEquals(listOf(note.copy(id = "n2", missionId = null), note), FieldNoteStore.all().sortedBy { it.id }.reversed())
        assertEquals(listOf(clip), ClipStore.all())

        // upsert replaces by id
        ClipStore.upsert(clip.copy(sideNote = "改"))
        // Upserting the same clip id leaves one row, with the new side note.
        assertEquals(listOf("改"), ClipStore.byArticle("s1-a").map { it.sideNote })

        // The season reads "spring" before anything is written.
        assertEquals("spring", JournalPrefs.memoSeason)
        JournalPrefs.nickname = "老王"
        JournalPrefs.memoSeason = "autumn"
        assertEquals("老王" to "autumn", JournalPrefs.nickname to JournalPrefs.memoSeason)
    }

    @Test
    fun clueSeedsFillOnlyAnEmptyStore() {
        // App.onCreate has seeded the store.
        val seeded = ClueStore.all()
        assertEquals(listOf("桥墩下游", "旧采砂坑南角", "北岸芦苇弯"), seeded.map { it.nickname })
        ClueStore.upsert(seeded[0].copy(nickname = "改名"))
        // The store isn't empty, so `ensureSeeds` keeps the renamed clue and adds nothing.
        ClueStore.ensureSeeds()
        assertEquals(listOf("改名", "旧采砂坑南角", "北岸芦苇弯"), ClueStore.all().map { it.nickname })

        seeded.forEach { ClueStore.delete(it.id) }
        // With every clue deleted, `ensureSeeds` puts all three seeds back.
        ClueStore.ensureSeeds()
        assertEquals(3, ClueStore.count())
    }

    @Test
    fun duplicateLastCopiesTheNewestPocket() {
        // An empty store has nothing to copy and returns null.
        assertNull(PocketStore.duplicateLast())
        val items = listOf(PocketItemRow("浮漂", 2, true), PocketItemRow("头灯", 1, false))
        PocketStore.upsert(PocketRow("p1", "夜钓包", "带电池", items, 1L, 2L))
        // p1 has the larger last value, 2 against 1, so it is the one copied although p2 was
        // stored later.
        PocketStore.upsert(PocketRow("p2", "旧包", "", emptyList(), 1L, 1L))

        val copy = PocketStore.duplicateLast()!!
        assertNotEquals("p1", copy.id)
        assertEquals(copy, PocketStore.all().first())
        // The copy gets a fresh id, the title with " · 副本" appended, the same note and items, and
        // is listed first, making three pockets.
        assertEquals(Triple("夜钓包 · 副本", "带电池", items), Triple(copy.title, copy.note, copy.items))
        assertEquals(3, PocketStore.count())
    }
}
