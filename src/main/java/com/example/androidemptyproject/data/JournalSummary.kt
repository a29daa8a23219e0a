package com.example.androidemptyproject.data

/** 已结束行程的汇总：出钓次数、累计尾数与总重量（kg）。 */
data class JournalSummary(
    val tripCount: Int,
    val totalFish: Int,
    val totalWeightKg: Double
)
