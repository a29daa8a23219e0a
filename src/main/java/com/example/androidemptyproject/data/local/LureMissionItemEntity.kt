/*
 * Room entity for the lure_mission_item table, where each row names one item of a mission and
 * whether it was used, linked to its mission by missionId.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a mission row also deletes its item rows through the CASCADE foreign key.
 */
@Entity(
    tableName = "lure_mission_item",
    foreignKeys = [
        ForeignKey(
            entity = LureMissionEntity::class,
            parentColumns = ["id"],
            childColumns = ["missionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("missionId"), Index("itemName")]
)
data class LureMissionItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val missionId: Long,
    val itemName: String,
    val used: Boolean = false
)
