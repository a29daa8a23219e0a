/*
 * Shows articles as rows of title, summary and category, and passes the tapped article to onClick.
 * The list is held by reference and replaced whole by submit.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Article

class ArticleAdapter(
    private var list: List<Article>,
    private val onClick: (Article) -> Unit
) : RecyclerView.Adapter<ArticleAdapter.VH>() {

    fun submit(list: List<Article>) {
        this.list = list
        // Redraws every row without diffing, so even a one-item change rebinds all visible rows.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_article, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val a = list[position]
        holder.title.text = a.title
        holder.summary.text = a.summary
        holder.meta.text = a.category
        // Reset on each bind so a recycled row reports the article it now shows.
        holder.itemView.setOnClickListener { onClick(a) }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Each view is looked up once when a row is inflated, so a bind only sets text; a layout
     * missing one of these ids throws here.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.title)
        val summary: TextView = v.findViewById(R.id.summary)
        val meta: TextView = v.findViewById(R.id.meta)
    }
}
