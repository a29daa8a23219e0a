package com.example.androidemptyproject.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 沉浸式：内容画到系统栏下面，再由需要避让的 View 自己加上系统栏的 padding。
 */
object SystemBars {

    /**
     * Call before setContentView; from then on the window no longer pads the content for the
     * status and navigation bars.
     */
    fun enableEdgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /**
     * Pads [view] by the system-bar insets on the requested sides, on top of the padding it had
     * when this was called, so repeated inset dispatches never add up. With [consume] the insets
     * stop here and the view's children receive none.
     */
    fun applySystemBarInsets(
        view: View,
        top: Boolean = false,
        bottom: Boolean = false,
        horizontal: Boolean = false,
        consume: Boolean = false,
    ) {
        val baseLeft = view.paddingLeft
        val baseTop = view.paddingTop
        val baseRight = view.paddingRight
        val baseBottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                baseLeft + if (horizontal) bars.left else 0,
                baseTop + if (top) bars.top else 0,
                baseRight + if (horizontal) bars.right else 0,
                baseBottom + if (bottom) bars.bottom else 0,
            )
            if (consume) WindowInsetsCompat.CONSUMED else insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /**
     * Extension form for `with(SystemBars) { view.applySystemBarInsets(...) }`. The JVM name keeps
     * it apart from the member above, which has the same JVM signature.
     */
    @JvmName("applySystemBarInsetsTo")
    fun View.applySystemBarInsets(
        top: Boolean = false,
        bottom: Boolean = false,
        horizontal: Boolean = false,
        consume: Boolean = false,
    ) = applySystemBarInsets(this, top, bottom, horizontal, consume)
}
