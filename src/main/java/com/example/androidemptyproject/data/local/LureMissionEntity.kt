package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 路亚任务。 */
@Entity(tableName = "lure_mission")
data class LureMissionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val clueId: String,
    val targetSpecies: String,
    val status: String = "ready",
    val execFeel: String = "",
    val execResult: String = "",
    val execNoteId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val closedAt: Long? = null
)
