// Stand-in for Tencent MMKV (whose real library needs an Android-only native library): keeps key/value data in the app's SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * One instance per id, backed by the SharedPreferences file of that id. The file is looked up on
 * every call from the context last passed to initialize, so instances kept in object fields follow
 * a newly created Application.
 */
class MMKV private constructor(private val id: String) {

    private val prefs: SharedPreferences
        get() = checkNotNull(context) { "MMKV.initialize(context) has not been called" }
            .getSharedPreferences(id, Context.MODE_PRIVATE)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    /** A null value removes the key, as SharedPreferences does. */
    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    companion object {
        @Volatile
        private var context: Context? = null

        /** Returns the root directory the real library would use. */
        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(id: String): MMKV = MMKV(id)
    }
}
