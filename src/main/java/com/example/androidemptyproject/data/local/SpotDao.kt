package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SpotDao {

    @Query("SELECT * FROM spots ORDER BY createdAt DESC")
    suspend fun getAll(): List<SpotEntity>

    @Query("SELECT * FROM spots WHERE id = :id")
    suspend fun getById(id: Long): SpotEntity?

    /**
     * An id of 0 inserts a new row; an existing id is overwritten (REPLACE). The returned Long is
     * the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(spot: SpotEntity): Long

    @Query("DELETE FROM spots WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM spots")
    suspend fun count(): Int
}
