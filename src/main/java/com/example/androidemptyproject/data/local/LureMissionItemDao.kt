/*
 * Room access to the item rows of a lure mission, read and cleared by missionId.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface LureMissionItemDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<LureMissionItemEntity>)

    /**
     * Items are ordered by ascending id; a mission with no items gives an empty list.
     */
    @Query("SELECT * FROM lure_mission_item WHERE missionId = :missionId ORDER BY id")
    suspend fun byMission(missionId: Long): List<LureMissionItemEntity>

    @Update
    suspend fun update(item: LureMissionItemEntity)

    /**
     * Removes only the item rows; the mission row itself needs LureMissionDao.delete.
     */
    @Query("DELETE FROM lure_mission_item WHERE missionId = :missionId")
    suspend fun deleteByMission(missionId: Long)
}
