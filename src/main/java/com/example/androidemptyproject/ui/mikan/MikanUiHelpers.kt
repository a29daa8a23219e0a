/*
 * Builds form screens in code by appending views to a vertical LinearLayout, so the order of the
 * calls is the order on screen. Text inputs and dropdowns are each wrapped in a TextInputLayout
 * themed through an overlay, and the inner field is returned so the caller can read its value
 * later. Other helpers fill views that the activity's layout already holds, such as the toolbar,
 * save button, lead text and metric items. Every size is given in dp and converted to pixels for
 * the container's screen density.
 */
package com.example.androidemptyproject.ui.mikan

import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** 口袋派表单通用样式 */
object MikanUiHelpers {

    /** The theme attribute that a TextInputLayout takes its style from; the ThemeOverlay styles set it. */
    private val TEXT_INPUT_STYLE = com.google.android.material.R.attr.textInputStyle

    /**
     * The layout must contain toolbar and btn_save. The navigation icon finishes the activity, but
     * the save button only runs the callback, so the caller decides whether saving also closes the
     * screen.
     */
    fun setupToolbar(activity: AppCompatActivity, title: String, onSave: () -> Unit) = with(activity) {
        val tb = findViewById<MaterialToolbar>(R.id.toolbar)
        tb.title = title
        tb.setNavigationOnClickListener { finish() }
        val btn = findViewById<MaterialButton>(R.id.btn_save)
        btn.setOnClickListener { onSave() }
    }

    fun setFormLead(activity: AppCompatActivity, text: String) {
        // The safe call leaves layouts without tv_form_lead untouched.
        activity.findViewById<TextView>(R.id.tv_form_lead)?.text = text
    }

    fun addSectionHeader(container: LinearLayout, title: String, subtitle: String? = null) {
        // A 16 dp spacer goes in only when the container already has children, so the first header
        // sits at the top; at density 2.0 the spacer is 32 px.
        if (container.childCount > 0) {
            container.addView(
                View(container.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(container, 16),
                    )
                },
            )
        }
        val tv = TextView(container.context).apply {
            text = title
            setTextAppearance(com.google.android.material.R.style.TextAppearance_MaterialComponents_Subtitle1)
            setTextColor(container.context.getColor(R.color.text_dark))
        }
        container.addView(tv)
        // A null, empty or whitespace-only subtitle adds nothing.
        if (!subtitle.isNullOrBlank()) {
            container.addView(
                TextView(container.context).apply {
                    text = subtitle
                    setTextAppearance(com.google.android.material.R.style.TextAppearance_MaterialComponents_Caption)
                    setTextColor(container.context.getColor(R.color.text_gray))
                    setPadding(0, dp(container, 4), 0, dp(container, 8))
                },
            )
        }
    }

    fun addInput(container: LinearLayout, label: String, text: String = "", lines: Int = 1): TextInputEditText {
        // The overlay sets textInputStyle, and passing TEXT_INPUT_STYLE as the default style
        // attribute makes the layout take its box style from that overlay. The inner edit text
        // uses the plain container context.
        val til = TextInputLayout(ContextThemeWrapper(container.context, R.style.ThemeOverlay_Fishing_TextInput), null, TEXT_INPUT_STYLE).apply {
            hint = label
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = dp(container, 14)
            }
        }
        val et = TextInputEditText(container.context).apply {
            setText(text)
            // lines of 1 or less keeps the field's defaults; lines = 3 gives at least 3 and at
            // most 6 lines.
            if (lines > 1) {
                minLines = lines
                maxLines = lines + 3
            }
        }
        til.addView(et)
        container.addView(til)
        // Returns the inner field rather than the wrapper, because the text is read from it.
        return et
    }

    fun addDropdown(
        container: LinearLayout,
        label: String,
        options: List<String>,
        current: String,
    ): AutoCompleteTextView {
        // Built the same way as addInput, but with the dropdown overlay.
        val til = TextInputLayout(ContextThemeWrapper(container.context, R.style.ThemeOverlay_Fishing_TextInput_Dropdown), null, TEXT_INPUT_STYLE).apply {
            hint = label
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(container, 14) }
        }
        val actv = AutoCompleteTextView(container.context).apply {
            // Selection only, no keyboard input
            inputType = InputType.TYPE_NULL
            // Passing false as the filter flag sets the starting value without filtering the list;
            // current need not be one of the options.
            setText(current, false)
        }
        til.addView(actv)
        container.addView(til)
        // Each option is shown as a simple_list_item_1 row, in list order.
        val adapter = ArrayAdapter(
            container.context,
            android.R.layout.simple_list_item_1,
            options,
        )
        actv.setAdapter(adapter)
        return actv
    }

    fun addPhotoBlock(
        container: LinearLayout,
        onPick: () -> Unit,
        hintView: TextView,
    ) {
        // Built through addSectionHeader, so a spacer comes first when the container is not empty.
        addSectionHeader(container, container.context.getString(R.string.note_section_photo))
        container.addView(
            MaterialButton(container.context).apply {
                text = container.context.getString(R.string.note_pick_photo)
                setOnClickListener { onPick() }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            },
        )
        // The caller keeps hintView and can change its text later, for example once a photo has
        // been picked.
        hintView.setTextColor(container.context.getColor(R.color.text_gray))
        hintView.setPadding(0, dp(container, 8), 0, 0)
        container.addView(hintView)
    }

    /**
     * root must hold metric_label and metric_value, as in an inflated metric item.
     */
    fun bindMetric(root: View, label: String, value: String) {
        root.findViewById<TextView>(R.id.metric_label).text = label
        root.findViewById<TextView>(R.id.metric_value).text = value
    }

    fun dp(view: ViewGroup, d: Int): Int =
        (d * view.resources.displayMetrics.density).toInt()
}
