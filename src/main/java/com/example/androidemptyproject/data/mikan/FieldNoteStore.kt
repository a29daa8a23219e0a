/*
 * Keeps field notes as one JSON array string under a single key in its own MMKV instance. Every
 * query reloads and parses the whole array, and every write rebuilds and rewrites it. Writes go
 * only through upsert and delete, which first drop rows with the same id, so ids stay unique. A
 * stored value that fails to parse reads as an empty list.
 */
package com.example.androidemptyproject.data.mikan

import com.tencent.mmkv.MMKV
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

object FieldNoteStore {
    private val kv = MMKV.mmkvWithID("mikan_notes")
    private const val KEY = "rows"

    /**
     * Newest first by createdAt; rows with equal timestamps keep their stored order because the
     * sort is stable.
     */
    fun all(): List<FieldNoteRow> = loadRows().sortedByDescending { it.createdAt }

    fun byId(id: String): FieldNoteRow? = loadRows().firstOrNull { it.id == id }

    fun byClue(clueId: String): List<FieldNoteRow> = loadRows().filter { it.clueId == clueId }

    /**
     * Compares year and month in the device's default time zone. For example, a note made at 23:30
     * local time on the 31st counts for that month even if UTC has already moved to the next. Both
     * sides use the same zero-based Calendar.MONTH, so the offset cancels out.
     */
    fun countThisMonth(): Int {
        val now = Calendar.getInstance()
        val y = now.get(Calendar.YEAR)
        val m = now.get(Calendar.MONTH)
        return loadRows().count { row ->
            val created = Calendar.getInstance().apply { timeInMillis = row.createdAt }
            created.get(Calendar.YEAR) == y && created.get(Calendar.MONTH) == m
        }
    }

    /**
     * The row is removed by id and then appended, so an edited note moves to the end of the stored
     * order. all() re-sorts by createdAt, so what it returns is unaffected.
     */
    fun upsert(row: FieldNoteRow) {
        val items = loadRows().filterNot { it.id == row.id }.toMutableList()
        items += row
        save(items)
    }

    fun delete(id: String) {
        save(loadRows().filterNot { it.id == id })
    }

    fun count(): Int = loadRows().size

    /**
     * One malformed row, or a row missing "id", throws. The whole list is then discarded rather
     * than returning the rows that did parse.
     */
    private fun loadRows(): List<FieldNoteRow> = runCatching {
        val arr = JSONArray(kv.decodeString(KEY, "[]"))
        List(arr.length()) { index -> arr.getJSONObject(index).toNote() }
    }.getOrDefault(emptyList())

    private fun save(rows: List<FieldNoteRow>) {
        val arr = JSONArray()
        rows.forEach { arr.put(it.toJson()) }
        kv.encode(KEY, arr.toString())
    }

    /**
     * Only "id" is required, because getString throws when it is missing. Other missing fields
     * fall back to "" or 0. missionId is read as text, so a stored 42 becomes "42" and then 42L,
     * while blank or non-numeric text becomes null.
     */
    private fun JSONObject.toNote(): FieldNoteRow {
        return FieldNoteRow(
            id = getString("id"),
            epochDay = optLong("epochDay"),
            timeSlot = optString("timeSlot", "晨"),
            clueId = optString("clueId"),
            sawText = optString("sawText"),
            feelText = optString("feelText"),
            fishSpecies = optString("fishSpecies"),
            photoPath = optString("photoPath"),
            pocketId = optString("pocketId"),
            missionId = optString("missionId").ifBlank { null }?.toLongOrNull(),
            createdAt = optLong("createdAt")
        )
    }

    private fun FieldNoteRow.toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("epochDay", epochDay)
            put("timeSlot", timeSlot)
            put("clueId", clueId)
            put("sawText", sawText)
            put("feelText", feelText)
            put("fishSpecies", fishSpecies)
            put("photoPath", photoPath)
            put("pocketId", pocketId)
            // When missionId is null the key is left out, and toNote reads the missing key back as
            // null.
            missionId?.let { put("missionId", it) }
            put("createdAt", createdAt)
        }
    }

}
