/*
 * Keeps clue rows in one MMKV instance as a single JSON array string under one key. Every public
 * call reads and decodes the whole array, and every write re-encodes and replaces it, so nothing
 * is cached between calls. Upsert drops any row with the same id and appends the new one. Readers
 * get rows sorted newest first by updatedAt. ensureSeeds writes three sample rows only when the
 * stored list comes back empty.
 */
package com.example.androidemptyproject.data.mikan

import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/** 线索本：水边零星情报。 */
object ClueStore {

    private val kv: MMKV = MMKV.mmkvWithID("mikan_clues")
    private const val KEY = "rows"

    /**
     * Stored order is insertion order, with upserted rows at the end, so the sort is what puts the
     * newest first.
     */
    fun all(): List<ClueRow> = loadRows().sortedByDescending { it.updatedAt }

    fun byId(id: String): ClueRow? = loadRows().find { it.id == id }

    fun upsert(row: ClueRow) {
        // An existing id is removed before appending, so the row is replaced and moves to the end
        // of the stored array rather than being duplicated.
        val rows = loadRows().filter { it.id != row.id } + row
        save(rows)
    }

    fun delete(id: String) {
        save(loadRows().filter { it.id != id })
    }

    fun count(): Int = loadRows().size

    fun ensureSeeds() {
        // Because loadRows returns an empty list on any parse failure, unreadable stored data is
        // also replaced by the seeds here.
        if (loadRows().isNotEmpty()) return
        // The offsets are 24 hours and 12 hours back, so all() lists the bridge row first, then
        // the sand pit, then the north bank.
        val now = System.currentTimeMillis()
        save(
            listOf(
                ClueRow(
                    id = uuid(),
                    nickname = "北岸芦苇弯",
                    shoreSegment = "北岸",
                    waterFeel = "草",
                    wind = "东南风2级",
                    access = "好",
                    baitRumor = "听人说小麻将要搓碎",
                    oneLiner = "闸口放水后半小时试浅边",
                    linkedArticleId = "",
                    updatedAt = now - 86_400_000,
                ),
                ClueRow(
                    id = uuid(),
                    nickname = "旧采砂坑南角",
                    shoreSegment = "",
                    waterFeel = "浑",
                    wind = "静风",
                    access = "一般",
                    baitRumor = "有人用腥香拉小鲫",
                    oneLiner = "周末人多，工作日起早",
                    linkedArticleId = "",
                    updatedAt = now - 43_200_000,
                ),
                ClueRow(
                    id = uuid(),
                    nickname = "桥墩下游",
                    shoreSegment = "桥区",
                    waterFeel = "走水",
                    wind = "北风3级",
                    access = "难",
                    baitRumor = "铅重一点稳",
                    oneLiner = "走水大时看草边缓流",
                    linkedArticleId = "",
                    updatedAt = now,
                ),
            )
        )
    }

    // Any parse failure yields an empty list.
    private fun loadRows(): List<ClueRow> = runCatching {
        // A missing key decodes as an empty array.
        val raw = kv.decodeString(KEY, "[]") ?: "[]"
        val arr = JSONArray(raw)
        buildList<ClueRow> {
            for (i in 0 until arr.length()) {
                add(toClue(arr.getJSONObject(i)))
            }
        }
    }.getOrDefault(emptyList())

    /**
     * The whole array replaces the previous value; there is no partial update.
     */
    private fun save(rows: List<ClueRow>) {
        val arr = JSONArray()
        rows.forEach { arr.put(toJson(it)) }
        kv.encode(KEY, arr.toString())
    }

    /**
     * getString throws when "id" is missing, which makes loadRows return an empty list; the other
     * fields default to "" or 0.
     */
    private fun toClue(o: JSONObject) = ClueRow(
        id = o.getString("id"),
        nickname = o.optString("nickname"),
        shoreSegment = o.optString("shoreSegment"),
        waterFeel = o.optString("waterFeel"),
        wind = o.optString("wind"),
        access = o.optString("access"),
        baitRumor = o.optString("baitRumor"),
        oneLiner = o.optString("oneLiner"),
        linkedArticleId = o.optString("linkedArticleId"),
        updatedAt = o.optLong("updatedAt"),
    )

    private fun toJson(r: ClueRow) = JSONObject().apply {
        put("id", r.id)
        put("nickname", r.nickname)
        put("shoreSegment", r.shoreSegment)
        put("waterFeel", r.waterFeel)
        put("wind", r.wind)
        put("access", r.access)
        put("baitRumor", r.baitRumor)
        put("oneLiner", r.oneLiner)
        put("linkedArticleId", r.linkedArticleId)
        put("updatedAt", r.updatedAt)
    }
}
