/*
 * Loads the daily quiz questions from an asset JSON into memory once and picks one question per
 * day by taking the day number modulo the question count. load must have succeeded before
 * questionForDay, which throws while the list is empty.
 */
package com.example.androidemptyproject.encyclopedia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 每日一题：answerIndex 为 options 中正确项的下标。 */
data class QuizQuestion(
    val id: String,
    val prompt: String,
    val options: List<String>,
    val answerIndex: Int,
    val explanation: String,
)

/**
 * 从 `assets/quiz_questions.json` 加载每日一题题库。
 */
object QuizRepository {
    private const val ASSET_JSON = "quiz_questions.json"

    private var questions: List<QuizQuestion> = emptyList()

    /**
     * Returns true at once when questions are already loaded; a missing file or required field
     * throws inside runCatching before questions is assigned, so the call yields false, the list
     * stays empty and a later call tries again.
     */
    fun load(context: Context): Boolean {
        if (questions.isNotEmpty()) return true
        return runCatching {
            val raw = context.assets.open(ASSET_JSON).bufferedReader().use { it.readText() }
            val arr = JSONObject(raw).getJSONArray("questions")
            questions = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                QuizQuestion(
                    id = o.getString("id"),
                    prompt = o.getString("prompt"),
                    options = o.getJSONArray("options").toStringList(),
                    answerIndex = o.getInt("answer_index"),
                    explanation = o.optString("explanation"),
                )
            }
            questions.isNotEmpty()
        }.getOrDefault(false)
    }

    fun questionForDay(epochDay: Long): QuizQuestion {
        if (questions.isEmpty()) throw IllegalStateException("quiz not loaded")
        // Kotlin's % keeps the sign of the day, so with 7 questions day 20 gives 6, while day -3
        // gives -3 and is shifted to 4.
        val idx = (epochDay % questions.size).toInt()
        // A negative day is shifted back into range, as in EncyclopediaRepository.articleForDay.
        return questions[if (idx >= 0) idx else idx + questions.size]
    }

    /**
     * Whole days since the epoch in UTC, like EncyclopediaRepository.articleForToday.
     */
    fun questionForToday(): QuizQuestion = questionForDay(System.currentTimeMillis() / 86_400_000L)

    private fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }
}
