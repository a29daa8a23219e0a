/*
 * Lists encyclopedia categories and offers a search box. EncyclopediaRepository is loaded first,
 * then its categories feed the adapter. Tapping a category opens WikiArticlesActivity for that
 * category with search mode off. Typing non-blank text runs a repository search and opens the same
 * activity in search mode with the query. The field is then cleared, which makes the watcher fire
 * again with empty text and restore the full category list.
 */
package com.example.androidemptyproject.ui.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.adapters.CategoryAdapter
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity

/** 百科 Tab：分类列表与搜索。 */
class WikiFragment : Fragment() {

    private lateinit var adapter: CategoryAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_wiki, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_wiki)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_wiki,
            R.string.banner_wiki_title,
            R.string.banner_wiki_sub,
        )
        val recycler = view.findViewById<RecyclerView>(R.id.list)
        val search = view.findViewById<EditText>(R.id.search)
        // Loaded before categories is read, so the adapter starts with the full category list.
        EncyclopediaRepository.load(requireContext())
        // The category's id and name go to the articles screen as its filter and title.
        adapter = CategoryAdapter(EncyclopediaRepository.categories) { cat ->
            startActivity(
                WikiArticlesActivity.intent(
                    requireContext(),
                    categoryId = cat.id,
                    title = cat.name,
                    searchMode = false,
                ),
            )
        }
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // This runs after every edit, so the first non-blank character already starts a
            // search; for example, typing one letter opens search with just that letter.
            override fun afterTextChanged(s: Editable?) {
                val kw = s?.toString().orEmpty()
                // Text that is empty or whitespace only keeps the search from running and shows
                // all categories again.
                if (kw.isBlank()) adapter.submit(EncyclopediaRepository.categories)
                else {
                    EncyclopediaRepository.search(kw)
                    startActivity(
                        WikiArticlesActivity.intent(
                            requireContext(),
                            categoryId = "",
                            title = "搜索：$kw",
                            searchMode = true,
                            searchQuery = kw,
                        ),
                    )
                    // Clearing the field calls afterTextChanged again with empty text, which takes
                    // the blank branch. That branch resubmits the categories and starts no second
                    // search.
                    search.setText("")
                }
            }
        })
    }
}
