package com.example.androidemptyproject.data.mikan

/** 水记：结构化野外感受。 */
data class FieldNoteRow(
    val id: String,
    val epochDay: Long,
    val timeSlot: String,
    val clueId: String,
    val sawText: String,
    val feelText: String,
    val fishSpecies: String,
    val photoPath: String,
    val pocketId: String,
    /** 关联任务 id */
    val missionId: Long? = null,
    val createdAt: Long,
)
