/*
 * Displays a single clue looked up by the id carried in the launching intent, and closes at once
 * if the lookup fails. Blank text fields show "—" or a string resource instead. The notes metric
 * counts the field notes stored for this clue. Edit opens the editor, and coming back triggers
 * onRestart, which recreates the activity so onCreate reads the store again. Delete asks for
 * confirmation, removes the clue and closes.
 */
package com.example.androidemptyproject.ui.mikan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.ClueStore
import com.example.androidemptyproject.data.mikan.FieldNoteStore
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class ClueDetailActivity : AppCompatActivity() {
    /**
     * This is set in onCreate before any listener is attached. The edit button and confirmDelete
     * both rely on it.
     */
    private lateinit var clueId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clue_detail)
        clueId = intent.getStringExtra(EXTRA_ID) ?: ""
        // When byId returns null, the activity finishes and the return skips the rest of onCreate,
        // so no view is bound.
        val c = ClueStore.byId(clueId) ?: run {
            finish()
            return
        }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<TextView>(R.id.clue_nickname).text = c.nickname
        // A blank shore segment is replaced by the clue_shore_none string before it is put into
        // the format.
        findViewById<TextView>(R.id.clue_shore).text = getString(
            R.string.clue_shore_fmt,
            c.shoreSegment.ifBlank { getString(R.string.clue_shore_none) },
        )
        // Read when the screen is created, and again when it is rebuilt on restart.
        val notesCount = FieldNoteStore.byClue(clueId).size
        MikanUiHelpers.bindMetric(
            findViewById(R.id.metric_water),
            getString(R.string.clue_metric_water),
            c.waterFeel,
        )
        MikanUiHelpers.bindMetric(
            findViewById(R.id.metric_wind),
            getString(R.string.clue_metric_wind),
            c.wind.ifBlank { "—" },
        )
        MikanUiHelpers.bindMetric(
            findViewById(R.id.metric_access),
            getString(R.string.clue_metric_access),
            c.access,
        )
        // Shows the number of field notes read above, passed through a format string.
        MikanUiHelpers.bindMetric(
            findViewById(R.id.metric_notes),
            getString(R.string.clue_metric_notes),
            getString(R.string.clue_metric_notes_fmt, notesCount),
        )
        findViewById<TextView>(R.id.clue_bait).text = c.baitRumor.ifBlank { "—" }
        findViewById<TextView>(R.id.clue_liner).text = c.oneLiner.ifBlank { "—" }

        findViewById<MaterialButton>(R.id.btn_edit).setOnClickListener {
            startActivity(ClueEditActivity.intent(this, clueId))
        }
        findViewById<MaterialButton>(R.id.btn_delete).setOnClickListener { confirmDelete() }
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the editor: the screen is built again from the saved clue.
        recreate()
    }

    /**
     * Only the positive button deletes the clue. Cancel dismisses the dialog and changes nothing.
     * After the delete, finish leaves this screen because the clue no longer exists.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setMessage(R.string.mikan_delete_confirm)
            .setPositiveButton(R.string.mikan_delete) { _, _ ->
                ClueStore.delete(clueId)
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * This key is shared by intent() and the read in onCreate, so both sides use the same
         * extra name.
         */
        private const val EXTRA_ID = "clue_id"

        /**
         * Callers build the launch intent here so that the clue id is always stored under
         * EXTRA_ID.
         */
        fun intent(ctx: Context, id: String): Intent =
            Intent(ctx, ClueDetailActivity::class.java).putExtra(EXTRA_ID, id)
    }
}
