package com.example.androidemptyproject

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.data.JournalRepository
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.CatchEntity
import com.example.androidemptyproject.util.journalRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowListPopupWindow

/** The app as Robolectric created it for the running test. */
val app: App get() = RuntimeEnvironment.getApplication() as App

/**
 * AppDatabase keeps one instance per JVM, so each test starts by emptying it; the MMKV stand-in already
 * follows the new Application's SharedPreferences.
 */
fun freshDatabase(): JournalRepository {
    runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
    return app.journalRepository()
}

/** Runs a repository call off the main thread, as the screens' Dispatchers.IO work does. */
fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

/**
 * Lets the main looper run until [done] holds: screens load on Dispatchers.IO and come back to the main
 * thread, which is the test thread here.
 */
fun idleUntil(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
        Thread.sleep(10)
    }
}

/** A catch as the trip editor builds it, before saveTrip points it at its trip. */
fun catchOf(species: String, count: Int = 1, single: Double? = null, total: Double? = null) =
    CatchEntity(tripId = 0, species = species, count = count, singleWeightKg = single, totalWeightKg = total)

/** Chooses [text] in a pick-list as a user does: a tap on [field] opens its list, then a click on that row. */
fun pick(field: AutoCompleteTextView, text: String) {
    val at = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        field.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 1f, 1f, 0))
    }
    idleUntil { true }
    check(field.isPopupShowing) { "a tap on the field opened no list" }
    val list = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
    val row = (0 until list.count).first { list.getItemAtPosition(it).toString() == text }
    list.performItemClick(list.getChildAt(row - list.firstVisiblePosition), row, list.getItemIdAtPosition(row))
}

/**
 * Row [i] of a list, bound by the list's own adapter; [shown] first puts on the new row what a reused one still
 * shows from an earlier bind.
 */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.row(i: Int, shown: (View) -> Unit = {}): View {
    val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return a.createViewHolder(this, a.getItemViewType(i)).also { shown(it.itemView); a.bindViewHolder(it, i) }.itemView
}

/** The user comes back to [screen] from one it opened; returns the screen then shown. */
fun <T : Activity> back(screen: ActivityController<T>): T =
    screen.pause().stop().restart().start().resume().let { idleUntil { true }; screen.get() }
