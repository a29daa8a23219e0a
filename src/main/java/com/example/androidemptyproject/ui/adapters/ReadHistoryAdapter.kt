/*
 * Shows the reading history: each row holds an article's title and summary plus its read time
 * formatted by ReadTimeFormat.formatReadAt, and a tap passes the article to onClick. Rows keep the
 * order of the submitted list.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.util.ReadTimeFormat

/**
 * Each item pairs an article with the time it was read, in epoch milliseconds.
 */
class ReadHistoryAdapter(
    private var items: List<Pair<Article, Long>>,
    private val onClick: (Article) -> Unit
) : RecyclerView.Adapter<ReadHistoryAdapter.VH>() {

    fun submit(list: List<Pair<Article, Long>>) {
        items = list
        // Every row is rebound, so each read time is formatted again from its stored milliseconds.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_article_read, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The pair's first value is the article shown and clicked, the second its read time.
        val (article, readAt) = items[position]
        holder.title.text = article.title
        holder.summary.text = article.summary
        holder.readAt.text = ReadTimeFormat.formatReadAt(readAt)
        // Reset on each bind so a recycled row reports the article it now shows.
        holder.itemView.setOnClickListener { onClick(article) }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Built from the item_article_read layout; if it lacks title, summary or read_at, the lookup
     * throws when the row is created.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.title)
        val summary: TextView = v.findViewById(R.id.summary)
        val readAt: TextView = v.findViewById(R.id.read_at)
    }
}
