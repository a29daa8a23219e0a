package com.example.androidemptyproject.ui.journal

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.main.HomeFragment
import com.example.androidemptyproject.ui.main.LogFragment
import com.example.androidemptyproject.ui.main.SpotFragment
import com.example.androidemptyproject.ui.main.WikiFragment

/**
 * 钓鱼日志：首页、出钓记录、钓点、百科，每屏一页，左右滑动切换。
 * The pager is built in code; it has no layout of its own.
 */
class DemoJournalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pager = ViewPager2(this)
        // A fixed view id lets the pager and its pages keep their state when the activity is
        // recreated; a generated id differs each time and leaves the old pages orphaned.
        pager.id = R.id.pager
        pager.adapter = PagesAdapter(this)
        setContentView(pager)
    }

    /** Turns the journal to [page], such as [PAGE_WIKI]. */
    fun showPage(page: Int) {
        findViewById<ViewPager2>(R.id.pager).currentItem = page
    }

    private class PagesAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {

        override fun getItemCount(): Int = PAGES.size

        override fun createFragment(position: Int): Fragment = PAGES[position]()
    }

    companion object {
        const val PAGE_SPOT = 2
        const val PAGE_WIKI = 3

        /** One factory per page, in page order. */
        private val PAGES: List<() -> Fragment> = listOf(
            { HomeFragment() },
            { LogFragment() },
            { SpotFragment() },
            { WikiFragment() },
        )
    }
}
