/*
 * Keeps the journal nickname, bio and three memo choices in an MMKV store opened lazily on first
 * use. Each getter supplies a default for a missing key, and each setter writes through
 * immediately.
 */
package com.example.androidemptyproject.util

import com.tencent.mmkv.MMKV

/**
 * 日记昵称、签名与备忘录选项的本地配置。
 */
object JournalPrefs {
    private const val KEY_NICK = "journal_nickname"
    private const val KEY_BIO = "journal_bio"
    private const val KEY_MEMO_SEASON = "memo_season"
    private const val KEY_MEMO_TIME = "memo_time"
    private const val KEY_MEMO_WATER = "memo_water"

    private val kv by lazy { MMKV.mmkvWithID("prefs_journal") }

    var nickname: String
        get() = kv.decodeString(KEY_NICK, "钓友") ?: "钓友"
        set(value) {
            kv.encode(KEY_NICK, value)
        }

    /**
     * An unset bio reads as the hint sentence, but a null result falls back to an empty string,
     * unlike the other properties.
     */
    var bio: String
        get() = kv.decodeString(KEY_BIO, "写一句心得，复盘时更踏实。") ?: ""
        set(value) {
            kv.encode(KEY_BIO, value)
        }

    var memoSeason: String
        get() = kv.decodeString(KEY_MEMO_SEASON, "spring") ?: "spring"
        set(value) {
            kv.encode(KEY_MEMO_SEASON, value)
        }

    var memoTime: String
        get() = kv.decodeString(KEY_MEMO_TIME, "dawn") ?: "dawn"
        set(value) {
            kv.encode(KEY_MEMO_TIME, value)
        }

    var memoWater: String
        get() = kv.decodeString(KEY_MEMO_WATER, "reservoir") ?: "reservoir"
        set(value) {
            kv.encode(KEY_MEMO_WATER, value)
        }
}
