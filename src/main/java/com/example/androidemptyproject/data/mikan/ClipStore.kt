/*
 * Persists clips in MMKV as one JSON array string under a single key. Each query loads and parses
 * the whole array. Each change rewrites the full list, so there is no partial update.
 */
package com.example.androidemptyproject.data.mikan

import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/** 书摘仓库（MMKV） */
object ClipStore {
    private const val KEY = "rows"
    private val kv = MMKV.mmkvWithID("mikan_clips")

    /**
     * Ordered newest first by createdAt, unlike byArticle, which keeps stored order.
     */
    fun all(): List<ClipRow> = load().sortedByDescending { it.createdAt }

    fun byId(id: String): ClipRow? = load().firstOrNull { it.id == id }

    fun byArticle(articleId: String): List<ClipRow> =
        load().filter { it.articleId == articleId }

    fun upsert(row: ClipRow) {
        // Dropping any row with the same id before appending makes this replace rather than
        // duplicate, and the replaced row moves to the end of stored order.
        val list = load().filter { it.id != row.id } + row
        save(list)
    }

    fun delete(id: String) {
        save(load().filter { it.id != id })
    }

    fun count(): Int = load().size

    /**
     * A missing key falls back to an empty array, and any parse error also yields an empty list
     * instead of throwing.
     */
    private fun load(): List<ClipRow> = runCatching {
        val arr = JSONArray(kv.decodeString(KEY, "[]"))
        (0 until arr.length()).map { toClip(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    private fun save(list: List<ClipRow>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        kv.encode(KEY, arr.toString())
    }

    private fun toJson(c: ClipRow) = JSONObject().apply {
        put("id", c.id)
        put("articleId", c.articleId)
        put("excerpt", c.excerpt)
        put("sideNote", c.sideNote)
        put("createdAt", c.createdAt)
    }

    /**
     * id and articleId are required because getString throws, while the other fields default to an
     * empty string or 0.
     */
    private fun toClip(j: JSONObject) = ClipRow(
        id = j.getString("id"),
        articleId = j.getString("articleId"),
        excerpt = j.optString("excerpt"),
        sideNote = j.optString("sideNote"),
        createdAt = j.optLong("createdAt"),
    )
}
