/*
 * Shows either the user's favourite articles or their reading history, chosen by a mode string
 * passed in the launch intent. onCreate sets the toolbar title, inflates the list layout into the
 * shared toolbar screen, loads the encyclopedia repository, builds the empty-state panel and
 * starts a load, and onResume loads again every time the screen returns. Each load reads stored
 * rows from a journal DAO, resolves their article ids through EncyclopediaRepository, and then
 * shows either the list or the empty panel. The adapter for the current mode is kept in a field
 * and updated with submit, and it is dropped whenever the result is empty.
 */
package com.example.androidemptyproject.ui.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.adapters.ArticleAdapter
import com.example.androidemptyproject.ui.adapters.ReadHistoryAdapter
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class ArticleListActivity : AppCompatActivity() {

    private lateinit var list: RecyclerView
    private lateinit var emptyPanel: View
    private lateinit var mode: String

    private var favAdapter: ArticleAdapter? = null
    private var readAdapter: ReadHistoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to favourites, and every check below compares only against
        // MODE_READ, so any unknown value also behaves as favourites.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_FAV
        setContentView(R.layout.activity_simple_toolbar)

        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        tb.title = if (mode == MODE_READ) "阅读记录" else "我的收藏"
        tb.setNavigationOnClickListener { finish() }

        val content = findViewById<ViewGroup>(R.id.content)
        // Inflated with attachToRoot false and then added by hand, so the inner view gets layout
        // params from content without being attached twice.
        val inner = layoutInflater.inflate(R.layout.activity_mine_article_list, content, false)
        content.addView(inner)

        list = inner.findViewById(R.id.list)
        emptyPanel = inner.findViewById(R.id.empty_panel)
        list.layoutManager = LinearLayoutManager(this)

        // Runs before reloadList, whose byId lookups resolve stored article ids through this
        // repository.
        EncyclopediaRepository.load(this)
        setupEmptyState(emptyPanel)
        reloadList()
    }

    private fun setupEmptyState(panel: View) {
        if (mode == MODE_READ) {
            TabVisuals.setupEmptyState(
                root = panel,
                illustrationRes = R.drawable.ic_empty_read_history,
                title = getString(R.string.empty_read_title),
                message = getString(R.string.empty_read_message),
                chipLabels = listOf("每日一文", "连续阅读", "解锁勋章"),
                primaryText = getString(R.string.empty_read_primary),
                onPrimary = {
                    startActivity(ArticleDetailActivity.intent(this, EncyclopediaRepository.articleForToday().id))
                }
            )
        } else {
            TabVisuals.setupEmptyState(
                root = panel,
                illustrationRes = R.drawable.ic_empty_favorite,
                title = getString(R.string.empty_fav_title),
                message = getString(R.string.empty_fav_message),
                chipLabels = listOf("技巧教程", "鱼种知识", "一键收藏"),
                primaryText = getString(R.string.empty_fav_primary),
                onPrimary = {
                    startActivity(Intent(this, MainActivity::class.java).apply {
                        // Tells MainActivity which tab to open.
                        putExtra(MainActivity.EXTRA_TAB, R.id.tab_category)
                        // CLEAR_TOP with SINGLE_TOP brings back a MainActivity already in the task
                        // and removes the screens above it, instead of stacking a new copy; finish
                        // then closes this screen too.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    })
                    finish()
                }
            )
        }
        // Runs after TabVisuals has set up the panel, so the compact height wins; if the panel has
        // no such view, the step is skipped.
        panel.findViewById<View>(R.id.empty_illustration)?.let { img ->
            img.layoutParams = img.layoutParams.apply {
                height = img.resources.getDimensionPixelSize(R.dimen.empty_illustration_compact)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // onCreate has already called reloadList, so on first launch two loads run, and the second
        // one reuses the adapter through submit; later resumes pick up changes made in other
        // screens.
        reloadList()
    }

    private fun reloadList() {
        // The coroutine is tied to the activity's lifecycle and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            if (mode == MODE_READ) loadReadHistory() else loadFavorites()
        }
    }

    private suspend fun loadReadHistory() {
        val dao = journalRepository().readProgressDao()
        val all = dao.getAll()
        // Rows whose article id no longer resolves are dropped, so three rows with one unknown id
        // give two items, kept in DAO order and each paired with its readAt.
        val items = all.mapNotNull { row ->
            EncyclopediaRepository.byId(row.articleId)?.let { it to row.readAt }
        }
        if (items.isEmpty()) {
            list.visibility = View.GONE
            emptyPanel.visibility = View.VISIBLE
            // Clearing the field means the next non-empty load builds a new adapter and attaches
            // it again, instead of calling submit on one that is no longer attached.
            readAdapter = null
            list.adapter = null
            return
        }
        list.visibility = View.VISIBLE
        emptyPanel.visibility = View.GONE
        val adapter = readAdapter
        if (adapter == null) {
            readAdapter = ReadHistoryAdapter(items) { article ->
                startActivity(ArticleDetailActivity.intent(this, article.id))
            }
            list.adapter = readAdapter
        } else {
            adapter.submit(items)
        }
    }

    private suspend fun loadFavorites() {
        val all = journalRepository().favoriteDao().getAll()
        val ids = all.map { it.articleId }
        // Favourites follow the same rule: unresolved ids are skipped silently.
        val items = ids.mapNotNull { EncyclopediaRepository.byId(it) }
        if (items.isEmpty()) {
            list.visibility = View.GONE
            emptyPanel.visibility = View.VISIBLE
            favAdapter = null
            list.adapter = null
            return
        }
        list.visibility = View.VISIBLE
        emptyPanel.visibility = View.GONE
        val adapter = favAdapter
        if (adapter == null) {
            favAdapter = ArticleAdapter(items) { article ->
                startActivity(ArticleDetailActivity.intent(this, article.id))
            }
            list.adapter = favAdapter
        } else {
            adapter.submit(items)
        }
    }

    companion object {
        /**
         * Private, so callers build the launch intent through intent() rather than setting the
         * extra themselves.
         */
        private const val EXTRA_MODE = "mode"
        const val MODE_FAV = "fav"
        const val MODE_READ = "read"

        /**
         * The mode should be MODE_FAV or MODE_READ; any other value opens the favourites view.
         */
        fun intent(context: Context, mode: String): Intent {
            return Intent(context, ArticleListActivity::class.java).putExtra(EXTRA_MODE, mode)
        }
    }
}
