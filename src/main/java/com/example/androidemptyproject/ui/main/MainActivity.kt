/*
 * Hosts a set of bottom-navigation tabs, each backed by a fragment that stays in the fragment
 * manager and is swapped by hiding every other tab fragment and then showing or adding the target.
 * The TABS table links each bar view id to a fragment tag, icon, label and factory. Clicks, intent
 * extras, fragments calling switchToTab and back presses all go through switchTab, which alone
 * updates currentTabId and the bar's selected state. On the home tab, back asks for confirmation
 * first, and only the next back after confirming closes the app.
 */
package com.example.androidemptyproject.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.mikan.ClipBrowseFragment
import com.example.androidemptyproject.ui.mikan.ClueFragment
import com.example.androidemptyproject.ui.mikan.NoteFragment
import com.example.androidemptyproject.ui.mikan.PocketFragment
import com.example.androidemptyproject.ui.widget.BottomNavTabView
import com.example.androidemptyproject.util.SystemBars

class MainActivity : AppCompatActivity() {

    /**
     * One bottom-bar entry; id is both the bar view's id and the key used by switchTab, and tag is
     * how an existing fragment is found again.
     */
    private data class Tab(
        @IdRes val id: Int,
        val tag: String,
        @DrawableRes val iconRes: Int,
        @StringRes val labelRes: Int,
        val factory: () -> Fragment,
    )

    /**
     * Set only by the dialog's confirm button; cleared whenever the user leaves the home tab, so a
     * later back on home asks again.
     */
    private var exitArmed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)

        // 内容区处理顶部 inset，底栏处理底部 inset。
        with(SystemBars) {
            findViewById<View>(R.id.fragment_container).applySystemBarInsets(top = true, consume = true)
            findViewById<View>(R.id.bottom_nav_bar).applySystemBarInsets(bottom = true, consume = true)
        }

        TABS.forEach { tab ->
            val tabView = findViewById<BottomNavTabView>(tab.id)
            tabView.bind(
                iconRes = tab.iconRes,
                label = getString(tab.labelRes),
            )
            tabView.setOnClickListener {
                switchTab(tab.id)
            }
        }

        if (savedInstanceState == null) {
            // A missing extra or an id not in TABS falls back to the center tab, e.g. no extra
            // gives tab_center.
            val initial = intent.getIntExtra(EXTRA_TAB, R.id.tab_center)
            val initialId = if (TABS.any { it.id == initial }) initial else R.id.tab_center
            switchTab(initialId)
        } else {
            // After recreation the fragment manager brings back the added fragments and their
            // hidden state, so only the id and the bar highlight are restored; a missing key gives
            // home.
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_home)
            updateNavSelection(currentTabId)
        }

        // Runs on recreation too, so an extra still present in the launch intent moves away from
        // the saved tab.
        handleTabIntent(intent)
        setupBackExitFlow()
    }

    private fun setupBackExitFlow() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleMainBack()
                }
            },
        )
    }

    private fun handleMainBack() {
        // 非首页 tab 按返回先回到首页；首页先弹确认框，确认后再次按返回直接退出。
        if (currentTabId != R.id.tab_home) {
            exitArmed = false
            switchTab(R.id.tab_home)
            return
        }

        if (exitArmed) {
            finishAffinity()
            return
        }

        showExitConfirmDialog()
    }

    private fun showExitConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.exit_app_title)
            .setMessage(R.string.exit_app_message)
            .setPositiveButton(R.string.exit_app_confirm) { _, _ ->
                exitArmed = true
                Toast.makeText(this, R.string.exit_app_press_again, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent reads see the new extras.
        setIntent(intent)
        handleTabIntent(intent)
    }

    private fun handleTabIntent(intent: Intent?) {
        // Zero stands for no request, and a null intent is treated the same way.
        val requestedTab = intent?.getIntExtra(EXTRA_TAB, 0) ?: 0
        if (requestedTab != 0 && TABS.any { it.id == requestedTab }) {
            switchTab(requestedTab)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    // 供 Fragment 通过父 Activity 切换底部 tab。
    fun switchToTab(tabId: Int) {
        switchTab(tabId)
    }

    private fun switchTab(tabId: Int) {
        // Ids not present in TABS are ignored without any change.
        val targetTag = tagFor(tabId) ?: return
        val currentFragment = supportFragmentManager.findFragmentByTag(targetTag)
        // Re-selecting the tab already on screen, e.g. tapping the highlighted tab, does nothing.
        if (currentFragment != null && currentFragment.isVisible && currentTabId == tabId) {
            return
        }

        val tx = supportFragmentManager.beginTransaction()
        ALL_TAGS.forEach { tag ->
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            // Fragments are only hidden, never removed, so every visited tab keeps its fragment
            // and state; the identity check keeps the target out of the hide list.
            if (fragment != null && fragment !== currentFragment) tx.hide(fragment)
        }

        if (currentFragment == null) {
            // The first visit to a tab builds its fragment through the factory, and later visits
            // find it by tag.
            tx.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            tx.show(currentFragment)
        }
        // Committed at once, so a switch right after this one (onCreate's tab extra) finds the
        // fragment added here.
        tx.commitNow()

        // Moving to home keeps the flag as it is; any other tab disarms it.
        if (tabId != R.id.tab_home) {
            exitArmed = false
        }

        currentTabId = tabId
        updateNavSelection(currentTabId)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = tab.id == selectedTabId
        }
    }

    /**
     * The error is reached only for ids missing from TABS, and switchTab filters those out first
     * through tagFor.
     */
    private fun createFragment(tabId: Int) = TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
        ?: error("Unknown tab id: $tabId")

    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag

    /**
     * Holds the center tab until the first switch or restore sets it.
     */
    private var currentTabId: Int = R.id.tab_center

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"
        const val EXTRA_TAB = "extra_tab"

        private val TABS: List<Tab> = listOf(
            Tab(R.id.tab_home, "tag_clue", R.drawable.ic_tab_home, R.string.tab_clue) { ClueFragment() },
            Tab(R.id.tab_category, "tag_clip", R.drawable.ic_tab_category, R.string.tab_clip) { ClipBrowseFragment() },
            Tab(R.id.tab_center, "tag_note", R.drawable.ic_tab_center, R.string.tab_note) { NoteFragment() },
            Tab(R.id.tab_discover, "tag_pocket", R.drawable.ic_tab_discover, R.string.tab_pocket) { PocketFragment() },
            Tab(R.id.tab_mine, "tag_mine", R.drawable.ic_tab_mine, R.string.tab_mine) { MineFragment() },
        )

        /**
         * Built once from TABS; tags must be unique, because lookup by tag decides whether a tab
         * is added or shown.
         */
        private val ALL_TAGS: List<String> = TABS.map { it.tag }
    }
}
