/*
 * Shows a form that creates or edits a field note. It fills dropdowns and inputs from the stored
 * note and from the clue, pocket and encyclopedia stores, then writes one row back on save.
 * onCreate builds the views and puts them in a FormRefs object on the container's tag, and save
 * reads them back from there. The picker callback, save and onDestroy share photoPath and
 * storedPhotoPath, so a copied photo that no saved note keeps is deleted.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteRow
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.data.mikan.uuid
import com.example.androidemptyproject.encyclopedia.EncyclopediaRepository
import com.example.androidemptyproject.util.NotePhotoStorage
import com.google.android.material.textfield.TextInputEditText

class NoteEditActivity : AppCompatActivity() {

    /**
     * Holds the built views so save can reach them through the container tag instead of separate
     * fields.
     */
    private data class FormRefs(
        val slot: AutoCompleteTextView,
        val clueDrop: AutoCompleteTextView,
        val saw: TextInputEditText,
        val feel: TextInputEditText,
        val fishDrop: AutoCompleteTextView,
        val pocketDrop: AutoCompleteTextView,
        val clueLabels: List<String>,
    )

    /**
     * Stays null when the intent carries no id, and the form then acts as a new note.
     */
    private var editId: String? = null
    private var photoPath: String = ""
    /** The photo the stored note holds; any other copy in photoPath was made by this form. */
    private var storedPhotoPath: String = ""
    /**
     * Stays zero until onCreate assigns a generated id; the safe call below skips the update if no
     * view matches.
     */
    private var photoHintId = 0

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. A cancelled pick returns null and keeps the current photo.
     */
    private val pickPhoto: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // A copy picked earlier in this form is replaced, so its file goes.
        if (photoPath != storedPhotoPath) NotePhotoStorage.delete(photoPath)
        val saved = NotePhotoStorage.persistFromUri(this, uri)
        // A null result from the copy clears the path, so the hint switches back to the no-photo
        // text.
        photoPath = saved ?: ""
        findViewById<TextView>(photoHintId)?.text =
            if (photoPath.isBlank()) getString(R.string.note_photo_none) else getString(R.string.note_photo_picked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mikan_form)
        editId = intent.getStringExtra(EXTRA_ID)
        // An unknown id also leaves existing null, so the form falls back to a blank note.
        val existing = editId?.let { FieldNoteStore.byId(it) }
        photoPath = existing?.photoPath ?: ""
        // Records the note's own photo so later steps can tell it apart from copies made in this
        // form.
        storedPhotoPath = photoPath

        // Must run before fishSpeciesTitles is read below.
        EncyclopediaRepository.load(this)

        val title = if (existing == null) "写小记" else "编辑小记"
        // The toolbar action saves against the row loaded here, not a fresh read.
        MikanUiHelpers.setupToolbar(this, title) { save(existing) }
        MikanUiHelpers.setFormLead(this, getString(R.string.note_form_lead))

        val container = findViewById<LinearLayout>(R.id.form_container)
        MikanUiHelpers.addSectionHeader(container, getString(R.string.note_section_when))
        val slotDrop = MikanUiHelpers.addDropdown(
            container,
            "时段",
            listOf("晨", "午", "昏", "夜"),
            existing?.timeSlot ?: "晨",
        )
        // The first label stands for no link, and save maps it to an empty id. Other labels are
        // matched back by nickname, so duplicate nicknames resolve to the first clue found.
        val clueLabels = listOf("不关联观点") + ClueStore.all().map { it.nickname }
        val clueId = existing?.clueId
        // A clue that no longer exists yields an empty name, which selects the no-link label.
        val initialClue = clueId?.let { ClueStore.byId(it)?.nickname }.orEmpty()

        MikanUiHelpers.addSectionHeader(container, getString(R.string.note_section_senses))
        val sawEt = MikanUiHelpers.addInput(container, "看见了什么", existing?.sawText.orEmpty(), 3)
        val feelEt = MikanUiHelpers.addInput(container, "手感 / 空竿", existing?.feelText.orEmpty(), 2)

        MikanUiHelpers.addSectionHeader(container, getString(R.string.note_section_link))
        val clueDrop = MikanUiHelpers.addDropdown(
            container,
            "关联观点",
            clueLabels,
            initialClue.ifBlank { "不关联观点" },
        )

        // Keeps at most 40 titles. The leading empty entry is filtered out again below, so the
        // list is "不选" followed by the titles.
        val fishTitles = listOf("") + EncyclopediaRepository.fishSpeciesTitles().take(40)
        val fishDrop = MikanUiHelpers.addDropdown(
            container,
            "鱼种（可选）",
            listOf("不选") + fishTitles.filter { it.isNotBlank() },
            existing?.fishSpecies?.ifBlank { "不选" } ?: "不选",
        )

        // Pockets are matched back by title in save, the same way clues are matched by nickname.
        val pockets = listOf("不关联口袋") + PocketStore.all().map { it.title }
        val pocketDrop = MikanUiHelpers.addDropdown(
            container,
            "出门口袋",
            pockets,
            existing?.pocketId?.let { PocketStore.byId(it)?.title } ?: "不关联口袋",
        )

        val hint = TextView(this)
        photoHintId = View.generateViewId()
        hint.id = photoHintId
        hint.text = if (photoPath.isBlank()) getString(R.string.note_photo_none) else getString(R.string.note_photo_picked)
        MikanUiHelpers.addPhotoBlock(container, { pickPhoto.launch("image/*") }, hint)

        container.tag = FormRefs(
            slot = slotDrop,
            clueDrop = clueDrop,
            saw = sawEt,
            feel = feelEt,
            fishDrop = fishDrop,
            pocketDrop = pocketDrop,
            clueLabels = clueLabels,
        )
    }

    private fun save(existing: FieldNoteRow?) {
        val container = findViewById<LinearLayout>(R.id.form_container)
        val refs = container.tag as FormRefs
        // An unknown nickname also gives an empty id rather than failing.
        val clueId = refs.clueDrop.text.toString().let { label ->
            if (label == "不关联观点") "" else ClueStore.all().find { it.nickname == label }?.id.orEmpty()
        }
        val fishSpecies = refs.fishDrop.text.toString().let { if (it == "不选") "" else it }
        val pocketId = refs.pocketDrop.text.toString().let { label ->
            if (label == "不关联口袋") "" else PocketStore.all().find { it.title == label }?.id.orEmpty()
        }
        val saw = refs.saw.text.toString().trim()
        // The return comes before any photo is deleted or row written, so the form stays open
        // unchanged.
        if (saw.isBlank()) {
            Toast.makeText(this, "请写一点现场感受", Toast.LENGTH_SHORT).show()
            return
        }
        val oldPath = existing?.photoPath.orEmpty()
        // The stored photo is removed only when it was replaced or cleared. If a failed pick left
        // photoPath blank, the old file still goes.
        if (oldPath.isNotBlank() && oldPath != photoPath) NotePhotoStorage.delete(oldPath)
        val now = System.currentTimeMillis()
        // epochDay is recomputed on every save from UTC milliseconds, for example 172,800,000 ms
        // gives day 2. An edited note therefore moves to today while createdAt keeps its first
        // value.
        val row = FieldNoteRow(
            id = existing?.id ?: uuid(),
            // days since the epoch
            epochDay = now / 86_400_000L,
            timeSlot = refs.slot.text.toString(),
            clueId = clueId,
            sawText = saw,
            feelText = refs.feel.text.toString().trim(),
            fishSpecies = fishSpecies,
            photoPath = photoPath,
            pocketId = pocketId,
            createdAt = existing?.createdAt ?: now,
        )
        FieldNoteStore.upsert(row)
        // Marks the saved photo as owned by the note, so onDestroy leaves it in place.
        storedPhotoPath = photoPath
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving without saving drops the copy that was picked for this form.
        if (isFinishing && photoPath != storedPhotoPath) NotePhotoStorage.delete(photoPath)
    }

    companion object {
        private const val EXTRA_ID = "note_id"

        fun intent(ctx: Context, id: String): Intent =
            Intent(ctx, NoteEditActivity::class.java).putExtra(EXTRA_ID, id)
    }
}
