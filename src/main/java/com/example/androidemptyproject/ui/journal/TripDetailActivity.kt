/*
 * Shows one trip's summary and its catch list, read through journalRepository using the id carried
 * in the launching Intent, and offers edit and confirmed-delete actions. Reads and the delete run
 * in lifecycleScope coroutines, so they are tied to the activity's lifecycle. load runs in
 * onCreate and again in onRestart, so returning from TripEditorActivity redraws the saved values.
 */
package com.example.androidemptyproject.ui.journal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class TripDetailActivity : AppCompatActivity() {
    /**
     * Set once in onCreate from the Intent extra, and 0L when the extra is absent. The edit,
     * delete and load paths all read it.
     */
    private var tripId: Long = 0L

    companion object {
        private const val EXTRA_ID = "id"

        /**
         * Writes the same EXTRA_ID key that onCreate reads with getLongExtra, so callers should
         * build the Intent here rather than by hand.
         */
        fun intent(context: Context, tripId: Long) = Intent(context, TripDetailActivity::class.java)
            .putExtra(EXTRA_ID, tripId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tripId = intent.getLongExtra(EXTRA_ID, 0L)
        setContentView(R.layout.activity_simple_toolbar)
        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        tb.title = "行程详情"
        tb.setNavigationOnClickListener { finish() }
        // With attachToRoot = true, inflate returns the R.id.content container, not the inflated
        // layout. Lookups on root therefore search that container, which matches the view
        // onRestart passes to load.
        val root = layoutInflater.inflate(R.layout.activity_trip_detail, findViewById(R.id.content), true)
        root.findViewById<TextView>(R.id.btn_edit).setOnClickListener {
            startActivity(TripEditorActivity.intent(this, tripId = tripId))
        }
        root.findViewById<TextView>(R.id.btn_delete).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("删除行程")
                .setMessage("确定删除？相关统计与勋章将重新计算。")
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    lifecycleScope.launch {
                        val repo = this@TripDetailActivity.journalRepository()
                        // The trip is read again before deleting. If it is gone (null), nothing is
                        // deleted and the screen stays open.
                        val withCatches = repo.getTripWithCatches(tripId)
                        if (withCatches != null) {
                            // 删除行程
                            repo.deleteTrip(withCatches.trip.id)
                            // Runs only after deleteTrip returns, so the activity closes once the
                            // delete has finished.
                            finish()
                        }
                    }
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
        // 加载数据
        load(root)
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the editor: the trip is read again, so the screen shows the saved edit.
        load(findViewById(R.id.content))
    }

    private fun load(root: View) {
        lifecycleScope.launch {
            val repo = this@TripDetailActivity.journalRepository()
            // A missing trip leaves the views with whatever text they already show.
            val data = repo.getTripWithCatches(tripId) ?: return@launch
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val summary = buildString {
                append("日期：${sdf.format(Date(data.trip.dateMillis))}\n")
                append("钓点：${data.trip.spotNameSnapshot}\n")
                append("时长：${data.trip.durationMinutes} 分钟\n")
                append("钓法：${data.trip.method}\n")
                append("饵料：${data.trip.bait}\n")
                append("时段：${data.trip.timePeriod}\n")
                append("状态：${data.trip.status}\n")
            }
            root.findViewById<TextView>(R.id.summary).text = summary
            val items = data.catches.joinToString(separator = "\n\n") { c ->
                val wk = c.totalWeightKg?.let { String.format("%.1f kg", it) } ?: "—"
                "${c.species} × ${c.count}（$wk）${if (c.released) " [放流]" else ""}"
            }
            // With no catches, joinToString yields an empty string, so the placeholder text is
            // shown instead.
            root.findViewById<TextView>(R.id.catches).text = items.ifBlank { "暂无收获记录" }
        }
    }
}
