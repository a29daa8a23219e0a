/*
 * Shows one encyclopedia article chosen by the id extra, and lets the reader favorite it, mark it
 * read and save an excerpt as a clip. onCreate loads the repository and looks the article up,
 * closing the screen if there is no match. It then fills the inflated layout and wires the
 * buttons. Favorite and read state go through journalRepository DAOs inside lifecycleScope
 * coroutines, while clips go to ClipStore. recordRead runs once on open and again on every tap,
 * and each run ends in updateReadUi, which needs tvReadStatus and btnRead to be assigned first.
 */
package com.example.androidemptyproject.ui.wiki

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.mikan.ClipRow
import com.example.androidemptyproject.data.mikan.ClipStore
import com.example.androidemptyproject.data.mikan.uuid
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.util.ArticleSectionBinder
import com.example.androidemptyproject.util.ReadTimeFormat
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.launch

/** 阅读条目：段落、★收藏、标记已读 */
class ArticleDetailActivity : AppCompatActivity() {

    /**
     * Set from the intent extra, or empty when it is absent; every DAO and clip call keys on this
     * value.
     */
    private var articleId = ""
    /**
     * Assigned in onCreate only after the article is found; updateReadUi throws if recordRead runs
     * before that.
     */
    private lateinit var tvReadStatus: TextView
    private lateinit var btnRead: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        articleId = intent.getStringExtra(EXTRA_ID).orEmpty()
        // The repository is loaded before any lookup below.
        EncyclopediaRepository.load(this)
        // A missing article ends the activity at once. The return skips all view setup and every
        // coroutine launch, so the unassigned lateinit fields are never touched.
        val article = EncyclopediaRepository.byId(articleId) ?: run {
            finish()
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.mikan_clip_article_title)
        toolbar.setNavigationOnClickListener { finish() }

        val content = findViewById<ViewGroup>(R.id.content)
        // Inflated with attachToRoot false so content supplies the layout params, then added by
        // hand on the next line.
        val inner = layoutInflater.inflate(R.layout.activity_article_detail, content, false)
        content.addView(inner)
        inner.findViewById<TextView>(R.id.title).text = article.title
        inner.findViewById<TextView>(R.id.summary).text = article.summary
        // The category label is shown only for a non-blank category; otherwise it keeps its
        // visibility from the layout.
        inner.findViewById<TextView>(R.id.article_category).apply {
            if (article.category.isNotBlank()) {
                visibility = View.VISIBLE
                text = article.category
            }
        }
        inner.findViewById<ImageView>(R.id.cover).let { img ->
            val bitmap = EncyclopediaRepository.coverBitmap(this, article.cover)
            // When coverBitmap returns null, the image view is set GONE so it takes no space.
            if (bitmap != null) {
                img.setImageBitmap(bitmap)
            } else {
                img.visibility = View.GONE
            }
        }
        val container = inner.findViewById<LinearLayout>(R.id.article_sections)
        // Renders the article HTML into section views inside container, with article_body as the
        // fallback and section numbers turned on.
        ArticleSectionBinder.bind(
            container = container,
            inflater = LayoutInflater.from(this),
            html = article.content,
            fallbackBody = inner.findViewById(R.id.article_body),
            showSectionIndex = true
        )

        tvReadStatus = inner.findViewById(R.id.tv_read_status)
        btnRead = inner.findViewById(R.id.btn_read)
        val btnFav = inner.findViewById<MaterialButton>(R.id.btn_fav)

        // Sets the favorite label from stored state; until this coroutine finishes, the button
        // shows its layout text.
        lifecycleScope.launch {
            val dao = journalRepository().favoriteDao()
            val fav = dao.isFavorite(articleId)
            btnFav.setText(
                if (fav) R.string.article_action_fav_done else R.string.article_action_fav
            )
        }
        btnFav.setOnClickListener {
            lifecycleScope.launch {
                // The value returned by toggle is used as the new state, so the label follows it
                // without a second query.
                val fav = journalRepository().favoriteDao().toggle(articleId)
                btnFav.setText(
                    if (fav) R.string.article_action_fav_done else R.string.article_action_fav
                )
            }
        }
        // Each tap writes another read mark, because the button stays enabled after the first one.
        btnRead.setOnClickListener {
            lifecycleScope.launch { recordRead() }
        }
        inner.findViewById<MaterialButton>(R.id.btn_log).setOnClickListener {
            // The excerpt is the summary, or the title when the summary is blank.
            saveClip(article.summary.ifBlank { article.title })
        }
        // Opening the screen counts as reading it, so a read mark is recorded right away.
        lifecycleScope.launch { recordRead() }
    }

    /** 写入已读记录并刷新已读状态 */
    suspend fun recordRead() {
        val dao = journalRepository().readProgressDao()
        dao.mark(ReadProgressEntity(articleId))
        // Scans all progress rows for this article's readAt. If none matches, the current time is
        // shown instead of failing.
        val row = dao.getAll().firstOrNull { it.articleId == articleId }
        updateReadUi(row?.readAt ?: System.currentTimeMillis())
    }

    /**
     * The dialog previews the first 120 characters. Save stores up to 200 characters under a fresh
     * uuid, so saving twice adds two clips.
     */
    private fun saveClip(excerpt: String) {
        val note = TextInputEditText(this).apply {
            hint = getString(R.string.mikan_clip_note_hint)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.mikan_save_clip)
            .setMessage(excerpt.take(120))
            .setView(note)
            .setPositiveButton(R.string.mikan_save) { _, _ ->
                ClipStore.upsert(
                    ClipRow(
                        id = uuid(),
                        articleId = articleId,
                        excerpt = excerpt.take(200),
                        sideNote = note.text.toString().trim(),
                        createdAt = System.currentTimeMillis()
                    )
                )
                // The toast is shown only after the upsert call returns.
                Toast.makeText(this, R.string.mikan_clip_saved, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun updateReadUi(readAtMillis: Long) {
        tvReadStatus.visibility = View.VISIBLE
        tvReadStatus.text = getString(
            R.string.article_read_status,
            ReadTimeFormat.formatReadAt(readAtMillis)
        )
        btnRead.setText(R.string.article_marked_read)
        // The button is dimmed slightly but stays clickable.
        btnRead.alpha = 0.85f
    }

    companion object {
        /**
         * The same key is used by intent() and onCreate, so callers should build the Intent
         * through intent().
         */
        private const val EXTRA_ID = "id"

        fun intent(context: Context, articleId: String) =
            Intent(context, ArticleDetailActivity::class.java).putExtra(EXTRA_ID, articleId)
    }
}
