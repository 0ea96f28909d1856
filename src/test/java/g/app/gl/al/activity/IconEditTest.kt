/*
 * Tests renaming an item through IconEdit, both for an item on the home page and for one in the
 * drawer. IconEdit receives the package, class, source screen and item id as extras and opens a
 * name dialog. It stores the label either in the home's drag_drop_table row or in AppFileStore.
 * The running home is checked only after IconEdit has finished and been destroyed, so each test
 * tears it down before reading what the home shows.
 */
package g.app.gl.al.activity

import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.cache.AppFileStore
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.home.drag.HomeWorkspace
import app.home.drag.ItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class IconEditTest {
    private val pkg = "com.example.notes"
    private val cls = "com.example.notes.Main"

    /** Opens IconEdit for the item, as the item's menu does, and types [label] into its label dialog. */
    private fun editLabel(from: String, id: Int, vararg labels: String) = Robolectric.buildActivity(
        IconEdit::class.java,
        Intent().putExtra("packageName", pkg).putExtra("className", cls).putExtra("from", from).putExtra("id", id)
    ).setup().also { edit ->
        edit.get().findViewById<View>(R.id.icon_edit_label).performClick()
        // The dialog is looked up once, so every label is typed into that same dialog in turn. A
        // refused label leaves its error on this dialog's input.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        for (label in labels) {
            dialog.findViewById<EditText>(R.id.name_input_text).setText(label)
            dialog.findViewById<View>(R.id.name_input_ok).performClick()
        }
    }

    @Test
    fun aHomeItemKeepsItsNewLabelAndRefusesOneWithABracket() {
        installApp(pkg, cls, "Notes")
        val home = startHome()
        // The row is inserted after the home has started, so it is not on screen yet.
        DatabaseManager.instance.viewDb.insert("drag_drop_table", null, ContentValues().apply {
            put("id", 50); put("pageid", 0); put("x", 1); put("y", 0); put("spanx", 1); put("spany", 1)
            put("pname", pkg); put("cname", cls); put("label", AppSettings.bracketBang)
        })
        // The test expects onPageOverviewClosed(true) to rebuild the pages from the database,
        // which brings the new row onto page 0.
        home.onPageOverviewClosed(true)
        val page = home.findViewById<ViewPager>(R.id.home_pager).getChildAt(0) as HomeWorkspace
        fun shownLabel() = (0 until page.childCount).map { page.getChildAt(it) }.single { it.tag is ItemInfo }
            .findViewById<TextView>(R.id.item_app_label).text.toString()
        fun storedLabel() = DatabaseManager.instance.viewDb.rawQuery("SELECT label FROM drag_drop_table WHERE id=50", null)
            .use { it.moveToNext(); it.getString(0) }
        assertEquals("Notes", shownLabel())

        // "To [do]" contains brackets, which the dialog is expected to refuse.
        val edit = editLabel(AppSettings.homeKey, 50, "To [do]")
        val input = ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.name_input_text)
        // A refusal shows the custom_label_rule text as the input's error, and the stored row
        // keeps AppSettings.bracketBang.
        assertEquals(edit.get().getString(R.string.custom_label_rule), input.error)
        assertEquals(AppSettings.bracketBang, storedLabel())

        input.setText("To do")
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.name_input_ok).performClick()
        assertEquals("To do", storedLabel())
        // IconEdit is finished and taken through pause, stop and destroy before the home's shown
        // label is checked, and only then must the home show the new label.
        edit.get().finish()
        edit.pause().stop().destroy()
        assertEquals("To do", shownLabel())
    }

    @Test
    fun aDrawerItemKeepsItsNewLabelInTheFileStoreAndTheDrawerList() {
        installApp(pkg, cls, "Notes")
        startHome()

        // For a drawer item the id passed is 0 rather than a row id. The label is stored in
        // AppFileStore, keyed by package and class.
        val edit = editLabel(AppSettings.drawerKey, 0, "Jottings")
        assertEquals("Jottings", AppFileStore.INSTANCE.getAppDrawerLabel(pkg, cls))
        edit.get().finish()
        edit.pause().stop().destroy()
        // After IconEdit is gone, both the app map entry keyed "package/class" and the pinned list
        // must carry the new title.
        assertEquals("Jottings", AppSettings.appMap!!["$pkg/$cls"]!!.title)
        assertTrue(AppSettings.pinnedApps!!.any { it.title == "Jottings" })
    }
}
