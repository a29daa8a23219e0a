/*
 * Shows a form for creating or editing one clue, prefilled from ClueStore when an id is passed in
 * the launch intent. onCreate builds the inputs and stores them on the container's tag in a fixed
 * order; the toolbar action calls save, which reads them back by index, checks the nickname and
 * hands the row to ClueStore. save therefore relies on onCreate having run and on that order
 * staying unchanged.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.ClueRow
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.uuid
import com.google.android.material.textfield.TextInputEditText

class ClueEditActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_ID = "clue_id"
        /**
         * Puts the id under EXTRA_ID, which onCreate reads back to decide between editing and
         * creating.
         */
        fun intent(ctx: Context, id: String): Intent =
            Intent(ctx, ClueEditActivity::class.java).putExtra(EXTRA_ID, id)
    }

    private var editId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mikan_form)

        editId = intent.getStringExtra(EXTRA_ID)
        // A missing extra or an id the store does not return leaves existing null, which picks the
        // "new" title and default field values and makes save generate a fresh id.
        val existing = editId?.let { ClueStore.byId(it) }

        MikanUiHelpers.setupToolbar(this, if (existing == null) "新建觅点线索" else "编辑线索") {
            save(existing)
        }
        MikanUiHelpers.setFormLead(this, getString(R.string.clue_form_lead))

        val container = findViewById<LinearLayout>(R.id.form_container)
        MikanUiHelpers.addSectionHeader(container, getString(R.string.clue_section_identity))
        val fNick = MikanUiHelpers.addInput(container, "称呼", existing?.nickname ?: "")
        val fShore = MikanUiHelpers.addDropdown(container, "岸段",
            listOf("未标注", "北岸", "南岸", "东岸", "西岸", "桥区", "闸口"),
            existing?.shoreSegment?.takeIf { it.isNotBlank() } ?: "未标注")

        MikanUiHelpers.addSectionHeader(container, getString(R.string.clue_section_field))
        val fWater = MikanUiHelpers.addDropdown(container, "水情印象",
            listOf("浑", "清", "草", "走水", "未知"),
            existing?.waterFeel ?: "清")
        val fWind = MikanUiHelpers.addInput(container, "风", existing?.wind ?: "")
        val fAccess = MikanUiHelpers.addDropdown(container, "进出方便",
            listOf("好", "一般", "难"),
            existing?.access ?: "一般")

        MikanUiHelpers.addSectionHeader(container, getString(R.string.clue_section_story))
        val fBait = MikanUiHelpers.addInput(container, "饵料传闻", existing?.baitRumor ?: "")
        val fOneLiner = MikanUiHelpers.addInput(container, "一句话线索", existing?.oneLiner ?: "", 2)

        // save() reads the fields back by their position in this list
        container.tag = listOf(fNick, fShore, fWater, fWind, fAccess, fBait, fOneLiner)
    }

    /**
     * existing is the row loaded when the form opened, so the id and linkedArticleId kept here
     * come from that copy, not from the store at save time.
     */
    private fun save(existing: ClueRow?) {
        val container = findViewById<LinearLayout>(R.id.form_container)
        @Suppress("UNCHECKED_CAST")
        val views = container.tag as List<Any>

        val shoreRaw = (views[1] as AutoCompleteTextView).text.toString().trim()
        val shore = if (shoreRaw == "未标注") "" else shoreRaw

        val row = ClueRow(
            id = existing?.id ?: uuid(),
            nickname = (views[0] as TextInputEditText).text.toString().trim(),
            shoreSegment = shore,
            waterFeel = (views[2] as AutoCompleteTextView).text.toString().trim(),
            wind = (views[3] as TextInputEditText).text.toString().trim(),
            access = (views[4] as AutoCompleteTextView).text.toString().trim(),
            baitRumor = (views[5] as TextInputEditText).text.toString().trim(),
            oneLiner = (views[6] as TextInputEditText).text.toString().trim(),
            linkedArticleId = existing?.linkedArticleId ?: "",
            updatedAt = System.currentTimeMillis()
        )
        // The check runs after trimming, so a nickname of only spaces is refused; the toast shows,
        // nothing is stored and the form stays open.
        if (row.nickname.isBlank()) {
            Toast.makeText(this, "请填写称呼", Toast.LENGTH_SHORT).show(); return
        }
        // Only reached with a non-blank nickname; the activity then closes.
        ClueStore.upsert(row)
        finish()
    }
}
