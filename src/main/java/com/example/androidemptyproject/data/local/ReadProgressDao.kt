package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReadProgressDao {

    @Query("SELECT COUNT(*) FROM read_progress")
    suspend fun count(): Int

    @Query("SELECT * FROM read_progress ORDER BY readAt DESC")
    suspend fun getAll(): List<ReadProgressEntity>

    /**
     * REPLACE keeps one row per article, holding the latest read time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun mark(entity: ReadProgressEntity)
}
