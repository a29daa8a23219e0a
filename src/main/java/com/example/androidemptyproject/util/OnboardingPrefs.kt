package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

/**
 * 首启状态：隐私指引是否同意、本地引导是否看过。
 */
object OnboardingPrefs {
    /**
     * These keys are stored on disk; renaming one shows the privacy guide or onboarding again.
     */
    private const val KEY_COMPLETED = "onboarding_completed"
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"

    /**
     * Opened on first access, so MMKV must already be initialized by then. Flags are stored as
     * "true"/"false" strings.
     */
    private val kv by lazy { MMKV.mmkvWithID("prefs_onboarding") }

    fun markCompleted() {
        kv.encode(KEY_COMPLETED, true.toString())
    }

    fun isCompleted(): Boolean = kv.decodeString(KEY_COMPLETED, null) == true.toString()

    var privacyAgreed: Boolean
        get() = kv.decodeString(KEY_PRIVACY_AGREED, null) == true.toString()
        set(value) {
            kv.encode(KEY_PRIVACY_AGREED, value.toString())
        }
}
