package com.example.androidemptyproject.ui.splash

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.config.AppConfig
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.onboarding.OnboardingActivity
import com.example.androidemptyproject.ui.privacy.PrivacyGuideDialog
import com.example.androidemptyproject.util.OnboardingPrefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 启动页：首启先过隐私指引（不同意即退出），未看过引导则先进引导页，之后倒计时进入首页，可跳过。
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var skipContainer: View
    private lateinit var tvSkip: TextView

    private var countdownJob: Job? = null

    /**
     * Set by the first goMain call, so the countdown end and a skip tap together still start
     * MainActivity once.
     */
    private var mainStarted = false

    /**
     * Registered as a property initializer, before the activity is started, as the result API
     * requires. Every way out of onboarding marks it completed, so the result code is not checked.
     */
    private val onboardingLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { startCountdown() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        skipContainer = findViewById(R.id.skip_container)
        tvSkip = findViewById(R.id.tv_skip)
        // Hidden until the countdown runs, so skip cannot jump past the privacy guide or onboarding.
        skipContainer.visibility = View.INVISIBLE
        skipContainer.setOnClickListener { goMain() }

        if (OnboardingPrefs.privacyAgreed) {
            afterPrivacy()
        } else {
            PrivacyGuideDialog.show(
                this,
                onAgreed = {
                    OnboardingPrefs.privacyAgreed = true
                    afterPrivacy()
                },
                onDisagreed = { finish() },
            )
        }
    }

    private fun afterPrivacy() {
        if (!OnboardingPrefs.isCompleted()) {
            onboardingLauncher.launch(OnboardingActivity.intent(this))
        } else {
            startCountdown()
        }
    }

    private fun startCountdown() {
        if (countdownJob != null || mainStarted) return
        skipContainer.visibility = View.VISIBLE
        // lifecycleScope cancels the countdown if the splash is closed first, so back during the
        // countdown does not open MainActivity.
        countdownJob = lifecycleScope.launch {
            for (left in AppConfig.SPLASH_COUNTDOWN_SECONDS downTo 1) {
                tvSkip.text = getString(R.string.splash_skip_with_seconds, left)
                delay(1000L)
            }
            goMain()
        }
    }

    private fun goMain() {
        if (mainStarted) return
        mainStarted = true
        countdownJob?.cancel()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
