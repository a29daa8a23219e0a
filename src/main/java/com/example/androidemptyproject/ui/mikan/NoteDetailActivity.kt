/*
 * Shows one field note read-only, using the form layout. The note id comes from the intent, and
 * onCreate finishes at once if no note is found. Otherwise the save button becomes an edit button,
 * and the container gets a text body, a photo when its file exists, and a delete button. On each
 * return to the screen the activity is recreated, so onCreate loads the note again. Deleting asks
 * for confirmation, then removes the photo file and the note.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.util.NotePhotoStorage
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.io.File

class NoteDetailActivity : AppCompatActivity() {

    /**
     * Set first thing in onCreate; it is an empty string when the extra is missing.
     */
    private lateinit var noteId: String

    companion object {
        /**
         * The same key is written by intent() and read by onCreate.
         */
        private const val EXTRA_ID = "note_id"
        fun intent(ctx: Context, id: String): Intent =
            Intent(ctx, NoteDetailActivity::class.java).putExtra(EXTRA_ID, id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mikan_form)
        noteId = intent.getStringExtra(EXTRA_ID) ?: ""
        // When the lookup fails the screen finishes, and return stops any view from being filled.
        val note = FieldNoteStore.byId(noteId) ?: run { finish(); return }

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = "${note.timeSlot} 小记"
            setNavigationOnClickListener { finish() }
        }
        findViewById<MaterialButton>(R.id.btn_save).apply {
            // The save button is reused as an edit button that opens the editor with the same id.
            text = "编辑"
            setOnClickListener {
                startActivity(NoteEditActivity.intent(this@NoteDetailActivity, noteId))
            }
        }

        val container = findViewById<LinearLayout>(R.id.form_container)
        // Blank ids skip the lookup, and an id whose record is not found also gives null; either
        // way that line is left out.
        val clueName = note.clueId.takeIf { it.isNotBlank() }?.let { ClueStore.byId(it)?.nickname }
        val pocketTitle = note.pocketId.takeIf { it.isNotBlank() }?.let { PocketStore.byId(it)?.title }

        val body = TextView(this).apply {
            text = buildString {
                if (clueName != null) append("觅点：$clueName\n")
                // The pocket line ends with a blank line. With both names present the text reads:
                // 觅点 line, 口袋 line, empty line, then sawText.
                if (pocketTitle != null) append("口袋：$pocketTitle\n\n")
                append(note.sawText)
                if (note.feelText.isNotBlank()) append("\n\n手感：${note.feelText}")
                if (note.fishSpecies.isNotBlank()) append("\n鱼种：${note.fishSpecies}")
            }
            textSize = 15f
        }
        container.addView(body)

        // The image is added only when the path is non-blank and the file is on disk.
        if (note.photoPath.isNotBlank() && File(note.photoPath).exists()) {
            val iv = ImageView(this).apply {
                adjustViewBounds = true
                setImageBitmap(BitmapFactory.decodeFile(note.photoPath))
            }
            container.addView(iv)
        }

        container.addView(
            MaterialButton(this).apply {
                text = "删除"
                // The photo path is the note's as loaded in onCreate; onRestart loads it again.
                setOnClickListener { confirmDelete(note.photoPath) }
            },
        )
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the editor: the screen is built again from the saved note, photo path included.
        recreate()
    }

    private fun confirmDelete(photoPath: String) {
        // Nothing changes unless the positive button is pressed. The photo file is removed before
        // the note record, then the screen closes.
        AlertDialog.Builder(this)
            .setMessage(R.string.mikan_delete_confirm)
            .setPositiveButton(R.string.mikan_delete) { _, _ ->
                NotePhotoStorage.delete(photoPath)
                FieldNoteStore.delete(noteId)
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
