package com.example.androidemptyproject.util

import android.content.Context
import com.example.androidemptyproject.data.JournalRepository
import com.example.androidemptyproject.data.local.AppDatabase

/**
 * The repository is cheap to build; the database behind it is the AppDatabase singleton.
 */
fun Context.journalRepository(): JournalRepository = JournalRepository(AppDatabase.getInstance(this))
