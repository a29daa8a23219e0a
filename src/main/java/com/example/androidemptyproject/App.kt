/*
 * Sets up process-wide services once at app start: key-value storage, the network client and the
 * Room database, then loads the encyclopedia, quiz and tip repositories and seeds clue data.
 */
package com.example.androidemptyproject

import android.app.Application
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.encyclopedia.MemoTipRepository
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.http.NetworkManager
import com.tencent.mmkv.MMKV

class App : Application() {
    /**
     * Exposed read-only and set in onCreate, so reading it before then throws.
     */
    lateinit var database: AppDatabase
        private set

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        // The base URL comes from the auth.baseUrl system property when set, else
        // ApiConfig.BASE_URL.
        NetworkManager.init(this, baseUrl = System.getProperty("auth.baseUrl") ?: ApiConfig.BASE_URL, enableLog = true)
        database = AppDatabase.getInstance(this)
        EncyclopediaRepository.load(this)
        ClueStore.ensureSeeds()
        QuizRepository.load(this)
        MemoTipRepository.load(this)
    }
}
