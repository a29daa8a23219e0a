package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DailyQuizDao {

    @Query("SELECT * FROM daily_quiz WHERE epochDay = :epochDay")
    suspend fun byDay(epochDay: Long): DailyQuizEntity?

    /**
     * IGNORE keeps the first answer of a day; a later insert for the same day changes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: DailyQuizEntity)
}
