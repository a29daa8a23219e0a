/*
 * Shows the badge wall: inside the shared toolbar layout it inflates a badge-wall view, then
 * asynchronously loads badges from BadgeCalculator to fill a summary line and a two-column grid.
 * Tapping the toolbar navigation icon closes the screen.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.ui.adapters.BadgeGridAdapter
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * 勋章墙。
 */
class BadgeListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = "勋章墙"
            setNavigationOnClickListener { finish() }
        }

        // The badge-wall layout is inflated with attachToRoot false so that view is the inflated
        // root itself and its children can be looked up directly, then it is added to the content
        // container by hand.
        val parent = findViewById<ViewGroup>(R.id.content)
        val view = layoutInflater.inflate(R.layout.activity_badge_wall, parent, false)
        parent.addView(view)

        val summary = view.findViewById<TextView>(R.id.badge_summary)
        val grid = view.findViewById<RecyclerView>(R.id.badge_grid)
        grid.layoutManager = GridLayoutManager(this, 2)

        // The coroutine belongs to the activity's lifecycleScope, so it is cancelled when the
        // activity is destroyed and its UI writes run on the main thread.
        lifecycleScope.launch {
            val badges = BadgeCalculator.computeMikan()
            val unlocked = BadgeCalculator.unlockedCount(badges)
            // The summary shows the unlocked count against the total list size, for example 3
            // unlocked of 10 badges.
            summary.text = getString(R.string.badge_wall_summary, unlocked, badges.size)
            grid.adapter = BadgeGridAdapter(badges)
        }
    }
}
