package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 每日一题的作答记录，每天（UTC 日历天，epochDay）一行。
 */
@Entity(tableName = "daily_quiz")
data class DailyQuizEntity(
    @PrimaryKey val epochDay: Long,
    val questionId: String,
    val chosenIndex: Int,
    val correct: Boolean,
)
