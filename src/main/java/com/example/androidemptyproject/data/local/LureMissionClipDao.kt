/*
 * Room access to the article clips attached to a lure mission, keyed by missionId.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LureMissionClipDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(clips: List<LureMissionClipEntity>)

    /**
     * Results come back in ascending sortOrder; an unknown missionId yields an empty list.
     */
    @Query("SELECT * FROM lure_mission_clip WHERE missionId = :missionId ORDER BY sortOrder")
    suspend fun byMission(missionId: Long): List<LureMissionClipEntity>

    @Query("DELETE FROM lure_mission_clip WHERE missionId = :missionId")
    suspend fun deleteByMission(missionId: Long)
}
