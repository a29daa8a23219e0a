/*
 * Shows the articles of one category, optionally narrowed to one set number, as a scrolling list,
 * and tapping a row opens that article's detail screen. The companion builder stores a missing set
 * as -1. onCreate turns any negative value back into null before it queries the repository. The
 * repository is loaded before the category lookup and the article query. The adapter binds each
 * article to a magazine-style row and loads its cover on every bind.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Article
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.google.android.material.appbar.MaterialToolbar

class ClipArticleListActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_CAT = "cat"
        private const val EXTRA_SET = "set"
        /**
         * An Int extra cannot hold null, so a null set is written as -1; for example, set = 3
         * reads back as 3, and set = null reads back as null.
         */
        fun intent(ctx: Context, categoryId: String, set: Int?) =
            Intent(ctx, ClipArticleListActivity::class.java)
                .putExtra(EXTRA_CAT, categoryId)
                .putExtra(EXTRA_SET, set ?: -1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        // A missing category extra becomes an empty string rather than null.
        val catId = intent.getStringExtra(EXTRA_CAT).orEmpty()
        // A negative set number means no set filter
        val setRaw = intent.getIntExtra(EXTRA_SET, -1)
        val set = if (setRaw < 0) null else setRaw
        // Must run before categories and byCategory are read below, since both come from the
        // loaded repository.
        EncyclopediaRepository.load(this)
        val cat = EncyclopediaRepository.categories.firstOrNull { it.id == catId }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        // Uses a fixed fallback title when no category has the requested id.
        toolbar.title = cat?.name ?: "剪报"
        toolbar.setNavigationOnClickListener { finish() }
        // The list is built in code and added into the shared layout's content frame so that it
        // fills the frame.
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context) }
        findViewById<FrameLayout>(R.id.content).addView(
            list,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // The set is passed as null when no set was given.
        val articles = EncyclopediaRepository.byCategory(catId, set)
        list.adapter =
            MagazineAdapter(articles) { id ->
                startActivity(ArticleDetailActivity.intent(this, id))
            }
    }

    /**
     * Read-only adapter over a fixed list. A tap reports only the article id to onClick, so
     * navigation stays in the activity.
     */
    private class MagazineAdapter(
        private val items: List<Article>,
        private val onClick: (String) -> Unit,
    ) : RecyclerView.Adapter<MagazineAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val cover: ImageView = v.findViewById(R.id.cover)
            val badge: TextView = v.findViewById(R.id.set_badge)
            val title: TextView = v.findViewById(R.id.title)
            val summary: TextView = v.findViewById(R.id.summary)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.item_magazine_article, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val article = items[position]
            // Joins the set number and set label into one badge; set 2 with label X shows the
            // fixed prefix followed by 2·X.
            holder.badge.text = "套${article.setNumber}·${article.setLabel}"
            holder.title.text = article.title
            holder.summary.text = article.summary
            // A reused holder drops the cover of the article it showed before.
            holder.cover.setImageDrawable(null)
            // The cover is fetched during the bind itself. A null result leaves the cover empty.
            EncyclopediaRepository.coverBitmapForArticle(holder.itemView.context, article)?.let {
                holder.cover.setImageBitmap(it)
            }
            // Rebound on every bind so the listener captures the article at this position and not
            // one from earlier reuse.
            holder.itemView.setOnClickListener { onClick(article.id) }
        }

        override fun getItemCount() = items.size
    }
}
