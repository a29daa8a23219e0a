package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity

/**
 * 统计看板的计算：按鱼种、时段、钓点汇总重量，以及场均数据。
 */
object JournalStats {

    /**
     * Total weight wins; otherwise single weight × count, with a missing single weight counting
     * as 0, as LogFragment and SpotFragment compute it.
     */
    private fun weightOf(c: CatchEntity): Double = c.totalWeightKg ?: (c.singleWeightKg ?: 0.0) * c.count

    /** Weight per species, heaviest first. */
    fun speciesWeights(catches: List<CatchEntity>): Map<String, Double> =
        heaviestFirst(catches.groupBy { it.species }.mapValues { (_, list) -> list.sumOf { weightOf(it) } })

    /**
     * Weight per trip time period, heaviest first. Only catches of the given trips count; a trip
     * without catches still lists its period with 0 kg.
     */
    fun periodWeights(trips: List<TripEntity>, catches: List<CatchEntity>): Map<String, Double> =
        weightsByTrip(trips, catches) { it.timePeriod }

    /** Weight per spot name (the trip's spotNameSnapshot), heaviest first. */
    fun spotWeights(trips: List<TripEntity>, catches: List<CatchEntity>): Map<String, Double> =
        weightsByTrip(trips, catches) { it.spotNameSnapshot }

    /** 0 with no trips. */
    fun avgWeightPerTrip(trips: List<TripEntity>, totalKg: Double): Double =
        if (trips.isEmpty()) 0.0 else totalKg / trips.size

    /** 0 with no trips. */
    fun avgFishPerTrip(trips: List<TripEntity>, totalFish: Int): Double =
        if (trips.isEmpty()) 0.0 else totalFish.toDouble() / trips.size

    private fun weightsByTrip(
        trips: List<TripEntity>,
        catches: List<CatchEntity>,
        key: (TripEntity) -> String
    ): Map<String, Double> {
        val weightByTrip = catches.groupBy { it.tripId }.mapValues { (_, list) -> list.sumOf { weightOf(it) } }
        val totals = linkedMapOf<String, Double>()
        for (trip in trips) {
            val name = key(trip)
            totals[name] = (totals[name] ?: 0.0) + (weightByTrip[trip.id] ?: 0.0)
        }
        return heaviestFirst(totals)
    }

    // The returned map is a LinkedHashMap, so iteration follows the sorted order.
    private fun heaviestFirst(weights: Map<String, Double>): Map<String, Double> =
        weights.entries.sortedByDescending { it.value }.associate { it.key to it.value }
}
