/*
 * Shows one packing list as two lists, unpacked items and packed items, read from PocketStore and
 * written back on every change. Only the first stored pocket is shown. onResume reloads it through
 * refresh, which either shows an empty-state panel or fills both adapters. Toggling, deleting and
 * adding an item each build a new item list and pass it to persistItems, which saves a copy with a
 * new timestamp and redraws both lists. The add dialog creates a pocket when none exists, while
 * the floating button opens a separate edit screen.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.PocketItemRow
import com.example.androidemptyproject.data.mikan.PocketRow
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.data.mikan.uuid
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class PocketFragment : Fragment() {

    private lateinit var pendingAdapter: TrayAdapter
    private lateinit var packedAdapter: TrayAdapter
    /**
     * Cache of the pocket being shown; refresh overwrites it with the first stored pocket or null,
     * so the toggle and delete handlers do nothing when no pocket exists.
     */
    private var activePocket: PocketRow? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pocket_trays, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabVisuals.bindBackground(view, R.drawable.bg_tab_spot)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_pocket,
            getString(R.string.banner_pocket_title),
            getString(R.string.banner_pocket_sub),
        )
        // Both adapters share the same handlers; the packed flag only changes the label on each
        // row's toggle button.
        pendingAdapter = TrayAdapter(packed = false, onToggle = ::toggleItem, onDelete = ::deleteItem)
        packedAdapter = TrayAdapter(packed = true, onToggle = ::toggleItem, onDelete = ::deleteItem)
        view.findViewById<RecyclerView>(R.id.list_pending).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = pendingAdapter
        }
        view.findViewById<RecyclerView>(R.id.list_packed).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = packedAdapter
        }
        view.findViewById<MaterialButton>(R.id.btn_add_gear).setOnClickListener { addGear() }
        view.findViewById<View>(R.id.fab).setOnClickListener {
            startActivity(Intent(requireContext(), PocketEditActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume makes the lists match the store again after returning from
        // another screen, such as the edit screen opened by the floating button.
        refresh()
    }

    /**
     * Returns the cached pocket, else the first stored one, else stores a new empty pocket with
     * equal created and updated times, so adding gear works before any pocket exists.
     */
    private fun ensurePocket(): PocketRow {
        activePocket?.let { return it }
        val existing = PocketStore.all().firstOrNull()
        if (existing != null) {
            activePocket = existing
            return existing
        }
        val now = System.currentTimeMillis()
        val row = PocketRow(uuid(), "本次出门", "", emptyList(), now, now)
        PocketStore.upsert(row)
        activePocket = row
        return row
    }

    private fun refresh() {
        // Returns early when the fragment has no view, because persistItems can call this outside
        // the resume path.
        val root = view ?: return
        val pocket = PocketStore.all().firstOrNull()
        activePocket = pocket
        val emptyLayout = root.findViewById<View>(R.id.empty_state)
        if (pocket == null) {
            emptyLayout.visibility = View.VISIBLE
            TabVisuals.setupEmptyState(
                emptyLayout,
                R.drawable.ic_empty_favorite,
                getString(R.string.mikan_pocket_empty_title),
                getString(R.string.mikan_pocket_empty_msg),
                PocketStore.getTemplateItems().take(4),
                getString(R.string.mikan_new_pocket),
                onPrimary = {
                    startActivity(Intent(requireContext(), PocketEditActivity::class.java))
                },
            )
            // Clearing both adapters stops rows from a previously shown pocket from staying on
            // screen behind the empty state.
            pendingAdapter.submit(emptyList())
            packedAdapter.submit(emptyList())
            return
        }
        emptyLayout.visibility = View.GONE
        // Items are split by their packed flag while keeping stored order; for example, A
        // (unpacked) and B (packed) give a pending list of [A] and a packed list of [B].
        pendingAdapter.submit(pocket.items.filter { !it.packed })
        packedAdapter.submit(pocket.items.filter { it.packed })
    }

    /**
     * Does nothing when no pocket is cached. Otherwise it saves a copy with the new items and
     * time, then refresh reloads from the store and replaces activePocket again.
     */
    private fun persistItems(items: List<PocketItemRow>) {
        val pocket = activePocket ?: return
        val updated = pocket.copy(items = items, updatedAt = System.currentTimeMillis())
        PocketStore.upsert(updated)
        activePocket = updated
        refresh()
    }

    private fun toggleItem(item: PocketItemRow) {
        val pocket = activePocket ?: return
        val items = pocket.items.map {
            // Items are matched by name and quantity, not identity, so every item with the same
            // name and qty flips together.
            if (it.name == item.name && it.qty == item.qty) it.copy(packed = !it.packed) else it
        }
        persistItems(items)
    }

    private fun deleteItem(item: PocketItemRow) {
        val pocket = activePocket ?: return
        // Uses the same match as toggleItem, so every item with an equal name and qty is removed.
        persistItems(pocket.items.filterNot { it.name == item.name && it.qty == item.qty })
    }

    private fun addGear() {
        val ctx = requireContext()
        val input = TextInputEditText(ctx)
        val field = TextInputLayout(ctx).apply {
            addView(input)
            hint = getString(R.string.pocket_add_gear)
        }
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.pocket_add_gear))
            .setView(field)
            .setPositiveButton(R.string.mikan_save) { _, _ ->
                val value = input.text.toString().trim()
                // Trimming first means input made only of spaces is rejected.
                if (value.isBlank()) {
                    Toast.makeText(ctx, "请输入装备名称", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val pocket = ensurePocket()
                // The duplicate check compares the name only, while toggle and delete match on
                // both name and qty.
                if (pocket.items.any { it.name == value }) {
                    Toast.makeText(ctx, "已有该装备", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // New items start with quantity 1 and unpacked, so they appear in the pending
                // list.
                persistItems(pocket.items + PocketItemRow(value, 1, false))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Renders one of the two lists; submit replaces the whole list and redraws every row.
     */
    private class TrayAdapter(
        private val packed: Boolean,
        private val onToggle: (PocketItemRow) -> Unit,
        private val onDelete: (PocketItemRow) -> Unit,
    ) : RecyclerView.Adapter<TrayAdapter.VH>() {

        private var items: List<PocketItemRow> = emptyList()

        fun submit(data: List<PocketItemRow>) {
            items = data
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_pocket_tray_row, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            val ctx = holder.itemView.context
            holder.name.text = item.name
            // In the packed list the button moves an item back to pending; in the pending list it
            // moves the item to packed.
            holder.toggle.text = if (packed) ctx.getString(R.string.pocket_move_pending) else ctx.getString(R.string.pocket_move_packed)
            holder.toggle.setOnClickListener { onToggle(item) }
            // A long press deletes at once, with no confirmation; returning true consumes the
            // event.
            holder.itemView.setOnLongClickListener {
                onDelete(item)
                true
            }
        }

        override fun getItemCount(): Int = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val toggle: MaterialButton = v.findViewById(R.id.btn_toggle)
        }
    }
}
