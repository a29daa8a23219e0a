package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

/**
 * 登录态：访问令牌。
 */
object UserPrefs {
    /**
     * This key is stored on disk; renaming it logs the user out.
     */
    private const val KEY_ACCESS_TOKEN = "access_token"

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

    /**
     * Logs out: drops the token.
     */
    fun clear() {
        kv.encode(KEY_ACCESS_TOKEN, null)
    }
}
