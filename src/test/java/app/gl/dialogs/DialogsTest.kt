package app.gl.dialogs

import android.app.AlertDialog
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val items = arrayOf("Home", "Drawer", "Gestures")

    private fun shown(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun clickRow(dialog: AlertDialog, position: Int) {
        val list = dialog.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    @Test
    fun tappedRowClosesTheListAndReportsItsIndexWithWhich() {
        var picked: Pair<Int, String>? = null
        MultiListDialog(activity, object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                picked = index to whichone
            }
            override fun onDismissRequested(dialog: MultiListDialog) {}
        }, items, 0, "events").show()
        val dialog = shown()
        clickRow(dialog, 2)
        assertEquals(2 to "events", picked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun multiSelectReportsTheRowsLeftCheckedWhenOkIsPressed() {
        var result: Pair<List<Int>, String>? = null
        MultiListDialog(activity, items, true) { _, positions, which -> result = positions to which }.show()
        val dialog = shown()
        // All rows start checked; a tap unchecks one, and a second tap on another checks it again.
        clickRow(dialog, 1)
        clickRow(dialog, 2)
        clickRow(dialog, 2)
        assertNull(result)
        dialog.findViewById<android.view.View>(R.id.multiple_list_dialog_cancel).performClick()
        assertEquals(listOf(0, 2) to "backup", result)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun emptyNameIsRefusedWithTheGivenErrorUnlessThatErrorIsEmpty() {
        val confirmed = ArrayList<String>()
        val listener = object : NameInputDialog.NameInputListener {
            override fun onNameConfirmed(text: String) = confirmed.add(text)
        }
        NameInputDialog(activity, listener, "", "Search key", "Enter search key", "Can't be empty").show()
        var dialog = shown()
        dialog.findViewById<android.view.View>(R.id.name_input_ok).performClick()
        assertEquals("Can't be empty", dialog.findViewById<EditText>(R.id.name_input_text).error)
        assertTrue(confirmed.isEmpty())
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.name_input_text).setText("ab")
        dialog.findViewById<android.view.View>(R.id.name_input_ok).performClick()
        assertEquals(listOf("ab"), confirmed)
        assertFalse(dialog.isShowing)

        // An empty emptyError lets the listener judge the empty name (a folder may be nameless).
        NameInputDialog(activity, listener, "Old", "Label", "Enter new label", "").show()
        dialog = shown()
        dialog.findViewById<EditText>(R.id.name_input_text).setText("")
        dialog.findViewById<android.view.View>(R.id.name_input_ok).performClick()
        assertEquals(listOf("ab", ""), confirmed)
        assertFalse(dialog.isShowing)
    }
}
