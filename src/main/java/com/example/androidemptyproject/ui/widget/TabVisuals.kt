/*
 * Stateless helpers that fill shared tab decorations, namely a background image, a banner and an
 * empty-state panel, inside a caller's view tree. Each looks up child views by fixed ids under the
 * given root. Most lookups use safe calls, so a layout without that view is skipped. The chip
 * group and both action views in the empty-state helper are dereferenced directly, so those
 * layouts must contain them. The resource-id banner overload resolves its strings and then hands
 * off to the text version.
 */
package com.example.androidemptyproject.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.example.androidemptyproject.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

object TabVisuals {

    /** 给含 R.id.tab_bg 的页面绑定底层背景图 */
    fun bindBackground(root: View, @DrawableRes bgRes: Int) {
        // A safe call, so pages without this id are left unchanged.
        root.findViewById<ImageView>(R.id.tab_bg)?.setImageResource(bgRes)
    }

    /**
     * 给 banner 绑定主视觉图片 + 标题/副标题。
     * [hero] 为 true 时使用大 banner 高度。
     */
    fun bindBanner(
        bannerRoot: View,
        @DrawableRes imageRes: Int,
        title: CharSequence,
        subtitle: CharSequence,
        hero: Boolean = false,
    ) {
        // Without a card id the root itself is resized, so hero height still applies.
        val card = bannerRoot.findViewById<MaterialCardView>(R.id.tab_banner_card) ?: bannerRoot
        // False leaves the view's current height as it is rather than restoring a standard one.
        if (hero) {
            val h = bannerRoot.resources.getDimensionPixelSize(R.dimen.tab_banner_height_hero)
            // Assigning the params back makes the new height take effect; changing the field alone
            // would not trigger a new layout.
            card.layoutParams = card.layoutParams.apply { height = h }
        }
        bannerRoot.findViewById<ImageView>(R.id.banner_image)?.setImageResource(imageRes)
        bannerRoot.findViewById<TextView>(R.id.banner_title)?.text = title
        bannerRoot.findViewById<TextView>(R.id.banner_subtitle)?.text = subtitle
    }

    /**
     * Resolves both strings through the banner's context, then delegates, so both overloads share
     * the same binding path.
     */
    fun bindBanner(
        bannerRoot: View,
        @DrawableRes imageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int,
        hero: Boolean = false,
    ) {
        bindBanner(
            bannerRoot,
            imageRes,
            bannerRoot.context.getString(titleRes),
            bannerRoot.context.getString(subtitleRes),
            hero,
        )
    }

    /** 空状态统一渲染：插画 + 文案 + 标签 + 操作按钮 */
    fun setupEmptyState(
        root: View,
        @DrawableRes illustrationRes: Int,
        title: String,
        message: String,
        chipLabels: List<String>,
        primaryText: String? = null,
        secondaryText: String? = null,
        onPrimary: (() -> Unit)? = null,
        onSecondary: (() -> Unit)? = null,
    ) {
        root.findViewById<ImageView>(R.id.empty_illustration)?.setImageResource(illustrationRes)
        root.findViewById<TextView>(R.id.empty_title)?.text = title
        root.findViewById<TextView>(R.id.empty_message)?.text = message
        val chips = root.findViewById<ChipGroup>(R.id.empty_chips)
        // Clears earlier chips so repeated calls replace the tags instead of adding to them; two
        // calls with two labels each leave two chips, not four.
        chips.removeAllViews()
        chipLabels.forEach { label ->
            chips.addView(Chip(root.context).apply {
                text = label
                // The chips are display-only tags with no click or checked state.
                isClickable = false
                isCheckable = false
                chipBackgroundColor = ContextCompat.getColorStateList(
                    root.context, R.color.card_background
                )
                setTextColor(ContextCompat.getColor(root.context, R.color.text_primary))
            })
        }
        val primaryView = root.findViewById<TextView>(R.id.empty_primary)
        // A null label hides the button entirely; a label given with a null callback shows a
        // button that does nothing when tapped.
        if (primaryText != null) {
            primaryView.visibility = View.VISIBLE
            primaryView.text = primaryText
            primaryView.setOnClickListener { onPrimary?.invoke() }
        } else {
            primaryView.visibility = View.GONE
        }
        val secondaryView = root.findViewById<TextView>(R.id.empty_secondary)
        // Follows the same show-or-hide rule as the primary button, independently of it.
        if (secondaryText != null) {
            secondaryView.visibility = View.VISIBLE
            secondaryView.text = secondaryText
            secondaryView.setOnClickListener { onSecondary?.invoke() }
        } else {
            secondaryView.visibility = View.GONE
        }
    }
}
