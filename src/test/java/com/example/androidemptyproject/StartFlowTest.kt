/*
 * Walks the start-up path under Robolectric: SplashActivity shows the privacy guide until it is
 * agreed to, then opens OnboardingActivity for a result, then counts down to MainActivity. The
 * `nextStarted` helper pops one intent from the application's queue of started activities, and
 * `idle` advances the main looper's clock so countdown posts fire without real waiting. Later
 * tests cover the three ways out of onboarding, a later launch that counts down or is skipped,
 * WebViewActivity's extras and MainActivity's back handling. Onboarding flags are set or cleared
 * by the tests themselves.
 */
package com.example.androidemptyproject

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.onboarding.OnboardingActivity
import com.example.androidemptyproject.ui.splash.SplashActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.util.OnboardingPrefs
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 1: splash, privacy guide, onboarding, countdown, main tabs and their back flow. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    /**
     * `setup()` runs create, start and resume, so the guide dialog or the countdown is already
     * live when this returns.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Each call removes the intent it returns, so a null means nothing more was started since the
     * last call.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    /**
     * Runs every main-looper post that falls due within the given seconds of simulated time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun firstRunAsksPrivacyThenOnboarding() {
        val first = splash()
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.isShowing)
        val box = guide.findViewById<CheckBox>(R.id.cb_agree)
        val agree = guide.findViewById<View>(R.id.btn_agree)
        // The agree button follows the checkbox both ways: disabled, enabled on tick, disabled
        // again on untick.
        assertFalse(agree.isEnabled)
        box.isChecked = true
        assertTrue(agree.isEnabled)
        box.isChecked = false
        assertFalse(agree.isEnabled)

        // The agreement link opens WebViewActivity with its title passed under `extra_title`.
        guide.findViewById<View>(R.id.tv_user_agreement).performClick()
        val link = nextStarted()
        assertEquals(WebViewActivity::class.java.name, link.component!!.className)
        assertEquals(app.getString(R.string.user_agreement_title), link.getStringExtra("extra_title"))

        // Disagreeing closes the guide and the splash, starts nothing and stores no agreement.
        guide.findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(first.isFinishing)
        assertFalse(guide.isShowing)
        assertNull(nextStarted())
        assertFalse(OnboardingPrefs.privacyAgreed)

        // A second launch shows the guide again because no agreement was stored.
        val second = splash()
        val again = ShadowDialog.getLatestDialog()
        again.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        again.findViewById<View>(R.id.btn_agree).performClick()
        assertFalse(again.isShowing)
        assertTrue(OnboardingPrefs.privacyAgreed)
        val onboarding = nextStarted()
        assertEquals(OnboardingActivity::class.java.name, onboarding.component!!.className)
        // Five seconds, more than the 3 the skip label shows in the later-run test, pass with
        // nothing started: the countdown waits for onboarding to return.
        idle(5)
        assertNull(nextStarted())
        // Only once onboarding reports OK does the countdown run and then open MainActivity.
        shadowOf(second).receiveResult(onboarding, Activity.RESULT_OK, null)
        idle(AppConfig.SPLASH_COUNTDOWN_SECONDS + 1L)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun onboardingNextSkipAndBackEachComplete() {
        // Three exits: three taps on next, one on skip, and system back; each must finish with OK
        // and mark onboarding completed.
        val exits = listOf<(OnboardingActivity) -> Unit>(
            { a -> repeat(3) { a.findViewById<View>(R.id.btn_next).performClick() } },
            { a -> a.findViewById<View>(R.id.btn_skip).performClick() },
            { a -> @Suppress("DEPRECATION") a.onBackPressed() },
        )
        for (exit in exits) {
            // Clears the `prefs_onboarding` SharedPreferences, the same id OnboardingPrefs opens,
            // so one pass's completed flag can't hide a failure in the next; `commit` writes at
            // once.
            app.getSharedPreferences("prefs_onboarding", 0).edit().clear().commit()
            val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
            exit(onboarding)
            assertTrue(onboarding.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(onboarding).resultCode)
            assertTrue(OnboardingPrefs.isCompleted())
        }
    }

    @Test
    fun laterRunCountsDownToMainOnceAndSkipCutsItShort() {
        // With both flags already set, the splash skips the guide and onboarding and goes straight
        // to the countdown.
        OnboardingPrefs.privacyAgreed = true
        OnboardingPrefs.markCompleted()
        val counting = splash()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(nextStarted())
        assertEquals("跳过 3", counting.findViewById<TextView>(R.id.tv_skip).text.toString())
        // The boundary case: one second short of the countdown nothing starts; the last second
        // starts MainActivity and finishes the splash.
        idle(AppConfig.SPLASH_COUNTDOWN_SECONDS - 1L)
        assertNull(nextStarted())
        idle(1)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(counting.isFinishing)

        val skipped = splash()
        // Tapping the skip area opens MainActivity at once.
        skipped.findViewById<View>(R.id.skip_container).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(skipped.isFinishing)
        // Once skipped, letting the countdown time pass starts no second MainActivity.
        idle(AppConfig.SPLASH_COUNTDOWN_SECONDS + 1L)
        assertNull(nextStarted())
    }

    @Test
    fun webViewShowsTitleAndLoadsUrl() {
        // Any activity can host the call; the started intent is then fed to the builder so the
        // title and URL extras arrive.
        WebViewActivity.start(Robolectric.buildActivity(Activity::class.java).setup().get(), "https://example.org/terms", "服务条款")
        val web = Robolectric.buildActivity(WebViewActivity::class.java, nextStarted()).setup().get()
        assertEquals("服务条款", web.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())
        // The shadow WebView records the last URL passed to it for loading.
        assertEquals("https://example.org/terms", shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun mainBackGoesHomeThenAsksThenExits() {
        freshDatabase()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Main doesn't open on the Home tab, so the first back switches to Home and its `tag_clue`
        // fragment without asking.
        assertFalse(main.findViewById<View>(R.id.tab_home).isSelected)
        main.onBackPressedDispatcher.onBackPressed()
        idle(0)
        assertTrue(main.findViewById<View>(R.id.tab_home).isSelected)
        assertTrue(main.supportFragmentManager.findFragmentByTag("tag_clue")!!.isVisible)
        assertNull(ShadowDialog.getLatestDialog())

        // Back on Home asks through a dialog and doesn't finish yet.
        main.onBackPressedDispatcher.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(main.isFinishing)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
        // Confirming only shows the press-again toast; the activity finishes on the next back.
        assertEquals(app.getString(R.string.exit_app_press_again), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
