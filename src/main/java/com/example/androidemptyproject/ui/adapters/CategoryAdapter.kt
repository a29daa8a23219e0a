/*
 * Lists encyclopedia categories: each row shows the name, description, a count such as "12 篇" and
 * a cover image from EncyclopediaRepository.coverBitmap, and a tap hands the category to onClick.
 * submit replaces the whole list and rebinds every row.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Category
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository

class CategoryAdapter(
    private var list: List<Category>,
    private val onClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    fun submit(list: List<Category>) {
        this.list = list
        // Every visible row is rebound, so coverBitmap is called again for each of them.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = list[position]
        holder.name.text = c.name
        holder.desc.text = c.desc
        // The count comes from the category's stored articleCount, not from counting its articles,
        // so it shows whatever value the category data carries.
        holder.count.text = "${c.articleCount} 篇"
        // A missing or undecodable cover gives null, which clears the image a recycled row may
        // still hold.
        holder.cover.setImageBitmap(EncyclopediaRepository.coverBitmap(holder.itemView.context, c.cover))
        // Reset on each bind so a recycled row reports the category it now shows.
        holder.itemView.setOnClickListener { onClick(c) }
    }

    override fun getItemCount(): Int = list.size

    /**
     * The four views are looked up once per inflated row; a layout missing one of these ids throws
     * when the row is created.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val cover: ImageView = v.findViewById(R.id.cover)
        val name: TextView = v.findViewById(R.id.name)
        val desc: TextView = v.findViewById(R.id.desc)
        val count: TextView = v.findViewById(R.id.count)
    }
}
