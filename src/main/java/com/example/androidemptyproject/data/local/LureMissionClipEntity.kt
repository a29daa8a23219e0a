package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 任务关联的文章条目，按 sortOrder 排列。 */
@Entity(tableName = "lure_mission_clip")
data class LureMissionClipEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val missionId: Long,
    val articleId: String,
    val sortOrder: Int = 0
)
