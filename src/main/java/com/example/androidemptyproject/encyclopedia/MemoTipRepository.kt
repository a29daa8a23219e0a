package com.example.androidemptyproject.encyclopedia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 备忘录的一个选项（季节、时段或水域）：id 用于保存，name 用于显示。 */
data class MemoOption(
    val id: String,
    val name: String,
)

/**
 * 一条备忘提示。season / time / water 为选项 id，空串表示不限；categoryId 指向百科分类。
 */
data class MemoTip(
    val season: String,
    val time: String,
    val water: String,
    val message: String,
    val categoryId: String,
)

/**
 * 从 `assets/memo_tips.json` 加载备忘录选项与提示。
 */
object MemoTipRepository {
    private const val ASSET_JSON = "memo_tips.json"

    /** Used when no tip in the data applies to the chosen season, time and water. */
    private val DEFAULT_TIP = MemoTip(
        season = "",
        time = "",
        water = "",
        message = "先观察水色与风向，找有结构、有水草的位置，耐心等口。",
        categoryId = "rumen",
    )

    var seasons: List<MemoOption> = emptyList()
        private set
    var times: List<MemoOption> = emptyList()
        private set
    var waters: List<MemoOption> = emptyList()
        private set

    private var tips: List<MemoTip> = emptyList()

    fun load(context: Context): Boolean {
        // Loads only once; after a success later calls return true without reading the asset
        // again.
        if (seasons.isNotEmpty()) return true
        // Any missing required field or bad JSON makes this return false instead of throwing.
        return runCatching {
            val raw = context.assets.open(ASSET_JSON).bufferedReader().use { it.readText() }
            val root = JSONObject(raw)
            val tipArr = root.getJSONArray("tips")
            tips = (0 until tipArr.length()).map { i ->
                val o = tipArr.getJSONObject(i)
                MemoTip(
                    season = o.optString("season"),
                    time = o.optString("time"),
                    water = o.optString("water"),
                    message = o.getString("message"),
                    categoryId = o.getString("category_id"),
                )
            }
            times = root.getJSONArray("times").toOptions()
            waters = root.getJSONArray("waters").toOptions()
            // Assigned last, since a non-empty seasons list marks the load as done.
            seasons = root.getJSONArray("seasons").toOptions()
            seasons.isNotEmpty() && times.isNotEmpty() && waters.isNotEmpty()
        }.getOrDefault(false)
    }

    /**
     * The tip that matches the most of season, time and water. A blank field in a tip matches
     * anything, a filled one must equal the choice; among equally specific tips the first in the
     * data wins.
     */
    fun resolve(season: String, time: String, water: String): MemoTip {
        fun fits(field: String, value: String) = field.isBlank() || field == value
        return tips
            .filter { fits(it.season, season) && fits(it.time, time) && fits(it.water, water) }
            .maxByOrNull { tip -> listOf(tip.season, tip.time, tip.water).count { it.isNotBlank() } }
            ?: DEFAULT_TIP
    }

    private fun JSONArray.toOptions(): List<MemoOption> = (0 until length()).map { i ->
        val o = getJSONObject(i)
        MemoOption(id = o.getString("id"), name = o.getString("name"))
    }
}
