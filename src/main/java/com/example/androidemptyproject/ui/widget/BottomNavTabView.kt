package com.example.androidemptyproject.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.example.androidemptyproject.R

/**
 * 底部导航的单个 tab：上图标、下文字。
 * The selected state set through isSelected reaches both children, and their color state lists
 * switch between tab_selected and tab_unselected.
 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true

        // The first matching state wins. A selected tab matches the first set, and every other
        // state falls through to the empty set, which matches anything and gives tab_unselected.
        val colors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(
                ContextCompat.getColor(context, R.color.tab_selected),
                ContextCompat.getColor(context, R.color.tab_unselected),
            ),
        )
        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        icon.scaleType = ImageView.ScaleType.FIT_CENTER
        ImageViewCompat.setImageTintList(icon, colors)
        addView(icon, LayoutParams(iconSize, iconSize))

        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        label.setTextColor(colors)
        label.maxLines = 1
        addView(
            label,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // A 2dp gap converted to pixels; at density 3.0 it is 6 px.
                topMargin = (2 * resources.displayMetrics.density).toInt()
            },
        )
    }

    fun bind(@DrawableRes iconRes: Int, label: String) {
        icon.setImageResource(iconRes)
        this.label.text = label
    }
}
