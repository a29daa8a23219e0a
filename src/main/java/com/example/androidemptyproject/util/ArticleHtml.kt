/*
 * Turns article HTML into a Spanned with HtmlCompat's legacy mode, which separates block elements
 * with blank lines.
 */
package com.example.androidemptyproject.util

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** 文章 HTML 转为可显示的富文本。 */
object ArticleHtml {

    fun toSpanned(html: String): Spanned =
        HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
