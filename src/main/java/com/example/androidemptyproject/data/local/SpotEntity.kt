package com.example.androidemptyproject.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 钓点：水域、水深、底质、饵料经验与评分。An id of 0 lets Room assign one on insert. */
@Entity(tableName = "spots")
data class SpotEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val waterType: String = "",
    val depth: String = "",
    val bottom: String = "",
    val bait: String = "",
    val season: String = "",
    val rating: Int = 3,
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
