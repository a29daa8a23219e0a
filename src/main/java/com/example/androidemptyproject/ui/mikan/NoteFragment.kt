/*
 * Shows the saved field notes as a dated list inside a tab, or an empty-state panel when there are
 * none. onViewCreated sets up the background, banner, list adapter and add button once. refresh
 * reloads every note from FieldNoteStore on each resume, so notes written or changed in other
 * activities appear on return. A tap opens the editor for that note's id, a long press opens its
 * detail screen, and both the button and the empty-state action open the editor with no id.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteRow
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoteFragment : Fragment() {

    /**
     * Assigned in onViewCreated; refresh relies on it, and onResume only comes after the view has
     * been created.
     */
    private lateinit var adapter: NoteSpineAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mikan_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabVisuals.bindBackground(view, R.drawable.bg_tab_log)
        // 顶部 banner
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            imageRes = R.drawable.img_tab_promo_note,
            title = getString(R.string.banner_note_title),
            subtitle = getString(R.string.banner_note_sub)
        )
        adapter = NoteSpineAdapter(
            onClick = { row -> openEdit(row) },
            onLongClick = { row -> startActivity(NoteDetailActivity.intent(requireContext(), row.id)) },
        )
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The qualified this is needed because inside apply a bare adapter would mean the
            // RecyclerView's own adapter property.
            adapter = this@NoteFragment.adapter
        }
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(Intent(requireContext(), NoteEditActivity::class.java))
        }
    }

    /**
     * Reloads on every resume rather than once, so returning from the edit or detail activity
     * shows current data.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun refresh() {
        // Returns quietly when the fragment currently has no view.
        val v = view ?: return
        val rows = FieldNoteStore.all()
        // Submits even an empty list, so rows from an earlier load are cleared before the empty
        // state is shown.
        adapter.submit(rows)
        val empty = v.findViewById<View>(R.id.empty_state)
        val list = v.findViewById<View>(R.id.list)
        if (rows.isEmpty()) {
            list.visibility = View.GONE
            empty.visibility = View.VISIBLE
            // The empty-state panel is set up again on every refresh that finds no notes.
            TabVisuals.setupEmptyState(
                root = empty,
                illustrationRes = R.drawable.ic_empty_favorite,
                title = getString(R.string.mikan_note_empty_title),
                message = getString(R.string.mikan_note_empty_msg),
                chipLabels = listOf("晨", "午", "昏", "夜"),
                primaryText = getString(R.string.mikan_write_note),
                onPrimary = { startActivity(Intent(requireContext(), NoteEditActivity::class.java)) }
            )
        } else {
            empty.visibility = View.GONE
            list.visibility = View.VISIBLE
        }
    }

    private fun openEdit(row: FieldNoteRow) {
        startActivity(NoteEditActivity.intent(requireContext(), row.id))
    }

    private class NoteSpineAdapter(
        private val onClick: (FieldNoteRow) -> Unit,
        private val onLongClick: (FieldNoteRow) -> Unit,
    ) :
        RecyclerView.Adapter<NoteSpineAdapter.VH>() {
        private var items: List<FieldNoteRow> = emptyList()
        /**
         * Both formatters use the device's default locale; a note from March 7 shows "03月" above
         * "7", because "d" does not pad the day.
         */
        private val monthFmt = SimpleDateFormat("MM月", Locale.getDefault())
        private val dayFmt = SimpleDateFormat("d", Locale.getDefault())
        /**
         * Replaces the whole list and redraws every row, so callers always pass the complete set
         * of notes.
         */
        fun submit(list: List<FieldNoteRow>) { items = list; notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_note_spine, parent, false))
        override fun onBindViewHolder(holder: VH, position: Int) {
            val r = items[position]
            val d = Date(r.createdAt)
            holder.month.text = monthFmt.format(d)
            holder.day.text = dayFmt.format(d)
            // A blank clueId skips the lookup, and an unknown id also yields null, so the meta
            // line then shows only the time slot.
            val clueName = r.clueId.takeIf { it.isNotBlank() }?.let { ClueStore.byId(it)?.nickname }
            holder.title.text = r.sawText.ifBlank { "无标题小记" }
            holder.meta.text = buildString {
                append(r.timeSlot)
                // With time slot "晨" and a clue nickname "A", the meta line reads "晨 · A".
                if (clueName != null) append(" · $clueName")
            }
            // Falls back to the fish species when the feeling text is blank; the last ifBlank
            // turns a whitespace-only species into an empty string.
            holder.body.text = r.feelText.ifBlank { r.fishSpecies }.ifBlank { "" }
            holder.itemView.setOnClickListener { onClick(r) }
            // Returning true consumes the long press, so the tap handler does not also fire.
            holder.itemView.setOnLongClickListener { onLongClick(r); true }
        }
        override fun getItemCount(): Int = items.size
        /**
         * Looks up the five views once per holder, and bindings reuse them when the holder is
         * recycled.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val month: TextView = v.findViewById(R.id.spine_month)
            val day: TextView = v.findViewById(R.id.spine_day)
            val title: TextView = v.findViewById(R.id.title)
            val meta: TextView = v.findViewById(R.id.meta)
            val body: TextView = v.findViewById(R.id.body)
        }
    }
}
