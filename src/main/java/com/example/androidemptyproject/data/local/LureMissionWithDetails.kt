/*
 * Room query result that loads one mission row with every item and clip row whose missionId equals
 * the mission's id.
 */
package com.example.androidemptyproject.data.local

import androidx.room.Embedded
import androidx.room.Relation

data class LureMissionWithDetails(
    @Embedded val mission: LureMissionEntity,
    @Relation(parentColumn = "id", entityColumn = "missionId")
    val items: List<LureMissionItemEntity>,
    @Relation(parentColumn = "id", entityColumn = "missionId")
    val clips: List<LureMissionClipEntity>
)
