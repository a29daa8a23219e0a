/*
 * Lists encyclopedia articles, either from one category or from a search query, depending on a
 * flag in the launching intent. intent() packs the category, title, flag and query, and onCreate
 * reads them back, loads the repository and fetches the matching list once. The list goes to
 * ArticleAdapter, and tapping a row opens ArticleDetailActivity for that article's id.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.adapters.ArticleAdapter
import com.google.android.material.appbar.MaterialToolbar

/** 条目列表屏（分类或搜索结果） */
class WikiArticlesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        // A missing extra becomes an empty string. In search mode the category is ignored;
        // otherwise the query is.
        val catId = intent.getStringExtra(EXTRA_CATEGORY).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE)
        val isSearch = intent.getBooleanExtra(EXTRA_SEARCH, false)
        val query = intent.getStringExtra(EXTRA_QUERY).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        // A null title falls back to the fixed label.
        toolbar.title = title ?: "条目"
        toolbar.setNavigationOnClickListener { finish() }

        val content = findViewById<ViewGroup>(R.id.content)
        // With attachToRoot true, the layout is added to content and content itself is returned;
        // findViewById on it still reaches the list.
        val articlesView = layoutInflater.inflate(
            R.layout.activity_wiki_articles,
            content,
            true
        )

        val listRv = articlesView.findViewById<RecyclerView>(R.id.list)

        EncyclopediaRepository.load(this)

        // The list is built once in onCreate and is not refreshed when the user returns to this
        // screen.
        val list = if (isSearch) {
            EncyclopediaRepository.search(query)
        } else {
            EncyclopediaRepository.byCategory(catId)
        }

        listRv.layoutManager = LinearLayoutManager(this)
        listRv.adapter = ArticleAdapter(list) { article ->
            startActivity(ArticleDetailActivity.intent(this, article.id))
        }
    }

    companion object {
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SEARCH = "search"
        private const val EXTRA_QUERY = "query"

        /**
         * searchQuery defaults to empty, so a category launch needs only the first four arguments.
         */
        fun intent(
            context: Context,
            categoryId: String,
            title: String,
            searchMode: Boolean,
            searchQuery: String = ""
        ) = Intent(context, WikiArticlesActivity::class.java).apply {
            putExtra(EXTRA_CATEGORY, categoryId)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_SEARCH, searchMode)
            putExtra(EXTRA_QUERY, searchQuery)
        }
    }
}
