package com.example.androidemptyproject.encyclopedia

/** 百科文章 */
data class Article(
    val id: String,
    val categoryId: String,
    val category: String,
    val index: Int,
    val title: String,
    val summary: String,
    val tags: List<String>,
    val cover: String,
    val content: String,
    val charCount: Int,
    /** 1–5 百科包内的整套编号；单包为 1。 */
    val setNumber: Int = 1,
    val setLabel: String = "",
)
