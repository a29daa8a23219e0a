/*
 * Binds a list of trip records to rows of the trip item layout, showing the date, spot name, a
 * caller-supplied catch summary and duration with status, and forwards row taps to the caller's
 * handler. submit swaps in a whole new list and redraws every row.
 */
package com.example.androidemptyproject.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.TripEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TripAdapter(
    private var items: List<TripEntity>,
    private val metaProvider: (TripEntity) -> String,
    private val onClick: (TripEntity) -> Unit
) : RecyclerView.Adapter<TripAdapter.VH>() {

    /**
     * Formats only the calendar day, using the device's default locale and time zone; every bind
     * shares this one instance.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    fun submit(list: List<TripEntity>) {
        // There is no diffing: the list reference is replaced and all rows are rebound, so no item
        // animations run.
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_trip, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = items[position]
        holder.date.text = fmt.format(Date(t.dateMillis))
        // A blank or whitespace-only snapshot name shows the placeholder instead.
        holder.spot.text = t.spotNameSnapshot.ifBlank { "未填钓点" }
        holder.catchesSummary.text = metaProvider(t)
        holder.meta.text = "时长 ${t.durationMinutes} 分钟 · ${t.status}"
        holder.itemView.setOnClickListener { onClick(t) }
    }

    override fun getItemCount(): Int = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val date: TextView = v.findViewById(R.id.date)
        val spot: TextView = v.findViewById(R.id.spot)
        val catchesSummary: TextView = v.findViewById(R.id.catches_summary)
        val meta: TextView = v.findViewById(R.id.meta)
    }
}
