/*
 * Lets the user choose up to three articles and returns their IDs to the caller. Selection starts
 * from the IDs in the launching intent and is kept in one ordered set. The adapter only reads that
 * set, and changes it through the activity's toggle callback. Confirming sends the set back as the
 * result, while the toolbar's back arrow closes the screen without setting one.
 */
package com.example.androidemptyproject.ui.luremission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.ClipStore
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

/**
 * 选文摘页：
 * 从已标记的文摘中取若干（至多 3 篇），确认后通过结果 Intent 回传所选 ID。
 */
class ClipPickActivity : AppCompatActivity() {

    companion object {
        /**
         * The same key carries the starting IDs in and the picked IDs back out.
         */
        const val EXTRA_IDS = "picked_article_ids"

        fun intent(context: Context, current: List<String>): Intent =
            Intent(context, ClipPickActivity::class.java).putStringArrayListExtra(EXTRA_IDS, ArrayList(current))
    }

    /**
     * Insertion order is kept, so the returned IDs follow pick order. The adapter holds this same
     * set by reference and reads it as it changes.
     */
    private val selected = linkedSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        // Loaded before byId and articles are read below.
        EncyclopediaRepository.load(this)

        // A missing extra gives an empty start. The set also drops repeated IDs, but it is not
        // trimmed, so a start list longer than three stays as it is.
        selected += intent.getStringArrayListExtra(EXTRA_IDS).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.lure_mission_pick_clips)
        toolbar.setNavigationOnClickListener { finish() }

        val content = findViewById<FrameLayout>(R.id.content)
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val rv = RecyclerView(this)
        val confirm = MaterialButton(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            text = getString(R.string.common_confirm)
            setOnClickListener {
                // A fresh list is sent, so later changes to the set do not reach the result.
                setResult(
                    RESULT_OK,
                    Intent().putStringArrayListExtra(EXTRA_IDS, ArrayList(selected)),
                )
                finish()
            }
        }
        // A height of 0 with weight 1 lets the list take all the space above the button.
        wrap.addView(rv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        wrap.addView(confirm)
        content.addView(
            wrap,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        // If several clips point to one article, that article gets only one row.
        val marked = ClipStore.all().map { it.articleId }.distinct()
        val showArticles = if (marked.isNotEmpty()) {
            // IDs the repository cannot resolve are left out of the list.
            marked.mapNotNull { EncyclopediaRepository.byId(it) }
        } else {
            // 若文摘库未打标，取前 60 篇供选择
            EncyclopediaRepository.articles.take(60)
        }

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = PickAdapter(showArticles, selected) { id, checked ->
            if (checked) {
                // With three already picked, tapping a fourth shows a notice and leaves the set
                // unchanged. The adapter then unchecks that box.
                if (selected.size >= 3) {
                    Toast.makeText(this, R.string.lure_mission_clip_max, Toast.LENGTH_SHORT).show()
                } else {
                    selected.add(id)
                }
            } else {
                selected.remove(id)
            }
        }
    }

    private class PickAdapter(
        private val items: List<Article>,
        private val selected: Set<String>,
        private val onToggle: (String, Boolean) -> Unit,
    ) : RecyclerView.Adapter<PickAdapter.VH>() {

        class VH(v: View, val check: CheckBox, val title: TextView) : RecyclerView.ViewHolder(v)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // 手工拼一行：复选框 + 标题
            val root = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                // These values are raw pixels, not dp.
                setPadding(16, 12, 16, 12)
            }
            val checkBox = CheckBox(parent.context)
            val tv = TextView(parent.context)
            root.addView(checkBox)
            root.addView(tv)
            return VH(root, checkBox, tv)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val article = items[position]
            holder.title.text = article.title
            // The listener is removed first, so setting isChecked on a recycled row does not
            // report a toggle for the article it showed before.
            holder.check.setOnCheckedChangeListener(null)
            holder.check.isChecked = article.id in selected
            // Unchecking a refused box runs this listener again with checked false. That calls
            // remove for an ID that is not in the set, which changes nothing.
            holder.check.setOnCheckedChangeListener { box, checked ->
                onToggle(article.id, checked)
                // A pick refused at the limit is unchecked again, so the box shows what is stored.
                if (checked && article.id !in selected) box.isChecked = false
            }
        }
    }
}
