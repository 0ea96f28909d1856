/*
 * Forwards a tapped adapter row to a callback as its AppItem, together with the row view and a
 * source string.
 */
package listeners

import android.view.View
import android.widget.AdapterView
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings

class AppItemClickListener(private val callback: AppClickCallback?) : AdapterView.OnItemClickListener {

    interface AppClickCallback {
        fun onAppSelected(item: AppItem, view: View, source: String)
    }

    private var source = ""

    /**
     * Takes the callback from AppSettings.appClickCallback. The primary constructor leaves source
     * empty, and a null callback throws at click time.
     */
    constructor(from: String) : this(AppSettings.appClickCallback) {
        source = from
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val appItem = parent.adapter.getItem(position) as AppItem
        callback!!.onAppSelected(appItem, view, source)
    }
}
