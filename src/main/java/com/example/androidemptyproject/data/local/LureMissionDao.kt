/*
 * Room access to lure mission rows, fetched singly by id or all newest first.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface LureMissionDao {

    /**
     * Returns the row id; with REPLACE an existing id overwrites that row, and id 0 gets a
     * generated one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: LureMissionEntity): Long

    @Update
    suspend fun update(entity: LureMissionEntity)

    @Query("SELECT * FROM lure_mission WHERE id = :id")
    suspend fun getById(id: Long): LureMissionEntity?

    @Query("SELECT * FROM lure_mission ORDER BY createdAt DESC")
    suspend fun getAll(): List<LureMissionEntity>

    @Query("DELETE FROM lure_mission WHERE id = :id")
    suspend fun delete(id: Long)
}
