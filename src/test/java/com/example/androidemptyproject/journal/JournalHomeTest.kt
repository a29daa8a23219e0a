/*
 * Checks, under Robolectric, the journal's launcher entry, its home page (stats, reading streak,
 * today's article and quiz, the memo tip) and how the pager keeps its page across recreation. It
 * also checks that the home shortcuts turn pages and that the daily quiz keeps one answer per day.
 * Each test seeds a fresh database through the repository and opens the journal with `journal`. It
 * then waits with `idleUntil` for asynchronous loads before reading views. Launched screens are
 * checked through the intents queued on the shadow activity.
 */
package com.example.androidemptyproject.journal

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.R
import com.example.androidemptyproject.app
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.data.local.DailyQuizEntity
import com.example.androidemptyproject.data.local.ReadProgressEntity
import com.example.androidemptyproject.data.local.TripEntity
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.freshDatabase
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.io
import com.example.androidemptyproject.pick
import com.example.androidemptyproject.ui.journal.DemoJournalActivity
import com.example.androidemptyproject.ui.journal.QuizActivity
import com.example.androidemptyproject.ui.main.HomeFragment
import com.example.androidemptyproject.ui.main.SpotFragment
import com.example.androidemptyproject.ui.main.WikiFragment
import com.example.androidemptyproject.util.JournalPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Milliseconds in a day. It backdates read records by whole days and turns `currentTimeMillis`
 * into the day number the quiz table is keyed by.
 */
private const val DAY = 86_400_000L

/** Opens the journal, as its launcher entry does, on page [page]; returns the activity and that page's view. */
internal fun journal(page: Int): Pair<DemoJournalActivity, View> {
    // `setup()` drives the activity through create, start and resume, so the pager and its adapter
    // exist when the next line runs.
    val a = Robolectric.buildActivity(DemoJournalActivity::class.java).setup().get()
    // The pager must be the first child of the content root; any wrapper layout around it would
    // make this cast fail.
    val pager = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager2
    // The other tests rely on these four page indexes: 0 is the home page, 1 the trip log, 2 the
    // spots and 3 the wiki.
    assertEquals(4, pager.adapter!!.itemCount)
    // `false` turns off smooth scrolling, so the page changes at once instead of through an
    // animation.
    pager.setCurrentItem(page, false)
    // FragmentStateAdapter tags each page fragment "f" plus its item id. Waiting for the resumed
    // state makes sure `requireView()` below has a view to return.
    idleUntil { a.supportFragmentManager.findFragmentByTag("f$page")?.isResumed == true }
    return a to a.supportFragmentManager.findFragmentByTag("f$page")!!.requireView()
}

/**
 * This fails with a null pointer if the view has no TextView with that id, so a missing view fails
 * the test rather than reading as empty text.
 */
internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class JournalHomeTest {

    @Test
    fun journalLauncherHomeShowsTodayQuizMemoAndStats() {
        // Asks the package manager which activities of this app answer a MAIN/LAUNCHER intent; the
        // journal must be one of them.
        val launchers = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).map { it.activityInfo.name }
        assertTrue(DemoJournalActivity::class.java.name in launchers)

        val repo = freshDatabase()
        // The nickname is set before the page opens, so the greeting can be checked against it.
        JournalPrefs.nickname = "老周"
        val now = System.currentTimeMillis()
        io {
            // An ended trip with two fish weighing 1.5 kg in total; this is the only trip the
            // stats below may count.
            repo.saveTrip(TripEntity(dateMillis = now), listOf(CatchEntity(tripId = 0, species = "鲫鱼", count = 2, totalWeightKg = 1.5)))
            // This draft's 9.0 kg carp must not appear in the stats, since only ended trips count.
            repo.saveTrip(TripEntity(dateMillis = now, status = "draft"), listOf(CatchEntity(tripId = 0, species = "鲤鱼", totalWeightKg = 9.0)))
            (0..2).forEach { repo.readProgressDao().mark(ReadProgressEntity("a$it", now - it * DAY)) }
        }
        // `var` lets `v` be replaced by the view of a second journal activity at the end of the
        // test.
        var (a, v) = journal(0)
        assertTrue(a.supportFragmentManager.findFragmentByTag("f0") is HomeFragment)
        // The stats and streak load asynchronously, so the test waits until the streak text is
        // filled before it reads any figure.
        idleUntil { v.text(R.id.streak).isNotEmpty() }
        assertTrue(v.text(R.id.greeting).endsWith("老周"))
        // Stats count ended trips only.
        assertEquals(listOf("1", "2", "1.5"), listOf(R.id.stat_trips, R.id.stat_fish, R.id.stat_weight).map { v.text(it) })
        assertEquals("阅读记录 3 篇 · 已连续阅读", v.text(R.id.streak))

        val today = EncyclopediaRepository.articleForToday()
        assertEquals(today.title, v.text(R.id.today_title))
        v.findViewById<View>(R.id.btn_read).performClick()
        // `nextStartedActivity` removes the intent it returns from the queue, so each click is
        // checked against the one intent it started.
        assertEquals(today.id, shadowOf(a).nextStartedActivity.getStringExtra("id"))
        assertEquals(QuizRepository.questionForToday().prompt, v.text(R.id.quiz_preview))
        v.findViewById<View>(R.id.btn_quiz).performClick()
        assertEquals(QuizActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // The saved defaults (spring, dawn, reservoir) give their most specific tip.
        assertTrue(v.text(R.id.memo_tip).startsWith("春天清晨的水库"))
        // Choosing a new season and time of day replaces the tip with the one for that pair; the
        // water type keeps its default.
        for ((id, name) in listOf(R.id.memo_season to "夏季", R.id.memo_time to "傍晚")) pick(v.findViewById(id), name)
        assertTrue(v.text(R.id.memo_tip).startsWith("夏日傍晚"))
        v.findViewById<View>(R.id.btn_memo_wiki).performClick()
        // The memo's wiki button opens the article list filtered to category "yulei".
        assertEquals("yulei", shadowOf(a).nextStartedActivity.getStringExtra("category"))

        // The choice is kept for the next visit.
        v = journal(0).second
        // All three choices are read back from a new activity, so they must have been stored and
        // not only held in the old view.
        assertEquals(listOf("夏季", "傍晚", "水库"), listOf(R.id.memo_season, R.id.memo_time, R.id.memo_water).map { v.text(it) })
        assertTrue(v.text(R.id.memo_tip).startsWith("夏日傍晚"))
    }

    @Test
    fun journalKeepsItsPageWhenRecreated() {
        freshDatabase()
        // The controller is kept so the same activity can be recreated, as on a configuration
        // change.
        val c = Robolectric.buildActivity(DemoJournalActivity::class.java).setup()
        fun pager() = c.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager2
        pager().setCurrentItem(2, false)
        // The condition is already true, so the call serves only to let pending work run before
        // recreating.
        idleUntil { true }
        c.recreate()
        idleUntil { true }
        assertEquals(2, pager().currentItem)
        // Exactly one HomeFragment after recreation shows the restored fragments are reused
        // instead of being added a second time.
        assertEquals(1, c.get().supportFragmentManager.fragments.count { it is HomeFragment })
    }

    @Test
    fun homeShortcutsTurnToTheWikiAndSpotPages() {
        freshDatabase()
        // Each shortcut is tried on a new journal activity, so the first click's page change
        // cannot hide the second's.
        for ((shortcut, page) in listOf(R.id.shortcut_wiki to WikiFragment::class.java, R.id.shortcut_spot to SpotFragment::class.java)) {
            val (a, v) = journal(0)
            val pager = a.findViewById<ViewPager2>(R.id.pager)
            v.findViewById<View>(shortcut).performClick()
            // The shortcut changes `currentItem`; the test waits for the fragment at the new
            // position to resume before checking its class.
            idleUntil { a.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")?.isResumed == true }
            assertEquals(page, a.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")!!.javaClass)
        }
    }

    @Test
    fun quizShowsResultAndKeepsOneAnswerADay() {
        val dao = freshDatabase().dailyQuizDao()
        val q = QuizRepository.questionForToday()
        // Picks the option after the correct one, wrapping to the start. For example, with 4
        // options and answer 3 it picks (3 + 1) % 4 = 0. This needs at least two options.
        val wrong = (q.answerIndex + 1) % q.options.size
        var a = Robolectric.buildActivity(QuizActivity::class.java).setup().get()
        assertEquals(q.prompt, a.window.decorView.text(R.id.prompt))
        a.findViewById<LinearLayout>(R.id.options).getChildAt(wrong).performClick()
        idleUntil { a.findViewById<View>(R.id.result).isShown }
        // Only the first line of the result is compared, so anything shown below that line is not
        // checked.
        assertEquals("回答错误，正确答案是：${q.options[q.answerIndex]}", a.window.decorView.text(R.id.result).lines()[0])

        // Reopened the same day: the stored answer shows and the options are locked.
        a = Robolectric.buildActivity(QuizActivity::class.java).setup().get()
        // A new activity on the same day must show the stored result without any click.
        idleUntil { a.findViewById<View>(R.id.result).isShown }
        val options = a.findViewById<LinearLayout>(R.id.options)
        assertFalse(options.getChildAt(q.answerIndex).isEnabled)
        assertTrue((options.getChildAt(wrong) as TextView).text.endsWith("✗"))
        // Whole days since the epoch in UTC, the key the daily answer is stored under.
        val day = System.currentTimeMillis() / DAY
        // A second, correct answer is inserted for the same day. The read-back still holds the
        // wrong index, so an existing day's answer is not replaced.
        io { dao.insert(DailyQuizEntity(day, q.id, q.answerIndex, true)) }
        assertEquals(wrong, io { dao.byDay(day) }!!.chosenIndex)
    }
}
