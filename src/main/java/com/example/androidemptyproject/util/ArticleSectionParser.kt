package com.example.androidemptyproject.util

/**
 * 按 <h1>…<h6> 标题把文章 HTML 拆成若干段。
 */
object ArticleSectionParser {

    /** A null title marks the untitled text before the first heading. */
    data class Section(
        val title: String?,
        val bodyHtml: String
    )

    private val HEADING = Regex(
        "<h([1-6])[^>]*>(.*?)</h\\1\\s*>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    /**
     * Each heading starts a section whose body runs to the next heading. Text before the first
     * heading becomes an untitled section only when it is not blank, so blank html gives an empty
     * list.
     */
    fun parse(html: String): List<Section> {
        val sections = mutableListOf<Section>()
        val headings = HEADING.findAll(html).toList()
        val lead = html.substring(0, headings.firstOrNull()?.range?.first ?: html.length)
        if (lead.isNotBlank()) sections += Section(null, lead.trim())
        headings.forEachIndexed { i, match ->
            val bodyEnd = headings.getOrNull(i + 1)?.range?.first ?: html.length
            // The heading's inner HTML is rendered to plain text, so tags and entities in it
            // do not show.
            val title = ArticleHtml.toSpanned(match.groupValues[2]).toString().trim()
            sections += Section(title, html.substring(match.range.last + 1, bodyEnd).trim())
        }
        return sections
    }
}
