/*
 * Shows a text dashboard of fishing statistics. It inflates the stats layout into a shared toolbar
 * screen, then, in a lifecycle-bound coroutine, loads trips, catches and a summary from the
 * repository. JournalStats derives per-species, per-period and per-spot weights and per-trip
 * averages from that data, and all of it is written as one multi-line string into a single
 * TextView.
 */
package com.example.androidemptyproject.ui.journal

import android.os.Bundle
import android.widget.TextView
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.JournalStats
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * 统计看板：出钓次数 / 总重量 / 鱼种偏好 / 时段表现 / 钓点排行
 */
class StatsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        tb.title = "统计分析"
        tb.setNavigationOnClickListener { finish() }
        val host = findViewById<ViewGroup>(R.id.content)
        // Because attachToRoot is true, inflate returns the host itself, so the lookup below
        // searches the host that now contains the inflated views.
        val body = layoutInflater.inflate(R.layout.activity_stats, host, true)
        val tv = body.findViewById<TextView>(R.id.body)

        // The coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val repo = journalRepository()
            val trips = repo.getTrips(true)
            val catches = repo.allCatches()
            val s = repo.summary()
            val species = JournalStats.speciesWeights(catches)
            val periods = JournalStats.periodWeights(trips, catches)
            val spots = JournalStats.spotWeights(trips, catches)
            // The averages reuse the summary's totals, so they stay consistent with the totals
            // printed above.
            val avgW = JournalStats.avgWeightPerTrip(trips, s.totalWeightKg)
            val avgF = JournalStats.avgFishPerTrip(trips, s.totalFish)

            // Uses the default locale, so the decimal separator may be a comma; for example, 12.06
            // prints as 12.1.
            fun fmt(x: Double) = String.format("%.1f", x)

            val sb = StringBuilder()
            sb.append("出钓次数：${s.tripCount}").append('\n')
            sb.append("累计尾数：${s.totalFish}").append('\n')
            sb.append("总重量：${fmt(s.totalWeightKg)} kg").append('\n')
            sb.append("场均重量：${fmt(avgW)} kg").append('\n')
            sb.append("场均尾数：${fmt(avgF)}").append('\n')
            sb.append('\n')
            sb.append("【鱼种偏好】").append('\n')
            // Entries are printed in the order JournalStats returns them.
            for ((n, w) in species) sb.append("$n · ${fmt(w)} kg").append('\n')
            sb.append('\n')
            sb.append("【时段表现】").append('\n')
            for ((n, w) in periods) sb.append("$n · ${fmt(w)} kg").append('\n')
            sb.append('\n')
            sb.append("【钓点排行】").append('\n')
            for ((n, w) in spots) sb.append("$n · ${fmt(w)} kg").append('\n')
            tv.text = sb.toString()
        }
    }
}
