/*
 * Lists the user's lure missions from the journal repository, grouped under a header for each
 * clue. The list reloads every time the screen resumes, so changes made in the create, execute or
 * close screens show up on return. load fetches the missions in a coroutine and either shows the
 * empty panel or installs a fresh GroupedAdapter. The adapter flattens the missions into header
 * and item rows. Tapping an item opens the close screen for closed missions and the execute screen
 * for any other status.
 */
package com.example.androidemptyproject.ui.luremission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.LureMissionEntity
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/** 诱饵钓鱼任务列表;按「搜寻线索」分组。*/
class LureMissionListActivity : AppCompatActivity() {

    /**
     * Only wires up navigation here; the data loads in onResume, so it is not fetched twice on
     * first start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lure_mission_list)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btn_new).setOnClickListener {
            startActivity(LureMissionCreateActivity.intent(this))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up a mission created via btn_new once the user comes
        // back.
        load()
    }

    private fun load() {
        // Runs in lifecycleScope, so the fetch and the view updates are cancelled if the activity
        // is destroyed.
        lifecycleScope.launch {
            val repo = this@LureMissionListActivity.journalRepository()
            val missions = repo.getLureMissions()
            val list = findViewById<RecyclerView>(R.id.list)
            val empty = findViewById<View>(R.id.empty_panel)
            list.layoutManager = LinearLayoutManager(this@LureMissionListActivity)
            // Both views are set in each branch because an earlier load may have left the other
            // one visible.
            if (missions.isEmpty()) {
                list.visibility = View.GONE
                empty.visibility = View.VISIBLE
            } else {
                empty.visibility = View.GONE
                list.visibility = View.VISIBLE
                // Each load builds a new adapter, so the grouping is recomputed from the latest
                // missions.
                list.adapter = GroupedAdapter(missions) { open(it) }
            }
        }
    }

    private fun open(m: LureMissionEntity) {
        // Only the exact status "closed" goes to the close screen; "ready", "logging" and any
        // unknown status open the execute screen.
        if (m.status == "closed") {
            startActivity(LureMissionCloseActivity.intent(this, m.id))
        } else {
            startActivity(LureMissionExecuteActivity.intent(this, m.id))
        }
    }

    /** 扁平化「组头(线索名)+条目」列表。*/
    private class GroupedAdapter(
        missions: List<LureMissionEntity>,
        private val onOpen: (LureMissionEntity) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private sealed class Row {
            data class Header(val clueName: String) : Row()
            data class Item(val entity: LureMissionEntity) : Row()
        }
        /**
         * Computed once when the adapter is built; getItemCount and onBindViewHolder index into
         * this list.
         */
        private val flat: List<Row> = run {
            // linkedMapOf keeps missions in repository order within each clueId group.
            val groups = linkedMapOf<String, MutableList<LureMissionEntity>>()
            for (m in missions) groups.getOrPut(m.clueId) { mutableListOf() }.add(m)
            buildList {
                // Groups are sorted by clue nickname, falling back to the raw clueId when
                // ClueStore has no entry. For example, nickname "Apple" sorts before an unknown id
                // "a", because uppercase sorts first.
                for (clueId in groups.keys.sortedBy { ClueStore.byId(it)?.nickname ?: it }) {
                    // Two unknown clueIds produce two separate headers that show the same fallback
                    // label.
                    val clueName = ClueStore.byId(clueId)?.nickname ?: "未知觅点"
                    add(Row.Header(clueName))
                    for (m in groups[clueId].orEmpty()) add(Row.Item(m))
                }
            }
        }

        /**
         * Type 0 means header and 1 means item; onCreateViewHolder and the casts in
         * onBindViewHolder depend on these same values.
         */
        override fun getItemViewType(position: Int) = if (flat[position] is Row.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                HeaderVH(LayoutInflater.from(parent.context).inflate(R.layout.item_clue_group_header, parent, false))
            } else {
                ItemVH(LayoutInflater.from(parent.context).inflate(R.layout.item_lure_mission_row, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = flat[position]
            if (row is Row.Header) {
                val h = holder as HeaderVH
                h.title.text = row.clueName
                // The header layout has count and chevron views, and this list hides them on every
                // bind.
                h.count.visibility = View.GONE
                h.chevron.visibility = View.GONE
            } else if (row is Row.Item) {
                val h = holder as ItemVH
                val ctx = h.itemView.context
                // The clue_name view shows the target species, not the clue.
                h.clue.text = row.entity.targetSpecies
                h.meta.text = when (row.entity.status) {
                    "ready" -> ctx.getString(R.string.lure_mission_status_ready)
                    "logging" -> ctx.getString(R.string.lure_mission_status_logging)
                    else -> ctx.getString(R.string.lure_mission_status_closed)
                }
                // The listener is reset on each bind so a recycled row opens the mission it
                // currently shows.
                h.itemView.setOnClickListener { onOpen(row.entity) }
            }
        }

        override fun getItemCount() = flat.size

        class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.group_title)
            val count: TextView = v.findViewById(R.id.group_count)
            val chevron: TextView = v.findViewById(R.id.group_chevron)
        }

        class ItemVH(v: View) : RecyclerView.ViewHolder(v) {
            val clue: TextView = v.findViewById(R.id.clue_name)
            val meta: TextView = v.findViewById(R.id.meta)
        }
    }

    companion object {
        /**
         * Builds a plain launch intent with no extras.
         */
        fun intent(context: Context) = Intent(context, LureMissionListActivity::class.java)
    }
}
