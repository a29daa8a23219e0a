/*
 * Shows every encyclopedia pack as a collapsible drawer. Opening one lists the categories inside
 * it, and a category tap opens the article list filtered to that pack. The fragment owns the set
 * of open pack numbers. It passes that set read-only to PackDrawerAdapter and changes it only
 * through the onToggle callback, which rebinds every row. Each open drawer builds its own nested
 * CatAdapter for its pack number. The repository must be loaded before the adapter exists, because
 * the adapter reads the pack list when it is built.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.encyclopedia.Category
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.ui.widget.TabVisuals

/**
 * 三层抽屉：套包 → 分类 → 文章列表。
 */
class ClipBrowseFragment : Fragment() {

    /**
     * Holds the set numbers of the drawers that are open. It is a plain field and is never written
     * to the saved-instance bundle.
     */
    private val expandedPacks = mutableSetOf<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_clip_browse, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This has to run before PackDrawerAdapter is constructed, because the adapter reads
        // allSets() in its initializer and reads articles on every bind.
        EncyclopediaRepository.load(requireContext())
        TabVisuals.bindBackground(view, R.drawable.bg_tab_wiki)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_clip,
            getString(R.string.banner_clip_title),
            getString(R.string.banner_clip_sub),
        )

        val rv = view.findViewById<RecyclerView>(R.id.pack_drawers)
        rv.layoutManager = LinearLayoutManager(requireContext())
        // The toggle adds the number if absent and removes it if present, so tapping set 3 twice
        // opens it and then closes it. notifyDataSetChanged rebinds every drawer so the chevrons
        // and inner lists follow the set.
        rv.adapter = PackDrawerAdapter(
            expanded = expandedPacks,
            onToggle = { sn ->
                if (sn in expandedPacks) expandedPacks.remove(sn) else expandedPacks.add(sn)
                rv.adapter?.notifyDataSetChanged()
            },
            onCategory = { cat, sn -> openList(cat, sn) },
        )

        view.findViewById<View>(R.id.btn_clip_box).setOnClickListener {
            startActivity(Intent(requireContext(), ClipBoxActivity::class.java))
        }
    }

    /**
     * Hands over the category id together with the pack number, so the list opens already narrowed
     * to that pack.
     */
    private fun openList(cat: Category, set: Int) {
        startActivity(ClipArticleListActivity.intent(requireContext(), cat.id, set))
    }

    private class PackDrawerAdapter(
        private val expanded: Set<Int>,
        private val onToggle: (Int) -> Unit,
        private val onCategory: (Category, Int) -> Unit,
    ) : RecyclerView.Adapter<PackDrawerAdapter.VH>() {

        /**
         * Read once when the adapter is built. getItemCount and onBindViewHolder both index this
         * list, so the row count and the pack at each position come from it.
         */
        private val packs = EncyclopediaRepository.allSets()

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val header: View = v.findViewById(R.id.drawer_header)
            val cover: ImageView = v.findViewById(R.id.cover)
            val title: TextView = v.findViewById(R.id.pack_title)
            val count: TextView = v.findViewById(R.id.pack_count)
            val chevron: TextView = v.findViewById(R.id.chevron)
            val innerList: RecyclerView = v.findViewById(R.id.category_list)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_clip_pack_drawer, parent, false))

        override fun getItemCount() = packs.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val setNum = packs[position]
            // The label comes from the first article carrying this set number. For set 4 with no
            // such article, the title falls back to "套4".
            val article = EncyclopediaRepository.articles.firstOrNull { it.setNumber == setNum }
            val title = article?.setLabel ?: "套$setNum"
            val articles = EncyclopediaRepository.articles.filter { it.setNumber == setNum }
            // The cover comes from the set's first article. It is left empty when there is no
            // article or the bitmap is null.
            val coverArticle = articles.firstOrNull()

            holder.title.text = title
            holder.count.text = "${articles.size} 篇"

            val ctx = holder.itemView.context
            // The cover is cleared first because holders are recycled. Without this, a pack with
            // no cover would keep the image of whichever pack used the holder before.
            holder.cover.setImageDrawable(null)
            coverArticle?.let { art ->
                EncyclopediaRepository.coverBitmapForArticle(ctx, art)?.let {
                    holder.cover.setImageBitmap(it)
                }
            }

            val isExpanded = setNum in expanded
            holder.chevron.text = if (isExpanded) "▼" else "▶"
            holder.innerList.visibility = if (isExpanded) View.VISIBLE else View.GONE
            holder.header.setOnClickListener { onToggle(setNum) }

            // An open drawer gets a new CatAdapter bound to this pack on every bind. A closed
            // drawer drops its adapter, so the hidden list holds no bound rows.
            if (isExpanded) {
                holder.innerList.layoutManager = LinearLayoutManager(ctx)
                holder.innerList.adapter = CatAdapter(setNum, onCategory)
            } else {
                holder.innerList.adapter = null
            }
        }
    }

    /**
     * Lists every category from the repository, not only the ones that have articles in this pack,
     * so a row can show a count of 0.
     */
    private class CatAdapter(
        private val setFilter: Int,
        private val onClick: (Category, Int) -> Unit,
    ) : RecyclerView.Adapter<CatAdapter.VH>() {

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val cover: ImageView = v.findViewById(R.id.cover)
            val name: TextView = v.findViewById(R.id.name)
            val desc: TextView = v.findViewById(R.id.desc)
            val count: TextView = v.findViewById(R.id.count)
        }

        private val cats = EncyclopediaRepository.categories

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
            return VH(v)
        }

        override fun getItemCount() = cats.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val cat = cats[position]
            // Both the count and the sample cover come from byCategory filtered by this adapter's
            // pack number.
            val count = EncyclopediaRepository.byCategory(cat.id, setFilter).size
            holder.name.text = cat.name
            holder.count.text = "$count 篇"
            holder.desc.text = cat.desc
            val sample = EncyclopediaRepository.byCategory(cat.id, setFilter).firstOrNull()
            // The cover is cleared for the same recycling reason as in the drawer rows.
            holder.cover.setImageDrawable(null)
            sample?.let { art ->
                EncyclopediaRepository.coverBitmapForArticle(holder.itemView.context, art)?.let {
                    holder.cover.setImageBitmap(it)
                }
            }
            // Passes setFilter back along with the category, so the opened list stays within this
            // drawer's pack.
            holder.itemView.setOnClickListener { onClick(cat, setFilter) }
        }
    }
}
