/*
 * Room access to the trips table: every list query returns trips newest first by dateMillis,
 * filtered by nothing, by status 'ended' or by spotId, and insert uses REPLACE, so saving a trip
 * whose id already exists overwrites that row.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TripDao {

    @Query("SELECT * FROM trips ORDER BY dateMillis DESC")
    suspend fun getAll(): List<TripEntity>

    /**
     * Matches the status = 'ended' filter of endedCount and of CatchDao's totals, so trip counts
     * and catch sums cover the same trips.
     */
    @Query("SELECT * FROM trips WHERE status = 'ended' ORDER BY dateMillis DESC")
    suspend fun endedTrips(): List<TripEntity>

    @Query("SELECT * FROM trips WHERE id = :id")
    suspend fun getById(id: Long): TripEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(trip: TripEntity): Long

    /**
     * This removes only the trip row; its catches need CatchDao.deleteByTrip.
     */
    @Query("DELETE FROM trips WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT * FROM trips WHERE spotId = :spotId ORDER BY dateMillis DESC")
    suspend fun bySpot(spotId: Long): List<TripEntity>

    @Query("SELECT COUNT(*) FROM trips WHERE status = 'ended'")
    suspend fun endedCount(): Int
}
