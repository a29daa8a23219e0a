/*
 * Room entity for the trips table: one row per trip with its timing, spot name snapshot, method,
 * bait, remark, tags and status.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "trips",
    indices = [
        Index("startMillis"),
        Index("dateMillis")
    ]
)
/**
 * Most fields have defaults, so a trip can be built from dateMillis alone, with status "ended".
 * createdAt takes the clock time when the object is constructed, not when the row is inserted.
 */
data class TripEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val dateMillis: Long,
    val startMillis: Long? = null,
    val endMillis: Long? = null,
    val durationMinutes: Int = 0,
    val spotId: Long? = null,
    val spotNameSnapshot: String = "",
    val method: String = "",
    val bait: String = "",
    val remark: String = "",
    val tags: String = "",
    val status: String = "ended",
    val timePeriod: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
