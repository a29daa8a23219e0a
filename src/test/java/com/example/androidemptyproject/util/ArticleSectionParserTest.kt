/*
 * Checks that ArticleSectionParser.parse puts text before the first heading in an untitled section
 * and starts a titled section at each heading, taking the title's text without inner tags.
 */
package com.example.androidemptyproject.util

import com.example.androidemptyproject.util.ArticleSectionParser.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticleSectionParserTest {

    @Test
    fun leadTextIsUntitledAndEachHeadingStartsASection() {
        // Header tags may be uppercase and carry attributes, and the newline after the lead text
        // is trimmed away.
        val html = "<p>导语</p>\n<h2>选 <b>钓点</b></h2><p>看水色</p><H3 class=\"x\">饵料</H3>蚯蚓"
        assertEquals(
            listOf(Section(null, "<p>导语</p>"), Section("选 钓点", "<p>看水色</p>"), Section("饵料", "蚯蚓")),
            ArticleSectionParser.parse(html)
        )
        // Whitespace before the first heading gives no untitled section.
        assertEquals(listOf(Section("标题", "正文")), ArticleSectionParser.parse("  <h1>标题</h1>正文"))
        // Input of only whitespace gives no sections at all.
        assertTrue(ArticleSectionParser.parse(" \n ").isEmpty())
    }
}
