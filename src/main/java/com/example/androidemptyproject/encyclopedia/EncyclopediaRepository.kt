/*
 * Reads the fishing encyclopedia JSON from assets once and keeps its categories and articles as
 * in-memory lists that the query methods filter. load must succeed before any query gives results;
 * until then the lists are empty and articleForDay throws. Each article's set number comes from
 * its id prefix, and its set label from the pack_labels map or from a built-in map for sets 1–5.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * 从 `assets/fishing_encyclopedia.json` 加载钓鱼百科数据。
 */
object EncyclopediaRepository {
    private const val ASSET_JSON = "fishing_encyclopedia.json"

    var categories: List<Category> = emptyList()
        private set
    var articles: List<Article> = emptyList()
        private set

    /** 百科包编号 → 主题标签（如 1=短卡，3=水墨）。 */
    private var packLabels: Map<Int, String> = emptyMap()

    fun load(context: Context): Boolean {
        // Once articles is non-empty, later calls return true without rereading the asset; after a
        // failed load, articles stays empty, so the next call tries again.
        if (articles.isNotEmpty()) return true
        // Any exception, such as a missing asset, invalid JSON or a missing required key, makes
        // load return false.
        return runCatching {
            val raw = context.assets.open(ASSET_JSON).bufferedReader().use { it.readText() }
            val root = JSONObject(raw)

            // Keys that do not parse as Int are dropped; if the object is absent or gives no
            // entries, the fixed labels for sets 1–5 are used.
            packLabels = root.optJSONObject("pack_labels")?.let { obj ->
                buildMap {
                    obj.keys().forEach { k ->
                        k.toIntOrNull()?.let { put(it, obj.optString(k)) }
                    }
                }
            }.orEmpty().ifEmpty {
                mapOf(1 to "短卡", 2 to "水彩", 3 to "水墨", 4 to "厚涂", 5 to "决策")
            }

            val cats = root.getJSONArray("categories")
            categories = (0 until cats.length()).map { i ->
                val o = cats.getJSONObject(i)
                Category(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    desc = o.optString("desc"),
                    intro = o.optString("intro"),
                    articleCount = o.getInt("article_count"),
                    cover = o.getString("cover"),
                )
            }
            val arr = root.getJSONArray("articles")
            articles = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val articleId = o.getString("id")
                // The set number is taken from the id prefix, and a set with no label entry gets
                // an empty setLabel.
                val setNum = parseSetNumber(articleId)
                Article(
                    id = articleId,
                    categoryId = o.getString("category_id"),
                    category = o.getString("category"),
                    index = o.getInt("index"),
                    title = o.getString("title"),
                    summary = o.optString("summary"),
                    tags = o.optJSONArray("tags").toStringList(),
                    cover = o.getString("cover"),
                    content = o.getString("content"),
                    charCount = o.optInt("char_count"),
                    setNumber = setNum,
                    setLabel = packLabels[setNum].orEmpty(),
                )
            }
            // Load counts as successful only when both lists have at least one entry.
            categories.isNotEmpty() && articles.isNotEmpty()
        }.getOrDefault(false)
    }

    /**
     * With a null setFilter, articles from every set in the category are kept.
     */
    fun byCategory(categoryId: String, setFilter: Int? = null): List<Article> =
        articles.filter {
            it.categoryId == categoryId &&
                (setFilter == null || it.setNumber == setFilter)
        }

    fun byId(id: String): Article? = articles.firstOrNull { it.id == id }

    fun search(keyword: String): List<Article> {
        val k = keyword.trim()
        // A blank keyword returns no results rather than matching every article.
        if (k.isEmpty()) return emptyList()
        return articles.filter {
            it.title.contains(k, ignoreCase = true) ||
                it.summary.contains(k, ignoreCase = true) ||
                it.tags.any { tag -> tag.contains(k, ignoreCase = true) } ||
                it.content.contains(k, ignoreCase = true)
        }
    }

    fun articleForDay(epochDay: Long): Article {
        if (articles.isEmpty()) throw IllegalStateException("encyclopedia not loaded")
        // Kotlin's % keeps the sign of the dividend, so a negative day gives a negative idx; for
        // example, epochDay -3 with 10 articles gives -3, which becomes 7.
        val idx = (epochDay % articles.size).toInt()
        return articles[if (idx >= 0) idx else idx + articles.size]
    }

    /**
     * Integer division gives whole days since the Unix epoch in UTC, so the article changes at UTC
     * midnight.
     */
    fun articleForToday(): Article = articleForDay(System.currentTimeMillis() / 86_400_000L)

    /**
     * A failure to open or decode the asset gives null, and decodeStream can also return null on
     * its own.
     */
    fun coverBitmap(context: Context, cover: String): Bitmap? = runCatching {
        context.assets.open(cover).use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    fun coverBitmapForArticle(context: Context, article: Article): Bitmap? =
        coverBitmap(context, article.cover)

    fun parseSetNumber(articleId: String): Int {
        // For example, "s3-..." gives 3, while an id without this prefix, or with digits too large
        // for Int, gives 1.
        val m = Regex("^s(\\d+)-").find(articleId) ?: return 1
        return m.groupValues[1].toIntOrNull() ?: 1
    }

    fun fishSpeciesTitles(): List<String> =
        byCategory("yulei").map { it.title }.distinct().sorted()

    /**
     * Only set numbers 1 to 5 are checked, so an article with a higher set number never shows up
     * here.
     */
    fun allSets(): List<Int> =
        (1..5).filter { n -> articles.any { it.setNumber == n } }

    /**
     * A null array gives an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { optString(it) }
}
