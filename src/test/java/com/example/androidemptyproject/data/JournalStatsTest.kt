/*
 * Checks JournalStats's pure aggregations on in-memory trips and catches: per-species, per-period
 * and per-spot weight maps ordered heaviest first, per-trip averages, and what each gives for
 * empty input.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.TripEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalStatsTest {

    @Test
    fun weightsGroupHeaviestFirstAndAveragesSpreadOverTrips() {
        // The local `trip` builder reuses the id as the date.
        fun trip(id: Long, period: String, spot: String) =
            TripEntity(id = id, dateMillis = id, timePeriod = period, spotNameSnapshot = spot)
        val trips = listOf(trip(1, "清晨", "北湾"), trip(2, "傍晚", "北湾"), trip(3, "夜钓", "南坝"))
        val catches = listOf(
            CatchEntity(tripId = 1, species = "鲫鱼", count = 4, singleWeightKg = 0.5),
            CatchEntity(tripId = 2, species = "鲤鱼", count = 2, singleWeightKg = 9.0, totalWeightKg = 3.0),
            CatchEntity(tripId = 2, species = "鲫鱼", count = 1),
            CatchEntity(tripId = 9, species = "草鱼", totalWeightKg = 1.0),
        )
        // A catch weighs its total if set, else single × count: carp 3.0 beats 9.0 × 2; crucian 4
        // × 0.5 + 0 = 2.0; the orphan row 1.0.
        assertEquals(listOf("鲤鱼" to 3.0, "鲫鱼" to 2.0, "草鱼" to 1.0), JournalStats.speciesWeights(catches).toList())
        // Trip 9 is not among the trips; trip 3 has no catches and lists 0.
        assertEquals(listOf("傍晚" to 3.0, "清晨" to 2.0, "夜钓" to 0.0), JournalStats.periodWeights(trips, catches).toList())
        // 北湾 sums trips 1 and 2, 2.0 + 3.0 = 5.0; 南坝's only trip has no catches, so 0.
        assertEquals(listOf("北湾" to 5.0, "南坝" to 0.0), JournalStats.spotWeights(trips, catches).toList())
        // 6.0 kg over three trips is 2.0; 5 fish over two trips is 2.5.
        assertEquals(2.0, JournalStats.avgWeightPerTrip(trips, 6.0), 1e-9)
        assertEquals(2.5, JournalStats.avgFishPerTrip(trips.take(2), 5), 1e-9)

        assertTrue(JournalStats.speciesWeights(emptyList()).isEmpty())
        // Spot keys come only from trips, so no trips give an empty map even with catches present.
        assertTrue(JournalStats.spotWeights(emptyList(), catches).isEmpty())
        // Zero trips give 0.0 rather than a division by zero.
        assertEquals(0.0, JournalStats.avgWeightPerTrip(emptyList(), 6.0), 0.0)
        assertEquals(0.0, JournalStats.avgFishPerTrip(emptyList(), 5), 0.0)
    }
}
