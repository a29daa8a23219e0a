package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

/**
 * 登录态：访问令牌与登录手机号。
 */
object UserPrefs {
    /**
     * These keys are stored on disk; renaming one logs the user out.
     */
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_PHONE = "phone"

    /**
     * Opened on first property access, so MMKV must already be initialized by then.
     */
    private val kv by lazy { MMKV.mmkvWithID("prefs_user") }

    /**
     * Read by CommonHeaderInterceptor on every request; null or empty means no Authorization header.
     */
    var accessToken: String?
        get() = kv.decodeString(KEY_ACCESS_TOKEN, null)
        set(value) {
            kv.encode(KEY_ACCESS_TOKEN, value)
        }

    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrEmpty()

    var phone: String
        get() = kv.decodeString(KEY_PHONE, "") ?: ""
        set(value) {
            kv.encode(KEY_PHONE, value)
        }

    /**
     * Logs out: drops the token and the phone number.
     */
    fun clear() {
        kv.encode(KEY_ACCESS_TOKEN, null)
        kv.encode(KEY_PHONE, null)
    }
}
