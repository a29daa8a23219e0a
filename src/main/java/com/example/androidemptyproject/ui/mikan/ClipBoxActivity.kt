/*
 * Lists the clips saved in ClipStore, showing each with its article's title and cover, and lets
 * the user open the article, edit the clip's side note or delete the clip. onCreate loads the
 * repository, builds the list and its adapter, and then calls refresh, which replaces the
 * adapter's data with ClipStore.all(). Every edit or delete writes to ClipStore first and then
 * calls refresh again. The list is therefore re-read from the store each time and never patched in
 * place. The adapter holds only callbacks, and the activity owns every store action.
 */
package com.example.androidemptyproject.ui.mikan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.ClipRow
import com.example.androidemptyproject.data.mikan.ClipStore
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText

class ClipBoxActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate. refresh relies on it and on the adapter set there, so refresh must not
     * run before onCreate has done both.
     */
    private lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        EncyclopediaRepository.load(this)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.mikan_clip_box)
            setNavigationOnClickListener { finish() }
        }
        list = RecyclerView(this)
        findViewById<FrameLayout>(R.id.content).addView(
            list,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter =
            Adapter(
                onOpen = { id -> startActivity(ArticleDetailActivity.intent(this, id)) },
                onEdit = { row -> editNote(row) },
                onDelete = { id ->
                    ClipStore.delete(id)
                    refresh()
                },
            )
        // The first fill of the list. Until now the adapter holds an empty list.
        refresh()
    }

    /**
     * The cast assumes the adapter that onCreate installed.
     */
    private fun refresh() {
        (list.adapter as Adapter).submit(ClipStore.all())
    }

    /**
     * Opens a dialog prefilled with the current side note. Save upserts a copy of the row that
     * changes only the side note, and Cancel changes nothing. For example, the input "  note " is
     * saved as "note", and input made only of spaces saves an empty note.
     */
    private fun editNote(row: ClipRow) {
        val input = TextInputEditText(this).apply {
            setText(row.sideNote)
            hint = "边注"
        }
        AlertDialog.Builder(this)
            .setTitle("修改边注")
            .setView(input)
            .setPositiveButton(R.string.mikan_save) { _, _ ->
                ClipStore.upsert(row.copy(sideNote = input.text.toString().trim()))
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Receives open, edit and delete as callbacks, so the adapter never touches ClipStore itself.
     */
    private class Adapter(
        private val onOpen: (String) -> Unit,
        private val onEdit: (ClipRow) -> Unit,
        private val onDelete: (String) -> Unit,
    ) : RecyclerView.Adapter<Adapter.VH>() {
        private var items = listOf<ClipRow>()

        fun submit(data: List<ClipRow>) {
            items = data
            // Redraws every row because no diff against the old list is computed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.item_magazine_article, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = items[position]
            // The article can be missing. The title then falls back to the raw article id, and the
            // cover stays empty.
            val article = EncyclopediaRepository.byId(row.articleId)
            holder.badge.text = "剪报"
            holder.title.text = article?.title ?: row.articleId
            // Shows the excerpt unless it is blank, and otherwise the side note; an excerpt of ""
            // with the note "n" shows "n".
            holder.summary.text = row.excerpt.ifBlank { row.sideNote }
            // Clears the cover a reused holder showed before, which matters most when no article
            // is found and no new cover is set.
            holder.cover.setImageDrawable(null)
            if (article != null) {
                EncyclopediaRepository.coverBitmapForArticle(holder.itemView.context, article)?.let {
                    holder.cover.setImageBitmap(it)
                }
            }
            // A tap opens the article by its article id, even when that article is missing from
            // the repository.
            holder.itemView.setOnClickListener { onOpen(row.articleId) }
            // A long press shows a two-item menu. Index 0 edits the side note. Index 1 deletes by
            // the clip's own id, not by its article id.
            holder.itemView.setOnLongClickListener {
                AlertDialog.Builder(holder.itemView.context)
                    .setItems(arrayOf("改边注", "删除")) { _, which ->
                        when (which) {
                            0 -> onEdit(row)
                            1 -> onDelete(row.id)
                        }
                    }
                    .show()
                // Returning true consumes the long press, so the tap listener does not also fire.
                true
            }
        }

        override fun getItemCount() = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val cover: ImageView = v.findViewById(R.id.cover)
            val badge: TextView = v.findViewById(R.id.set_badge)
            val title: TextView = v.findViewById(R.id.title)
            val summary: TextView = v.findViewById(R.id.summary)
        }
    }
}
