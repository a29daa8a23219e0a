/*
 * Builds the home screen: it inflates the layout, then fills in a dated greeting, today's article
 * card, a quiz preview, a memo tip picker and shortcut buttons. It reloads the journal statistics
 * each time the fragment resumes. The three content repositories are loaded with the context
 * before any of their today, seasons or categories lookups are read. The statistics are fetched in
 * a `lifecycleScope` coroutine and written into the root view captured before launch. The memo
 * section saves its three dropdown choices in `JournalPrefs` and remembers the category id of the
 * last resolved tip, so the wiki button opens that category.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.BadgeCalculator
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.encyclopedia.MemoTipRepository
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.ui.journal.DemoJournalActivity
import com.example.androidemptyproject.ui.journal.QuizActivity
import com.example.androidemptyproject.ui.journal.StatsActivity
import com.example.androidemptyproject.ui.journal.TripEditorActivity
import com.example.androidemptyproject.ui.widget.TabVisuals
import com.example.androidemptyproject.ui.wiki.ArticleDetailActivity
import com.example.androidemptyproject.ui.wiki.WikiArticlesActivity
import com.example.androidemptyproject.util.JournalPrefs
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/** 首页：今日文章 / 答题入口 / 状态概览 */
class HomeFragment : Fragment() {

    /**
     * The layout is inflated with attachToRoot false, because the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabVisuals.bindBackground(view, R.drawable.bg_tab_home)
        TabVisuals.bindBanner(
            view.findViewById(R.id.tab_banner),
            R.drawable.img_tab_promo_home,
            R.string.banner_home_title,
            R.string.banner_home_sub
        )

        val context = requireContext()
        // These loads run before every lookup below that reads from the same repositories,
        // including those inside setupMemo.
        EncyclopediaRepository.load(context)
        QuizRepository.load(context)
        MemoTipRepository.load(context)

        // 问候
        val sdf = SimpleDateFormat("M月d日 EEEE", Locale.CHINA)
        // The hour picks the greeting: 5–11 is morning and 12–17 is afternoon. Everything else,
        // including 0–4, gets the evening text, so at 3 o'clock it reads 晚上好.
        val greeting = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
            in 5..11 -> "上午好"
            in 12..17 -> "下午好"
            else -> "晚上好"
        }
        // Locale.CHINA makes EEEE a Chinese weekday, giving text like "3月8日 星期五 · 上午好，" followed
        // by the saved nickname.
        view.findViewById<TextView>(R.id.greeting).text =
            "${sdf.format(Date())} · $greeting，${JournalPrefs.nickname}"

        // 今日文章
        val today = EncyclopediaRepository.articleForToday()
        val todayTitle = view.findViewById<TextView>(R.id.today_title)
        val todaySummary = view.findViewById<TextView>(R.id.today_summary)
        val todayCover = view.findViewById<ImageView>(R.id.today_cover)
        todayTitle.text = today.title
        todaySummary.text = today.summary
        // The cover is set only when a bitmap comes back; on null the image view keeps whatever
        // the layout gave it.
        EncyclopediaRepository.coverBitmap(context, today.cover)?.let { todayCover.setImageBitmap(it) }
        view.findViewById<TextView>(R.id.btn_read).setOnClickListener {
            // The listener captures this call's article, so the opened id stays fixed until the
            // view is created again.
            startActivity(ArticleDetailActivity.intent(context, today.id))
        }

        // 答题入口预览
        val quiz = QuizRepository.questionForToday()
        view.findViewById<TextView>(R.id.quiz_preview).text = quiz.prompt
        view.findViewById<TextView>(R.id.btn_quiz).setOnClickListener {
            startActivity(Intent(context, QuizActivity::class.java))
        }

        // 今日备忘
        setupMemo(view)

        // 快捷入口
        view.findViewById<TextView>(R.id.shortcut_log).setOnClickListener {
            startActivity(TripEditorActivity.intent(context))
        }
        // The wiki and spot shortcuts switch pages only when the host activity is
        // DemoJournalActivity; under any other host the click does nothing.
        view.findViewById<TextView>(R.id.shortcut_wiki).setOnClickListener {
            (activity as? DemoJournalActivity)?.showPage(DemoJournalActivity.PAGE_WIKI)
        }
        view.findViewById<TextView>(R.id.shortcut_spot).setOnClickListener {
            (activity as? DemoJournalActivity)?.showPage(DemoJournalActivity.PAGE_SPOT)
        }
        view.findViewById<TextView>(R.id.shortcut_stats).setOnClickListener {
            startActivity(Intent(context, StatsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Statistics are reloaded on every resume, so changes made in screens launched from here
        // show up on return.
        refreshStats()
    }

    private fun refreshStats() {
        // Without a view there are no text fields to fill, so nothing is launched.
        val root = view ?: return
        lifecycleScope.launch {
            val context = requireContext()
            val repo = context.journalRepository()
            val summary = repo.summary()
            root.findViewById<TextView>(R.id.stat_trips).text = summary.tripCount.toString()
            root.findViewById<TextView>(R.id.stat_fish).text = summary.totalFish.toString()
            // One decimal place in the default locale, so 12.345 kg shows as "12.3".
            root.findViewById<TextView>(R.id.stat_weight).text =
                String.format("%.1f", summary.totalWeightKg)
            val readProgress = repo.readProgressDao().getAll()
            // Badges are computed from all four inputs, but only the "reader" badge is read below.
            val badges = BadgeCalculator.compute(
                repo.getTrips(true),
                repo.allCatches(),
                repo.spotCount(),
                readProgress
            )
            // This is null when no "reader" badge exists; only an explicit true adds the suffix.
            val readerUnlocked = badges.find { it.id == "reader" }?.unlocked
            val streakText =
                "阅读记录 ${readProgress.size} 篇${if (readerUnlocked == true) " · 已连续阅读" else ""}"
            root.findViewById<TextView>(R.id.streak).text = streakText
        }
    }

    /**
     * Lists the season, time and water names in dropdowns, restores the saved ids and shows the
     * matching tip.
     */
    private fun setupMemo(root: View) {
        val context = requireContext()
        val seasonView = root.findViewById<MaterialAutoCompleteTextView>(R.id.memo_season)
        val timeView = root.findViewById<MaterialAutoCompleteTextView>(R.id.memo_time)
        val waterView = root.findViewById<MaterialAutoCompleteTextView>(R.id.memo_water)
        val tipView = root.findViewById<TextView>(R.id.memo_tip)

        val seasons = MemoTipRepository.seasons
        val times = MemoTipRepository.times
        val waters = MemoTipRepository.waters

        val seasonNames = seasons.map { it.name }
        val timeNames = times.map { it.name }
        val waterNames = waters.map { it.name }

        seasonView.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, seasonNames))
        timeView.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, timeNames))
        waterView.setAdapter(ArrayAdapter(context, android.R.layout.simple_list_item_1, waterNames))

        // 恢复上次选择，找不到则用第一项
        val savedSeason = seasons.indexOfFirst { it.id == JournalPrefs.memoSeason }.coerceAtLeast(0)
        val savedTime = times.indexOfFirst { it.id == JournalPrefs.memoTime }.coerceAtLeast(0)
        val savedWater = waters.indexOfFirst { it.id == JournalPrefs.memoWater }.coerceAtLeast(0)

        // Passing false sets the text without triggering the dropdown's filtering.
        seasonView.setText(seasonNames[savedSeason], false)
        timeView.setText(timeNames[savedTime], false)
        waterView.setText(waterNames[savedWater], false)

        val btnWiki = root.findViewById<MaterialButton>(R.id.btn_memo_wiki)
        // This placeholder is replaced by the first refreshMemo call before the button can be
        // tapped.
        var currentCategoryId = "rumen"

        // This maps the shown text back to an index by name. Unknown text falls back to 0, and
        // duplicate names resolve to the first match.
        fun currentIndex(view: MaterialAutoCompleteTextView, names: List<String>): Int =
            names.indexOf(view.text?.toString().orEmpty()).coerceAtLeast(0)

        // Each call reads all three dropdowns, stores their ids in prefs, shows the tip message
        // and returns the tip's category id.
        fun refreshMemo(): String {
            val season = seasons[currentIndex(seasonView, seasonNames)].id
            val tod = times[currentIndex(timeView, timeNames)].id
            val water = waters[currentIndex(waterView, waterNames)].id
            JournalPrefs.memoSeason = season
            JournalPrefs.memoTime = tod
            JournalPrefs.memoWater = water
            val tip = MemoTipRepository.resolve(season, tod, water)
            tipView.text = tip.message
            return tip.categoryId
        }

        // One shared listener handles all three dropdowns, so any pick re-resolves using all three
        // current texts, not only the one just clicked.
        val onChange = AdapterView.OnItemClickListener { _, _, _, _ ->
            currentCategoryId = refreshMemo()
        }
        seasonView.setOnItemClickListener(onChange)
        timeView.setOnItemClickListener(onChange)
        waterView.setOnItemClickListener(onChange)

        // The first call shows the initial tip and also writes the restored or defaulted choices
        // back to prefs.
        currentCategoryId = refreshMemo()

        btnWiki.setOnClickListener {
            // If no category has the tip's id, the click opens nothing.
            val cat = EncyclopediaRepository.categories.find { it.id == currentCategoryId }
            if (cat != null) {
                startActivity(
                    WikiArticlesActivity.intent(
                        requireContext(),
                        cat.id,
                        cat.name,
                        false
                    )
                )
            }
        }
    }
}
