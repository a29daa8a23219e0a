/*
 * Shows the stored clues as one scrolling list, grouped by segment key under headers that can be
 * collapsed. When the view is created, the fragment sets up the visuals, the adapter and the add
 * button. Each onResume reloads every clue from ClueStore into the adapter and switches between
 * the list and an empty-state panel. The adapter flattens the groups into header rows and item
 * rows. Clicking a header changes the shared collapsed-key set and rebuilds the rows from the
 * store. Clicking a clue opens its detail screen.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.ClueRow
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** 线索列表：按分区分组，分组可折叠。 */
class ClueFragment : Fragment() {

    /**
     * Assigned in onViewCreated; refresh relies on it being set, since onResume only runs after
     * the view exists.
     */
    private lateinit var adapter: GroupedClueAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_mikan_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before any read of ClueStore in this fragment.
        ClueStore.ensureSeeds()
        TabVisuals.bindBackground(view, R.drawable.bg_tab_home)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_clue,
            getString(R.string.banner_clue_title),
            getString(R.string.banner_clue_sub)
        )
        adapter = GroupedClueAdapter { openDetail(it) }
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // The edit screen gets no extras; the new clue appears when onResume refreshes on
            // return.
            startActivity(Intent(requireContext(), ClueEditActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here rather than once at creation picks up clues added or edited in other
        // activities.
        refresh()
    }

    private fun refresh() {
        // Returns without work if the view has already been destroyed.
        val v = view ?: return
        val all = ClueStore.all()
        // A copy is passed because submit clears collapsedKeys before re-adding; passing the live
        // set would empty it and expand every group.
        adapter.submit(all, adapter.collapsedKeys.toSet())
        val empty = v.findViewById<View>(R.id.empty_state)
        val recycler = v.findViewById<RecyclerView>(R.id.list)
        // submit has already run, so an empty store leaves the adapter with zero rows and only the
        // empty panel shows.
        if (all.isEmpty()) {
            recycler.isVisible = false
            empty.isVisible = true
            TabVisuals.setupEmptyState(
                empty,
                illustrationRes = R.drawable.ic_empty_favorite,
                title = getString(R.string.mikan_clue_empty_title),
                message = getString(R.string.mikan_clue_empty_msg),
                chipLabels = listOf("浑", "清", "草", "走水"),
                primaryText = getString(R.string.mikan_add_clue),
                onPrimary = { startActivity(Intent(requireContext(), ClueEditActivity::class.java)) }
            )
        } else {
            empty.isVisible = false
            recycler.isVisible = true
        }
    }

    private fun openDetail(clue: ClueRow) {
        startActivity(ClueDetailActivity.intent(requireContext(), clue.id))
    }

    private class GroupedClueAdapter(
        private val onClick: (ClueRow) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Keys of the groups whose items are hidden. The fragment reads it so the collapsed groups
         * survive a refresh.
         */
        val collapsedKeys: MutableSet<String> = mutableSetOf()
        private var flat: List<Row> = emptyList()

        fun submit(clues: List<ClueRow>, keepCollapsed: Set<String>) {
            collapsedKeys.clear()
            collapsedKeys.addAll(keepCollapsed)
            val groups = clues.groupBy { it.segmentGroupKey() }
            // Listed keys sort by their position. Any other key gets order.size and falls after
            // all of them, then sorts by string. Example: {"桥区", "X", "北岸"} gives 北岸 (0), 桥区 (4),
            // X (7).
            val order = listOf("北岸", "南岸", "东岸", "西岸", "桥区", "闸口", "未分区")
            val keys = groups.keys.sortedWith(
                compareBy<String> { k ->
                    val idx = order.indexOf(k)
                    if (idx < 0) order.size else idx
                }.thenBy { it }
            )
            val out = mutableListOf<Row>()
            for (key in keys) {
                val items = groups[key].orEmpty()
                // A collapsed group still emits its header with the full item count, but none of
                // its items.
                val expanded = key !in collapsedKeys
                out += Row.Header(key, items.size, expanded)
                if (expanded) {
                    items.forEach { out += Row.Item(it) }
                }
            }
            flat = out
            // The whole row list is replaced, so every visible row is rebound.
            notifyDataSetChanged()
        }

        /**
         * The numbers 0 and 1 must match the check in onCreateViewHolder; any type other than 0
         * inflates an item row.
         */
        override fun getItemViewType(position: Int): Int =
            when (flat[position]) {
                is Row.Header -> 0
                is Row.Item -> 1
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_clue_group_header, parent, false)
                return HeaderVH(v)
            }
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_clue_row, parent, false)
            return ItemVH(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = flat[position]) {
                is Row.Header -> bindHeader(holder as HeaderVH, row)
                is Row.Item -> bindItem(holder as ItemVH, row.clue)
            }
        }

        private fun bindHeader(h: HeaderVH, row: Row.Header) {
            val ctx = h.itemView.context
            // The catch-all key gets its own label; every other key is inserted into a format
            // string.
            h.title.text = if (row.key == "未分区") {
                ctx.getString(R.string.clue_group_unpartitioned)
            } else {
                ctx.getString(R.string.clue_group_segment_fmt, row.key)
            }
            h.count.text = "${row.count} 条"
            h.chevron.text = if (row.expanded) "▼" else "▶"
            h.itemView.setOnClickListener {
                // row.expanded is the state captured at bind time. For example, clicking an
                // expanded group with 3 items adds its key, and the rebuild shows the header ("3
                // 条") without the 3 rows.
                if (row.expanded) collapsedKeys.add(row.key) else collapsedKeys.remove(row.key)
                // The rows are rebuilt from a fresh ClueStore read, not from the earlier list.
                submit(ClueStore.all(), collapsedKeys.toSet())
            }
        }

        private fun bindItem(h: ItemVH, c: ClueRow) {
            h.title.text = c.nickname
            // The note count is looked up again each time a row is bound.
            val noteCount = FieldNoteStore.byClue(c.id).size
            h.sub.text = "${c.waterFeel} · ${c.wind} · 小记 $noteCount 条\n${c.oneLiner}"
            h.bar.setBackgroundColor(c.waterColorCode())
            h.itemView.setOnClickListener { onClick(c) }
        }

        override fun getItemCount(): Int = flat.size

        /**
         * Sealed so the when expressions over rows need no else branch.
         */
        private sealed class Row {
            data class Header(val key: String, val count: Int, val expanded: Boolean) : Row()
            data class Item(val clue: ClueRow) : Row()
        }

        class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.group_title)
            val count: TextView = v.findViewById(R.id.group_count)
            val chevron: TextView = v.findViewById(R.id.group_chevron)
        }

        class ItemVH(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(R.id.title)
            val sub: TextView = v.findViewById(R.id.sub)
            val bar: View = v.findViewById(R.id.water_bar)
        }
    }
}
