/*
 * Shows a three-page swipeable intro and returns RESULT_OK to the caller once the user leaves it.
 * The pages list feeds PageAdapter, which binds each Page's image and strings into the pager. The
 * page-change callback keeps the dot indicator and the Next button label in step with the visible
 * page. Skip, Next on the last page and Back all go through finishOk, so completion is recorded
 * before the activity closes. Callers build the launch Intent with the companion intent().
 */
package com.example.androidemptyproject.ui.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.OnboardingPrefs
import com.example.androidemptyproject.util.SystemBars

class OnboardingActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager2
    private lateinit var dots: LinearLayout
    private lateinit var btnNext: TextView

    private val pages = listOf(
        Page(R.drawable.img_onboard_log, R.string.onboard_title_1, R.string.onboard_desc_1),
        Page(R.drawable.img_onboard_wiki, R.string.onboard_title_2, R.string.onboard_desc_2),
        Page(R.drawable.img_onboard_spot, R.string.onboard_title_3, R.string.onboard_desc_3),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_onboarding)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.btn_skip), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.btn_next), bottom = true, horizontal = true)

        pager = findViewById(R.id.pager)
        dots = findViewById(R.id.dots)
        btnNext = findViewById(R.id.btn_next)

        pager.adapter = PageAdapter(pages)
        // Draws the indicator for page 0 right away, so dots exist before any page-change callback
        // runs.
        setupDots(0)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                setupDots(position)
                // With three pages lastIndex is 2, so only page 2 shows the start label and pages
                // 0 and 1 show the next label.
                btnNext.text = getString(
                    if (position == pages.lastIndex) R.string.onboard_start else R.string.onboard_next
                )
            }
        })

        findViewById<TextView>(R.id.btn_skip).setOnClickListener { finishOk() }
        btnNext.setOnClickListener {
            // Next moves forward one page at a time, for example from 1 to 2; pressing it on page
            // 2 finishes instead.
            if (pager.currentItem < pages.lastIndex) {
                pager.currentItem = pager.currentItem + 1
            } else {
                finishOk()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // 不拦截返回，仍视为完成（已看过本地引导）。
        finishOk()
    }

    /**
     * Marks completion before setting the result and finishing, so the flag is written even if the
     * caller ignores the result.
     */
    private fun finishOk() {
        OnboardingPrefs.markCompleted()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Rebuilds every dot on each call: old views are removed, then one oval is added per page, and
     * only the selected index gets the brand color. Dot size is half of tab_icon_size and the
     * margin is a third, using integer division, so 25px gives 12px dots with 8px gaps.
     */
    private fun setupDots(selected: Int) {
        dots.removeAllViews()
        val size = resources.getDimensionPixelSize(R.dimen.tab_icon_size) / 2
        val margin = resources.getDimensionPixelSize(R.dimen.tab_icon_size) / 3
        for (i in pages.indices) {
            val dot = View(this)
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(getColor(if (i == selected) R.color.brand_primary else R.color.hairline_divider))
            }
            dot.background = bg
            val lp = LinearLayout.LayoutParams(size, size).apply { marginEnd = margin }
            dot.layoutParams = lp
            dots.addView(dot)
        }
    }

    /**
     * Holds resource IDs rather than resolved text or images, which the adapter resolves when it
     * binds a page.
     */
    private data class Page(val image: Int, val title: Int, val desc: Int)

    private class PageAdapter(private val pages: List<Page>) :
        RecyclerView.Adapter<PageAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // attachToRoot is false because RecyclerView attaches the holder's view itself.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_page, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val page = pages[position]
            holder.image.setImageResource(page.image)
            holder.title.setText(page.title)
            holder.desc.setText(page.desc)
        }

        override fun getItemCount(): Int = pages.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val image: ImageView = v.findViewById(R.id.illustration)
            val title: TextView = v.findViewById(R.id.title)
            val desc: TextView = v.findViewById(R.id.desc)
        }
    }

    companion object {
        fun intent(context: Context) = Intent(context, OnboardingActivity::class.java)
    }
}
