package com.example.androidemptyproject.ui.mikan

import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.PocketItemRow
import com.example.androidemptyproject.data.mikan.PocketRow
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.data.mikan.uuid
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

/**
 * 新建出门口袋：标题、备注与装备清单。Only ticked rows are saved, and the new pocket heads
 * PocketStore.all(), so the pocket tab shows it on return.
 */
class PocketEditActivity : AppCompatActivity() {

    private lateinit var titleInput: TextInputEditText
    private lateinit var noteInput: TextInputEditText
    private lateinit var gearInput: TextInputEditText
    private lateinit var rowsContainer: LinearLayout

    /** Checklist rows in display order: item name and its tick box. */
    private val rows = mutableListOf<Pair<String, CheckBox>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mikan_form)

        MikanUiHelpers.setupToolbar(this, getString(R.string.mikan_new_pocket)) { save() }
        MikanUiHelpers.setFormLead(this, getString(R.string.pocket_form_lead))

        val container = findViewById<LinearLayout>(R.id.form_container)
        MikanUiHelpers.addSectionHeader(container, getString(R.string.pocket_section_basics))
        titleInput = MikanUiHelpers.addInput(container, "标题")
        noteInput = MikanUiHelpers.addInput(container, "备注", lines = 2)

        MikanUiHelpers.addSectionHeader(container, getString(R.string.pocket_section_checklist))
        addButton(container, R.string.pocket_add_template) { addTemplate() }
        gearInput = MikanUiHelpers.addInput(container, getString(R.string.pocket_add_gear))
        addButton(container, R.string.mikan_add) { addByName() }
        rowsContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addView(rowsContainer)
    }

    private fun addButton(container: LinearLayout, textRes: Int, onClick: () -> Unit) {
        container.addView(
            MaterialButton(this).apply {
                text = getString(textRes)
                setOnClickListener { onClick() }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            },
        )
    }

    /**
     * Adds every template item not yet listed, ticked, after the rows already there.
     */
    private fun addTemplate() {
        PocketStore.getTemplateItems().forEach { name ->
            if (rows.none { it.first == name }) addRow(name)
        }
    }

    private fun addByName() {
        val value = gearInput.text?.toString()?.trim().orEmpty()
        if (value.isBlank()) {
            Toast.makeText(this, "请输入装备名称", Toast.LENGTH_SHORT).show()
            return
        }
        // Same exact-name duplicate check as the pocket tab.
        if (rows.any { it.first == value }) {
            Toast.makeText(this, "已有该装备", Toast.LENGTH_SHORT).show()
            return
        }
        addRow(value)
        gearInput.setText("")
    }

    private fun addRow(name: String) {
        val row = layoutInflater.inflate(R.layout.item_pocket_edit_row, rowsContainer, false)
        val check = row.findViewById<CheckBox>(R.id.check)
        row.findViewById<TextView>(R.id.label).text = name
        // New rows start ticked; tapping anywhere on the row flips the tick.
        check.isChecked = true
        row.setOnClickListener { check.toggle() }
        rows += name to check
        rowsContainer.addView(row)
    }

    private fun save() {
        val title = titleInput.text?.toString()?.trim().orEmpty()
        // A blank title stores nothing and keeps the form open.
        if (title.isBlank()) {
            Toast.makeText(this, "请填写标题", Toast.LENGTH_SHORT).show()
            return
        }
        // Ticked rows become unpacked items with quantity 1, so they start in the pending tray.
        val items = rows.filter { it.second.isChecked }.map { PocketItemRow(it.first, 1, false) }
        val now = System.currentTimeMillis()
        PocketStore.upsert(
            PocketRow(uuid(), title, noteInput.text?.toString()?.trim().orEmpty(), items, now, now),
        )
        finish()
    }
}
