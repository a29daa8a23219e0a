/*
 * Shows the saved spots with a per-spot line of trip count, cumulative catch weight in kg and
 * rating. onViewCreated sets up the banner, the empty-state panel, the list with an initially
 * empty adapter, and the button that opens the editor. Each onResume runs load, which reads spots,
 * trips and catches from the journal repository in a coroutine. load rebuilds the tripStats map
 * before handing the spots to the adapter. The adapter then asks statsFor for each row's text, and
 * statsFor reads that map.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpotEntity
import com.example.androidemptyproject.ui.adapters.SpotAdapter
import com.example.androidemptyproject.ui.spot.SpotDetailActivity
import com.example.androidemptyproject.ui.spot.SpotEditorActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch

/** 钓点 Tab：列表与编辑器。 */
class SpotFragment : Fragment() {

    private lateinit var adapter: SpotAdapter
    /**
     * Maps spot id to (number of trips, total weight in kg). It is replaced as a whole on each
     * load and stays empty until the first load finishes.
     */
    private var tripStats: Map<Long, Pair<Int, Double>> = emptyMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_spot, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_spot)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_spot,
            R.string.banner_spot_title,
            R.string.banner_spot_sub,
            true,
        )
        // The empty-state primary button and the floating action button both call this, so they
        // open the same editor.
        fun openEditor() {
            startActivity(SpotEditorActivity.intent(requireContext()))
        }
        TabVisuals.setupEmptyState(
            root = view.findViewById(R.id.empty_panel),
            illustrationRes = R.drawable.img_empty_spot,
            title = getString(R.string.empty_spot_title),
            message = getString(R.string.empty_spot_message),
            chipLabels = listOf("水深底质", "饵料经验", "出钓评分"),
            primaryText = getString(R.string.empty_spot_primary),
            onPrimary = { openEditor() },
        )
        val recycler = view.findViewById<RecyclerView>(R.id.list)
        // Starts with no rows because onResume fills it. The second lambda supplies each row's
        // stats text and the third opens the detail screen by spot id.
        adapter = SpotAdapter(
            emptyList(),
            { spot -> statsFor(spot) },
            { spot -> startActivity(SpotDetailActivity.intent(requireContext(), spot.id)) },
        )
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { openEditor() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so spots or trips changed in the editor or detail screen show up
        // when the user returns.
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            val repo = requireContext().journalRepository()
            val spots = repo.getSpots()
            val trips = repo.getTrips(true)
            val allCatches = repo.allCatches()
            // Each spot scans every trip and every catch, so the work grows with spots × (trips +
            // catches). If two spots share an id, the later one's entry wins.
            tripStats = spots.associate { spot ->
                val spotTrips = trips.filter { it.spotId == spot.id }
                val spotTripIds = spotTrips.map { it.id }.toSet()
                // A catch's total weight is used when present; otherwise it is the single weight
                // times count, with a missing single weight counted as 0. For example, total null,
                // single 0.5 and count 4 gives 2.0.
                val weight = allCatches.filter { it.tripId in spotTripIds }.sumOf { c ->
                    (c.totalWeightKg ?: (c.singleWeightKg ?: 0.0) * c.count)
                }
                spot.id to (spotTrips.size to weight)
            }
            // Called after tripStats is assigned, so rows bound from this list read the new stats.
            adapter.submit(spots)
            val empty = spots.isEmpty()
            // lifecycleScope follows the fragment, not its view, so the view can be gone when the
            // coroutine resumes; the safe calls then skip the visibility updates.
            view?.findViewById<View>(R.id.empty_panel)?.visibility =
                if (empty) View.VISIBLE else View.GONE
            view?.findViewById<RecyclerView>(R.id.list)?.visibility =
                if (empty) View.GONE else View.VISIBLE
        }
    }

    private fun statsFor(spot: SpotEntity): String {
        // A spot absent from the map shows 0 trips and 0.0 kg.
        val (trips, weight) = tripStats[spot.id] ?: (0 to 0.0)
        // "%.1f" uses the default locale and rounds to one decimal place, so 12.345 kg prints as
        // 12.3.
        return "出钓 $trips 次 · 累计 ${String.format("%.1f", weight)} kg · 评分 ${spot.rating}"
    }
}
