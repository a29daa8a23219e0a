/*
 * Fills a grid of badge cells with each badge's icon, title and description, plus a status label
 * whose text and background switch between unlocked and locked. Locked cards are dimmed to half
 * opacity. onCreateViewHolder inflates a cell and VH looks up its views once, so onBindViewHolder
 * only fills them in.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.Badge

/**
 * Holds the list it was built with; the badge wall builds a new adapter for each load.
 */
class BadgeGridAdapter(
    private val badges: List<Badge>
) : RecyclerView.Adapter<BadgeGridAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_badge_cell, parent, false)
        return VH(view)
    }

    /**
     * The label text and background are set in both branches, so a recycled cell never shows the
     * previous badge's status.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val b = badges[position]
        holder.icon.setImageResource(b.iconRes)
        holder.title.text = b.title
        holder.desc.text = b.description
        if (b.unlocked) {
            holder.status.setText(R.string.badge_unlocked)
            holder.status.setBackgroundResource(R.drawable.bg_badge_status)
        } else {
            holder.status.setText(R.string.badge_locked)
            holder.status.setBackgroundResource(R.drawable.bg_badge_status_locked)
        }
        // Set on each bind in both branches, so a recycled cell never keeps another badge's
        // dimming.
        holder.card.alpha = if (b.unlocked) 1f else 0.5f
    }

    override fun getItemCount(): Int = badges.size

    /**
     * Looks up the five child views once per cell, so every later bind reuses them.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val card: View = v.findViewById(R.id.badge_card)
        val icon: ImageView = v.findViewById(R.id.badge_icon)
        val title: TextView = v.findViewById(R.id.badge_title)
        val desc: TextView = v.findViewById(R.id.badge_desc)
        val status: TextView = v.findViewById(R.id.badge_status)
    }
}
