package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CatchDao {

    @Query("SELECT * FROM catches WHERE tripId = :tripId ORDER BY id")
    suspend fun byTrip(tripId: Long): List<CatchEntity>

    @Insert
    suspend fun insert(entity: CatchEntity): Long

    @Query("DELETE FROM catches WHERE tripId = :tripId")
    suspend fun deleteByTrip(tripId: Long)

    /**
     * Fish count over the catches of ended trips, matching the trips that summary() counts. Null
     * when there are no such catches.
     */
    @Query(
        "SELECT SUM(count) FROM catches " +
            "WHERE tripId IN (SELECT id FROM trips WHERE status = 'ended')"
    )
    suspend fun totalCount(): Int?

    /**
     * Weight over the catches of ended trips: totalWeightKg, else singleWeightKg × count, else 0.
     * Null when there are no such catches.
     */
    @Query(
        "SELECT SUM(COALESCE(totalWeightKg, COALESCE(singleWeightKg, 0) * count)) FROM catches " +
            "WHERE tripId IN (SELECT id FROM trips WHERE status = 'ended')"
    )
    suspend fun totalWeight(): Double?

    @Query("SELECT * FROM catches ORDER BY id")
    suspend fun getAll(): List<CatchEntity>
}
