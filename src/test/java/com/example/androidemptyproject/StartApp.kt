package com.example.androidemptyproject

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.androidemptyproject.net.http.NetworkManager
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import signin.SignInStubServer

/**
 * The README's start command: starts a MAIN/LAUNCHER entry of the manifest under Robolectric and prints the
 * texts the screen shows. `-Dlauncher=journal` picks the entry whose class name contains that word; the
 * default is the entry that carries the app's own label. The sign-in stand-in runs beside it, and App finds it
 * through `auth.baseUrl`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val pm = app.packageManager
        val entries = pm.queryIntentActivities(main, 0)
        val wanted = System.getProperty("launcher")
        val name = entries.firstOrNull {
            if (wanted == null) "${it.loadLabel(pm)}" == "${app.applicationInfo.loadLabel(pm)}" else it.activityInfo.name.contains(wanted, true)
        }?.activityInfo?.name ?: error("no launcher $wanted in ${entries.map { it.activityInfo.name }}")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent(main).setClassName(app, name))
            .setup().get()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

        println("== $name")
        show(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { println("== dialog"); show(it.window!!.decorView) }
    }

    private fun show(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }

    companion object {
        private val signIn = SignInStubServer()

        /** Runs before Robolectric creates App, whose NetworkManager.init reads the property. */
        @BeforeClass @JvmStatic
        fun startSignIn() {
            System.setProperty("auth.baseUrl", "http://127.0.0.1:${signIn.start()}/api/")
            NetworkManager.resetForTest()
        }

        @AfterClass @JvmStatic
        fun stopSignIn() {
            signIn.stop()
            System.clearProperty("auth.baseUrl")
            NetworkManager.resetForTest()
        }
    }
}
