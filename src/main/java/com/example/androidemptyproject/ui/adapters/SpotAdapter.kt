package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.SpotEntity

class SpotAdapter(
    private var items: List<SpotEntity>,
    private val statsFor: (SpotEntity) -> String,
    private val onClick: (SpotEntity) -> Unit
) : RecyclerView.Adapter<SpotAdapter.VH>() {

    fun submit(list: List<SpotEntity>) {
        // Keeps the given list reference as is and rebinds every row without item animations.
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_spot, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val s = items[position]
        holder.name.text = s.name
        // Blank fields are left out, e.g. "水库 · 3m" when the bottom is not filled in.
        holder.meta.text = listOf(s.waterType, s.depth, s.bottom)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { "未填水域信息" }
        // statsFor runs on every bind, including when a recycled row is rebound.
        holder.stats.text = statsFor(s)
        // Reset on each bind so a recycled row reports the spot it now shows.
        holder.itemView.setOnClickListener { onClick(s) }
    }

    override fun getItemCount(): Int = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.name)
        val meta: TextView = v.findViewById(R.id.meta)
        val stats: TextView = v.findViewById(R.id.stats)
    }
}
