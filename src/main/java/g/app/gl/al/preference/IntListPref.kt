/*
 * Stores the picked entry's index as an Int rather than the entry text. onSetInitialValue reads
 * the stored index (or the XML default) and shows the entry as the summary; onClick opens a
 * MultiListDialog on the entries, and a pick is checked by the change listener before it is
 * stored.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.ListPreference
import app.gl.dialogs.MultiListDialog

/**
 * A list of android:entries whose pick is stored as its index, an Int, as the home reads HOMEANIM,
 * PAGEANIM and FOLDERPOS; the summary is the picked entry.
 */
class IntListPref(context: Context, attrs: AttributeSet) : ListPreference(context, attrs) {
    private var index = 0

    /**
     * The XML default is read as an integer, 0 when it is absent.
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any = a.getInteger(index, 0)

    override fun onSetInitialValue(defaultValue: Any?) {
        // coerceIn keeps a stored index beyond the entries within the list.
        index = getPersistedInt(defaultValue as? Int ?: 0).coerceIn(0, entries.size - 1)
        summary = entries[index]
    }

    override fun onClick() {
        MultiListDialog(context, object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                // When the change listener refuses, the stored index and the summary stay as they
                // were.
                if (!callChangeListener(index)) return
                persistInt(index)
                this@IntListPref.index = index
                summary = entries[index]
            }

            override fun onDismissRequested(dialog: MultiListDialog) {}
        }, Array(entries.size) { entries[it].toString() }, index, key).show()
    }
}
