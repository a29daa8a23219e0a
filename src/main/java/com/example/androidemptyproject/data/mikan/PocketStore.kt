/*
 * Stores pockets as a single JSON array string in a dedicated MMKV instance, with each item list
 * nested inside its pocket object. Each read parses the full array, and each write serialises the
 * full list again. Edits replace a row by id, and listing sorts by updatedAt. duplicateLast
 * combines these: it takes the newest row, gives it a new id and fresh timestamps, and upserts it.
 * A corrupt stored value reads as empty.
 */
package com.example.androidemptyproject.data.mikan

import com.tencent.mmkv.MMKV
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

object PocketStore {
    private val kv = MMKV.mmkvWithID("mikan_pockets")
    private const val KEY = "rows"
    /**
     * This fixed list is never persisted and is only exposed through getTemplateItems.
     */
    private val templateItems = listOf(
        "4.5m 手竿", "2.7m 路亚", "主线 1.5", "子线 0.8", "袖钩 5号", "大鲫线组",
        "铅皮", "浮漂", "太空豆", "挡口珠", "饵料盆", "底层饵", "拉饵", "蚯蚓盒", "头灯", "偏光镜", "雨披", "小剪刀"
    )

    fun getTemplateItems(): List<String> = templateItems

    /**
     * Most recently updated first, so an edit moves a pocket to the front only if the caller
     * bumped updatedAt.
     */
    fun all(): List<PocketRow> = loadRows().sortedByDescending { it.updatedAt }

    fun byId(id: String): PocketRow? = loadRows().firstOrNull { it.id == id }

    /**
     * Timestamps are stored exactly as passed; upsert does not set updatedAt itself.
     */
    fun upsert(row: PocketRow) {
        val rows = loadRows().filterNot { it.id == row.id }.toMutableList()
        rows += row
        save(rows)
    }

    fun delete(id: String) {
        save(loadRows().filterNot { it.id == id })
    }

    /**
     * Counts by createdAt, so editing an older pocket this month does not add it to the count.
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

    fun count(): Int = loadRows().size

    /**
     * Returns null when nothing is stored. Because the copy gets a new id and current timestamps,
     * it comes first in all(). Duplicating a copy appends the suffix again.
     */
    fun duplicateLast(): PocketRow? {
        val last = all().firstOrNull() ?: return null
        val copy = last.copy(
            id = uuid(),
            title = last.title + " · 副本",
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
        upsert(copy)
        return copy
    }

    /**
     * Any parse error empties the whole result instead of skipping the bad row.
     */
    private fun loadRows(): List<PocketRow> = runCatching {
        val arr = JSONArray(kv.decodeString(KEY, "[]"))
        List(arr.length()) { index -> arr.getJSONObject(index).toPocket() }
    }.getOrDefault(emptyList())

    private fun save(rows: List<PocketRow>) {
        val arr = JSONArray()
        rows.forEach { arr.put(it.toJson()) }
        kv.encode(KEY, arr.toString())
    }

    /**
     * A missing "items" array gives an empty list. A missing item qty reads as 1 and packed as
     * false. A non-object entry in the array throws, which makes loadRows return empty.
     */
    private fun JSONObject.toPocket(): PocketRow {
        val itemsJson = optJSONArray("items") ?: JSONArray()
        val items = List(itemsJson.length()) { i ->
            val item = itemsJson.getJSONObject(i)
            PocketItemRow(
                name = item.optString("name"),
                qty = item.optInt("qty", 1),
                packed = item.optBoolean("packed", false)
            )
        }
        return PocketRow(
            id = getString("id"),
            title = optString("title"),
            note = optString("note"),
            items = items,
            createdAt = optLong("createdAt"),
            updatedAt = optLong("updatedAt")
        )
    }

    /**
     * Writes items as objects with the same three keys that toPocket reads back.
     */
    private fun PocketRow.toJson(): JSONObject {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("name", item.name)
                    put("qty", item.qty)
                    put("packed", item.packed)
                }
            )
        }
        return JSONObject().apply {
            put("id", id)
            put("title", title)
            put("note", note)
            put("items", arr)
            put("createdAt", createdAt)
            put("updatedAt", updatedAt)
        }
    }

}
