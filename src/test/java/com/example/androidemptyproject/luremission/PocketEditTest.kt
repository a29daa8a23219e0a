/*
 * Drives the new-pocket flow from MainActivity's pocket tab to the stored result under
 * Robolectric. It opens the tab, taps its add button and builds PocketEditActivity from the intent
 * that tap started. On that form it checks the validation toasts, loads the template checklist,
 * adds one item and drops another, then saves. It then checks the row in PocketStore, and checks
 * the pending list of the tab built at the start after a pause and resume.
 */
package com.example.androidemptyproject.luremission

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.mikan.PocketStore
import com.example.androidemptyproject.idleUntil
import com.example.androidemptyproject.ui.main.MainActivity
import com.example.androidemptyproject.ui.mikan.PocketEditActivity
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PocketEditTest {

    /**
     * Lists a view and all its descendants depth-first, each parent before its children, so rows
     * and fields added to the form at runtime can be found by type or text.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    @Test
    fun newPocketWithTemplateChecklistShowsInPocketTab() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.tab_discover).performClick()
        // The fragment's view is not there right after the tab click; requireView would throw
        // until it is.
        idleUntil { main.get().supportFragmentManager.findFragmentByTag("tag_pocket")?.view != null }
        val tab = main.get().supportFragmentManager.findFragmentByTag("tag_pocket")!!.requireView()
        tab.findViewById<View>(R.id.fab).performClick()
        val edit = Robolectric.buildActivity(PocketEditActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        val form = edit.findViewById<View>(R.id.form_container).tree()
        // Takes the first three text fields in tree order, so the form must keep title, note and
        // gear name in that order.
        val (title, note, gear) = form.filterIsInstance<TextInputEditText>()
        // Returns the latest toast, which may be left over from an earlier step, so its result is
        // only asserted where a new toast is expected.
        fun tap(text: String): String? = form.filterIsInstance<Button>().first { it.text == text }.performClick()
            .let { ShadowToast.getTextOfLatestToast() }
        val save = edit.findViewById<View>(R.id.btn_save)

        assertEquals("请填写标题", save.performClick().let { ShadowToast.getTextOfLatestToast() })
        assertEquals("请输入装备名称", tap(edit.getString(R.string.mikan_add)))
        tap(edit.getString(R.string.pocket_add_template))
        gear.setText("头灯")
        // "头灯" must already be in the template list loaded just before, so adding it again is
        // refused as a duplicate.
        assertEquals("已有该装备", tap(edit.getString(R.string.mikan_add)))
        gear.setText("鱼护")
        tap(edit.getString(R.string.mikan_add))
        // Walks the tree again because adding items rebuilt the form, then clicks the row holding
        // the "雨披" label rather than the label itself.
        edit.findViewById<View>(R.id.form_container).tree()
            .first { it.id == R.id.label && (it as TextView).text == "雨披" }.let { it.parent as View }.performClick()
        title.setText("夜钓")
        note.setText("带足电池")
        save.performClick()
        assertTrue(edit.isFinishing)

        val pocket = PocketStore.all().single()
        // The expected order is the template's items without "雨披", followed by the added "鱼护" at
        // the end.
        val expected = PocketStore.getTemplateItems() - "雨披" + "鱼护"
        assertEquals(listOf("夜钓", "带足电池", expected), listOf(pocket.title, pocket.note, pocket.items.map { it.name }))
        // The pause and resume make the tab read the store again, so the new pocket appears in it.
        main.pause().resume()
        val pending = tab.findViewById<RecyclerView>(R.id.list_pending)
        idleUntil { pending.findViewHolderForAdapterPosition(0) != null }
        assertEquals(expected.size, pending.adapter!!.itemCount)
        assertEquals(expected[0], pending.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text)
    }
}
