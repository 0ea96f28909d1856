/*
 * Forwards a long-pressed adapter row to a callback as its AppItem, together with the row view and
 * a fixed action string.
 */
package listeners

import android.view.View
import android.widget.AdapterView
import app.gl.dialogs.AppItem

class AppItemLongClickListener(private val callback: AppLongClickCallback) : AdapterView.OnItemLongClickListener {

    private val longClickAction = "hide"

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val appItem = parent.adapter.getItem(position) as AppItem
        // The callback's return value decides whether the long press is consumed.
        return callback.onAppLongClick(appItem, view, longClickAction)
    }

    interface AppLongClickCallback {
        fun onAppLongClick(item: AppItem, v: View, action: String): Boolean
    }

}
