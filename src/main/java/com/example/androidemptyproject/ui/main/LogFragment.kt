/*
 * Shows the user's trips as a filterable list, with a banner, an empty-state panel and buttons
 * that open the editor, stats and demo screens. Each time the fragment resumes, load reads all
 * trips from the repository inside a lifecycle coroutine. It builds a catch summary per trip into
 * tripMeta, then calls applyFilter. applyFilter passes the subset chosen by the current chip to
 * the adapter, whose metaProvider reads tripMeta by trip id. tripMeta must therefore be filled
 * before applyFilter, as load does.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.ui.adapters.TripAdapter
import com.example.androidemptyproject.ui.journal.DemoJournalActivity
import com.example.androidemptyproject.ui.journal.StatsActivity
import com.example.androidemptyproject.ui.journal.TripDetailActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Calendar
import kotlinx.coroutines.launch

/** 渔获册 Tab。 */
class LogFragment : Fragment() {

    /**
     * Assigned in onViewCreated. applyFilter uses it, which is reached from onResume and chip
     * clicks, so both run after onViewCreated.
     */
    private lateinit var adapter: TripAdapter
    private var allTrips: List<TripEntity> = emptyList()
    /**
     * Trip id to summary text. It is cleared and rebuilt on every load, and ids without an entry
     * display "—".
     */
    private val tripMeta = linkedMapOf<Long, String>()
    /**
     * One of "all", "month", "ended" or "draft". Any other value falls to the else branch and
     * shows every trip.
     */
    private var filter = "all"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_log, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_log)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_log,
            R.string.banner_log_title,
            R.string.banner_log_sub,
            hero = false,
        )
        TabVisuals.setupEmptyState(
            root = view.findViewById(R.id.empty_panel),
            illustrationRes = R.drawable.img_empty_log,
            title = getString(R.string.empty_log_title),
            message = getString(R.string.empty_log_message),
            chipLabels = listOf("行程时长", "收获统计", "勋章成长"),
            primaryText = getString(R.string.empty_log_primary),
            secondaryText = getString(R.string.empty_log_secondary),
            onPrimary = { openEditor() },
            onSecondary = { startActivity(Intent(requireContext(), DemoJournalActivity::class.java)) },
        )

        adapter = TripAdapter(
            items = emptyList(),
            metaProvider = { tripMeta[it.id] ?: "—" },
            onClick = { startActivity(TripDetailActivity.intent(requireContext(), it.id)) },
        )
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@LogFragment.adapter
        }

        // 过滤 chips
        val chipBar = view.findViewById<LinearLayout>(R.id.filters)
        // Each pair maps a visible label to a filter key. A click only re-filters the cached
        // allTrips and never reloads from the repository.
        listOf("全部" to "all", "本月" to "month", "已结束" to "ended", "草稿" to "draft").forEach { (label, key) ->
            val chip = layoutInflater.inflate(R.layout.item_filter_chip, chipBar, false) as TextView
            chip.text = label
            chip.setOnClickListener { filter = key; applyFilter() }
            chipBar.addView(chip)
        }

        view.findViewById<TextView>(R.id.btn_stats).setOnClickListener {
            startActivity(Intent(requireContext(), StatsActivity::class.java))
        }
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { openEditor() }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun openEditor() = startActivity(TripEditorActivity.intent(requireContext()))

    private fun load() {
        // The coroutine is tied to the fragment's lifecycle. applyFilter at the end still checks
        // whether the view exists.
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            allTrips = repo.getTrips()
            tripMeta.clear()
            allTrips.forEach { trip ->
                val catches = repo.getTripWithCatches(trip.id)?.catches.orEmpty()
                val count = catches.sumOf { it.count }
                // totalWeightKg wins when set. Otherwise it is singleWeightKg × count, for example
                // 0.5 × 4 = 2.0 kg. When both weights are null the catch adds 0.
                val weight = catches.sumOf { it.totalWeightKg ?: (it.singleWeightKg ?: 0.0) * it.count }
                // The weight is shown to one decimal place with the device's default locale.
                tripMeta[trip.id] = "$count 尾 · ${"%.1f".format(weight)} kg"
            }
            applyFilter()
        }
    }

    private fun applyFilter() {
        // The chip handlers and the load coroutine can run when no view exists, so this returns
        // without touching the adapter.
        val view = view ?: return
        val shown = when (filter) {
            "ended" -> allTrips.filter { it.status == "ended" }
            "draft" -> allTrips.filter { it.status == "draft" }
            "month" -> {
                // Matches trips whose date falls in the current calendar year and month, using the
                // default time zone.
                val now = Calendar.getInstance()
                val year = now.get(Calendar.YEAR)
                val month = now.get(Calendar.MONTH)
                allTrips.filter {
                    val c = Calendar.getInstance().apply { timeInMillis = it.dateMillis }
                    c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month
                }
            }
            else -> allTrips
        }
        adapter.submit(shown)
        val hasTrips = allTrips.isNotEmpty()
        val hasVisible = hasTrips && shown.isNotEmpty()
        // The empty panel appears only when there are no trips at all. If trips exist but the
        // filter matches none, both the panel and the list are hidden.
        view.findViewById<View>(R.id.empty_panel).visibility = if (hasTrips) View.GONE else View.VISIBLE
        view.findViewById<RecyclerView>(R.id.list).visibility = if (hasVisible) View.VISIBLE else View.GONE
    }
}
