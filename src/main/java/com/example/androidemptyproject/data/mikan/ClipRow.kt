package com.example.androidemptyproject.data.mikan

/** 书摘：从正文选取的一段 + 点评 */
data class ClipRow(
    val id: String,
    val articleId: String,
    val excerpt: String,
    val sideNote: String,
    val createdAt: Long,
)
