/*
 * Splits article HTML into sections with ArticleSectionParser and inflates one row per section
 * into the given LinearLayout, replacing any rows from an earlier call. If parsing yields no
 * sections, the whole HTML is rendered into the optional fallback TextView instead; otherwise that
 * fallback is hidden. Only sections that have a title get a visible heading and a number.
 */
package com.example.androidemptyproject.util

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.androidemptyproject.R

/**
 * 将文章拆成多段排版；解析不出分段时在备用正文中显示整篇内容。
 */
object ArticleSectionBinder {

    fun bind(
        container: LinearLayout,
        inflater: LayoutInflater,
        html: String,
        fallbackBody: TextView?,
        sectionLayoutRes: Int = R.layout.item_article_section,
        showSectionIndex: Boolean = true,
    ) {
        val sections = ArticleSectionParser.parse(html)
        // Rows are cleared before the empty check, so a rebind that finds no sections also removes
        // rows left by an earlier bind.
        container.removeAllViews()
        if (sections.isEmpty()) {
            fallbackBody?.let {
                it.visibility = View.VISIBLE
                it.text = ArticleHtml.toSpanned(html)
            }
            return
        }
        fallbackBody?.visibility = View.GONE
        // Counts titled sections only: for titled, untitled, titled sections the numbers shown are
        // 01 and 02.
        var index = 1
        for (section in sections) {
            // attachToRoot is false so the container's layout params apply while the row is added
            // explicitly below.
            val item = inflater.inflate(sectionLayoutRes, container, false)
            val title = item.findViewById<TextView>(R.id.section_title)
            val body = item.findViewById<TextView>(R.id.section_body)
            val indexView = item.findViewById<TextView>(R.id.section_index)
            if (!section.title.isNullOrBlank()) {
                title.visibility = View.VISIBLE
                title.text = section.title
                if (showSectionIndex) {
                    indexView.visibility = View.VISIBLE
                    // Zero-pads to two digits: 1 becomes "01", 12 stays "12".
                    indexView.text = String.format("%02d", index)
                } else {
                    indexView.visibility = View.GONE
                }
                index++
            } else {
                title.visibility = View.GONE
                indexView.visibility = View.GONE
            }
            body.text = ArticleHtml.toSpanned(section.bodyHtml)
            container.addView(item)
        }
    }
}
