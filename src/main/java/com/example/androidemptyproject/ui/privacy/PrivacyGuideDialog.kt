/*
 * Shows a consent dialog that cannot be cancelled and reports the user's choice through one of two
 * callbacks. The policy and agreement links open WebViewActivity over the dialog without closing
 * it. Agree is enabled only while the checkbox is checked. Each button dismisses the dialog before
 * calling its callback.
 */
package com.example.androidemptyproject.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object PrivacyGuideDialog {

    fun show(
        activity: Activity,
        onAgreed: () -> Unit,
        onDisagreed: () -> Unit,
    ) {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://app.example/agreement/APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title),
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://app.example/agreement/APP_ID/user",
                activity.getString(R.string.user_agreement_title),
            )
        }

        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)
        // The listener fires only on changes, so the button's starting enabled state comes from
        // the layout.
        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnAgree.isEnabled = isChecked
        }

        // With cancelable false, Back and taps outside do not close the dialog, so only the two
        // buttons can close it.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        // The dialog is dismissed first, so the callback runs with the dialog already gone.
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }
        dialog.show()
    }
}
