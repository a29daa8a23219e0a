package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 一条渔获：鱼种、尾数与重量。A catch weighs totalWeightKg when set, otherwise singleWeightKg
 * times count.
 */
@Entity(tableName = "catches")
data class CatchEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val tripId: Long,
    val species: String,
    val count: Int = 1,
    val singleWeightKg: Double? = null,
    val totalWeightKg: Double? = null,
    val released: Boolean = false
)
