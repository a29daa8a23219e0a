/*
 * Derives achievement badges from threshold checks. compute judges trips, catches, saved spots and
 * reading history passed in by the caller, while computeMikan reads counts straight from the local
 * stores. Every badge is rebuilt on each call with its unlocked flag recomputed, so nothing is
 * persisted here, and unlockedCount tallies the unlocked ones. Badge order in each returned list
 * is fixed by its listOf call.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.data.mikan.ClipStore
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.data.mikan.PocketStore

/**
 * 根据行程、渔获、钓点与阅读记录计算徽章列表。
 */
object BadgeCalculator {

    /**
     * @param endedTrips    已结束的出钓行程
     * @param catches       所有渔获记录
     * @param spotCount     保存的钓点数量
     * @param readHistory   阅读历史（用于手不释卷）
     */
    fun compute(
        endedTrips: List<TripEntity>,
        catches: List<CatchEntity>,
        spotCount: Int,
        readHistory: List<ReadProgressEntity>
    ): List<Badge> = listOf(

        Badge(
            id          = "first_trip",
            title       = "初钓",
            description = "完成 1 次已结束行程",
            unlocked    = endedTrips.size >= 1,
            iconRes     = R.drawable.ic_badge_first_trip
        ),

        Badge(
            id          = "regular",
            title       = "常客",
            description = "累计 5 次出钓",
            unlocked    = endedTrips.size >= 5,
            iconRes     = R.drawable.ic_badge_regular
        ),

        Badge(
            id          = "variety",
            title       = "多面手",
            description = "收获 3 种不同鱼",
            unlocked    = catches.map { it.species }.filter { it.isNotBlank() }.distinct().size >= 3,
            iconRes     = R.drawable.ic_badge_variety
        ),

        Badge(
            id          = "explorer",
            title       = "识途",
            description = "保存 3 个钓点",
            unlocked    = spotCount >= 3,
            iconRes     = R.drawable.ic_badge_explorer
        ),

        Badge(
            id          = "reader",
            title       = "手不释卷",
            description = "连续 3 天读完今日一文",
            unlocked    = readStreak(readHistory) >= 3,
            iconRes     = R.drawable.ic_badge_reader
        ),

        Badge(
            id          = "release",
            title       = "轻放",
            description = "有一条放流记录",
            unlocked    = catches.any { it.released },
            iconRes     = R.drawable.ic_badge_release
        )
    )

    /** 计算连续阅读天数（按 UTC 日历天） */
    private fun readStreak(readHistory: List<ReadProgressEntity>): Int {
        // Without this guard an empty history would skip the loop and return 1.
        if (readHistory.isEmpty()) return 0
        // Integer division by milliseconds per day turns each timestamp into a UTC day number;
        // distinct collapses several reads on one day, and descending order puts the latest day
        // first.
        val days = readHistory.map { it.readAt / 86_400_000L }
            .distinct().sortedDescending()
        var streak = 1
        for (i in 0 until days.size - 1) {
            // Counts back from the latest read day only: days 20, 19, 18, 16 give 3, because the
            // gap before 16 breaks the loop. The run is never compared with today, so an old
            // streak still counts.
            if (days[i] - days[i + 1] == 1L) streak++ else break
        }
        return streak
    }

    fun unlockedCount(badges: List<Badge>) = badges.count { it.unlocked }

    /** 基于本地存储统计的另一组徽章。 */
    fun computeMikan(): List<Badge> {
        // Each store is queried on every call, so the badges reflect whatever the stores hold at
        // that moment.
        val clueCount = ClueStore.count()
        val noteCount = FieldNoteStore.count()
        val clipCount = ClipStore.count()
        val pocketCount = PocketStore.count()
        return listOf(
            Badge("clue_3", "觅迹", "登记 3 条水情线索", clueCount >= 3, R.drawable.ic_badge_explorer),
            Badge("note_5", "碎笔", "写满 5 条现场小记", noteCount >= 5, R.drawable.ic_badge_regular),
            Badge("clip_3", "剪贴", "收入 3 则剪报", clipCount >= 3, R.drawable.ic_badge_reader),
            Badge("pocket_2", "轻装", "准备 2 份出门口袋", pocketCount >= 2, R.drawable.ic_badge_first_trip),
            Badge("note_month", "月记", "本月小记 ≥ 3", FieldNoteStore.countThisMonth() >= 3, R.drawable.ic_badge_variety),
            Badge("clip_10", "博览", "剪报满 10 则", clipCount >= 10, R.drawable.ic_badge_release)
        )
    }
}
