/*
 * A bottom sheet for editing the nickname and bio kept in JournalPrefs. The fields are prefilled
 * from the stored values when the view is created. Save writes both values back, notifies the host
 * through onSaved and closes the sheet. Cancel closes it without writing anything. The companion
 * show helper sets the callback and displays the sheet from a host fragment.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.JournalPrefs
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

/**
 * 我的页「编辑资料」底部抽屉：编辑昵称与个人简介，保存后写入 [JournalPrefs]。
 */
class EditProfileBottomSheet : BottomSheetDialogFragment() {

    /** 保存后回调宿主。 */
    var onSaved: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_edit_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val nicknameInput = view.findViewById<TextInputEditText>(R.id.input_nickname)
        val bioInput = view.findViewById<TextInputEditText>(R.id.input_bio)
        // The fields are prefilled from storage on every view creation, so reopening the sheet
        // shows the last saved values.
        nicknameInput.setText(JournalPrefs.nickname)
        bioInput.setText(JournalPrefs.bio)

        view.findViewById<MaterialButton>(R.id.btn_cancel).setOnClickListener { dismiss() }
        view.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            // If the nickname is empty or whitespace only, such as "  ", the default "钓友" is saved
            // instead. The bio has no such fallback and may be saved empty.
            val nickname = nicknameInput.text?.toString().orEmpty().ifBlank { "钓友" }
            JournalPrefs.nickname = nickname
            JournalPrefs.bio = bioInput.text?.toString().orEmpty()
            // The host is notified before dismiss, after both preferences have been written, so it
            // reads the new values.
            onSaved?.invoke()
            dismiss()
        }
    }

    companion object {
        const val TAG = "EditProfileBottomSheet"

        /**
         * 在宿主 Fragment 中展示抽屉。
         */
        fun show(host: Fragment, onSaved: () -> Unit) {
            val sheet = EditProfileBottomSheet().apply {
                // The callback lives only in this instance field, not in fragment arguments, so a
                // sheet recreated by the system has onSaved null, which the ?. call at save
                // tolerates.
                this.onSaved = onSaved
            }
            // It uses the host's parentFragmentManager, the manager the host fragment itself
            // belongs to.
            sheet.show(host.parentFragmentManager, TAG)
        }
    }
}
