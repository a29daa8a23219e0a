package com.example.androidemptyproject.data.local

/** 一次行程与它的渔获；由 JournalRepository 组装，不是 Room 关系类。 */
data class TripWithCatches(
    val trip: TripEntity,
    val catches: List<CatchEntity>
)
