/*
 * Wraps the database's DAOs in suspend functions that each switch to Dispatchers.IO, so callers
 * can run them from any coroutine without blocking their thread. Spots, trips with their catches,
 * and lure missions with their items and clips are read and written here. The two composite saves
 * write the parent row first, then delete that parent's stored children and insert the passed
 * lists, so a save replaces the children rather than adding to them. Deletes remove child rows
 * before the parent. The AppDatabase instance is the only state, and every DAO is fetched from it
 * on use.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.DailyQuizDao
import com.example.androidemptyproject.data.local.FavoriteDao
import com.example.androidemptyproject.data.local.LureMissionClipEntity
import com.example.androidemptyproject.data.local.LureMissionEntity
import com.example.androidemptyproject.data.local.LureMissionItemEntity
import com.example.androidemptyproject.data.local.LureMissionWithDetails
import com.example.androidemptyproject.data.local.ReadProgressDao
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.data.local.TripWithCatches

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JournalRepository(private val db: AppDatabase) {

    /**
     * These are getters, so each access asks db for the DAO again instead of holding one in a
     * field.
     */
    private val spotDao get() = db.spotDao()
    private val tripDao get() = db.tripDao()
    private val catchDao get() = db.catchDao()
    private val favoriteDao get() = db.favoriteDao()
    private val readDao get() = db.readProgressDao()
    private val quizDao get() = db.dailyQuizDao()
    private val lureMissionDao get() = db.lureMissionDao()
    private val lureMissionItemDao get() = db.lureMissionItemDao()
    private val lureMissionClipDao get() = db.lureMissionClipDao()

    // ── Spots ─────────────────────────────────────────────────────────────────

    suspend fun getSpots(): List<SpotEntity> = withContext(Dispatchers.IO) { spotDao.getAll() }
    suspend fun getSpot(id: Long) = withContext(Dispatchers.IO) { spotDao.getById(id) }
    suspend fun saveSpot(spot: SpotEntity): Long = withContext(Dispatchers.IO) { spotDao.insert(spot) }
    suspend fun deleteSpot(id: Long): Unit = withContext(Dispatchers.IO) { spotDao.delete(id) }

    // ── Trips ─────────────────────────────────────────────────────────────────

    suspend fun getTrips(endedOnly: Boolean = false): List<TripEntity> = withContext(Dispatchers.IO) {
        if (endedOnly) tripDao.endedTrips() else tripDao.getAll()
    }

    suspend fun getTripWithCatches(id: Long): TripWithCatches? = withContext(Dispatchers.IO) {
        // Returns null when no trip has this id, and catches are queried only once the trip is
        // found.
        val trip = tripDao.getById(id) ?: return@withContext null
        TripWithCatches(trip, catchDao.byTrip(id))
    }

    suspend fun saveTrip(trip: TripEntity, catches: List<CatchEntity>): Long = withContext(Dispatchers.IO) {
        val tripId = tripDao.insert(trip)
        // The trip's stored catches are replaced, so saving an edited trip does not double them.
        catchDao.deleteByTrip(tripId)
        // Every catch is copied with the id insert returned, so whatever tripId the caller set on
        // it is overwritten.
        catches.forEach { c -> catchDao.insert(c.copy(tripId = tripId)) }
        tripId
    }

    suspend fun deleteTrip(id: Long): Unit = withContext(Dispatchers.IO) {
        // Catches go first so that none are left holding the id of a trip that no longer exists.
        catchDao.deleteByTrip(id)
        tripDao.delete(id)
    }

    suspend fun tripsForSpot(spotId: Long): List<TripEntity> = withContext(Dispatchers.IO) {
        tripDao.bySpot(spotId)
    }

    // ── Stats ─────────────────────────────────────────────────────────────────

    suspend fun summary(): JournalSummary = withContext(Dispatchers.IO) {
        // The catch sums can be null, for example when there are no catches, and then they become
        // 0 and 0.0 instead of failing.
        JournalSummary(
            tripCount     = tripDao.endedCount(),
            totalFish     = catchDao.totalCount() ?: 0,
            totalWeightKg = catchDao.totalWeight() ?: 0.0,
        )
    }

    suspend fun allCatches(): List<CatchEntity> = withContext(Dispatchers.IO) { catchDao.getAll() }

    // ── Personal progress ─────────────────────────────────────────────────────

    suspend fun favoriteCount(): Int = withContext(Dispatchers.IO) { favoriteDao.count() }
    suspend fun readCount(): Int = withContext(Dispatchers.IO) { readDao.count() }
    suspend fun spotCount(): Int = withContext(Dispatchers.IO) { spotDao.count() }
    /**
     * These return the raw DAOs, so calls made through them do not get the IO switch the other
     * methods add.
     */
    fun favoriteDao(): FavoriteDao = favoriteDao
    fun readProgressDao(): ReadProgressDao = readDao
    fun dailyQuizDao(): DailyQuizDao = quizDao

    // ── Lure missions ─────────────────────────────────────────────────────────

    suspend fun getLureMissions(): List<LureMissionEntity> = withContext(Dispatchers.IO) {
        lureMissionDao.getAll()
    }

    suspend fun getLureMissionDetails(id: Long): LureMissionWithDetails? = withContext(Dispatchers.IO) {
        // Returns null for an unknown id; items and clips are loaded only for a mission that
        // exists.
        val mission = lureMissionDao.getById(id) ?: return@withContext null
        LureMissionWithDetails(
            mission = mission,
            items = lureMissionItemDao.byMission(id),
            clips = lureMissionClipDao.byMission(id),
        )
    }

    suspend fun saveLureMission(
        mission: LureMissionEntity,
        items: List<LureMissionItemEntity>,
        clips: List<LureMissionClipEntity>,
    ): Long = withContext(Dispatchers.IO) {
        // An id of 0 means a new mission: insert returns the generated id. Any other id is updated
        // in place and kept, so a mission with id 5 returns 5.
        val missionId = if (mission.id == 0L) {
            lureMissionDao.insert(mission)
        } else {
            lureMissionDao.update(mission)
            mission.id
        }
        // Runs after missionId is known, so new missions get the same clear-and-insert path as
        // edited ones.
        lureMissionItemDao.deleteByMission(missionId)
        lureMissionClipDao.deleteByMission(missionId)
        // Empty lists skip insertAll, but the deletes above have already run, so an empty list
        // clears the stored rows.
        if (items.isNotEmpty()) {
            // Each id is reset to 0 so the item is written as a new row, and missionId replaces
            // whatever the caller set.
            lureMissionItemDao.insertAll(items.map { it.copy(id = 0L, missionId = missionId) })
        }
        if (clips.isNotEmpty()) {
            lureMissionClipDao.insertAll(
                clips.mapIndexed { index, clip -> clip.copy(id = 0L, missionId = missionId, sortOrder = index) }
            )
        }
        missionId
    }

    suspend fun updateLureMission(mission: LureMissionEntity): Unit = withContext(Dispatchers.IO) {
        // Only the mission row is written; its items and clips stay as they are.
        lureMissionDao.update(mission)
    }

    suspend fun updateLureMissionItem(item: LureMissionItemEntity): Unit = withContext(Dispatchers.IO) {
        lureMissionItemDao.update(item)
    }

    suspend fun deleteLureMission(id: Long): Unit = withContext(Dispatchers.IO) {
        lureMissionItemDao.deleteByMission(id)
        lureMissionClipDao.deleteByMission(id)
        lureMissionDao.delete(id)
    }
}
