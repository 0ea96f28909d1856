/*
 * Constructing it at once shows a dark dialog with a grid of the activities queryIntentActivities
 * returns for the CREATE_SHORTCUT intent, sorted by label without regard to case. A tap cancels
 * the dialog and hands the entry's ComponentName and the which tag to the PickListener. Packages
 * listed in AppSettings.lockedPackages are copied at construction and, when AppSettings.locked is
 * false, their entries are left out of the grid.
 */
package app.gl.dialogs

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import java.util.Collections

class WidgetPicker(private val context: Context, private val listener: PickListener, private val which: String) {
    private var dialog: AlertDialog? = null
    /**
     * A copy, so later changes to AppSettings.lockedPackages don't reach an open picker.
     */
    private var hiddenPackages: MutableList<String>? = null

    /**
     * loadHiddenPackages must run first, since showDialog dereferences hiddenPackages with !!.
     */
    init {
        loadHiddenPackages()
        this.showDialog()
    }

    interface PickListener {
        fun onSelected(component: ComponentName, which: String)
    }

    private fun loadHiddenPackages() {
        hiddenPackages = ArrayList()
        // Throws NullPointerException when AppSettings.lockedPackages is null, which aborts
        // construction before any dialog appears.
        hiddenPackages!!.addAll(AppSettings.lockedPackages!!)
    }

    /**
     * Lists every activity that handles CREATE_SHORTCUT. Each item starts with widget = false and
     * always has a component.
     */
    private fun queryShortcutActivities(pm: PackageManager): MutableList<PickerEntry> {
        val apps = ArrayList<PickerEntry>()
        val widgetIntent = Intent("android.intent.action.CREATE_SHORTCUT")
        val rinfos = pm.queryIntentActivities(widgetIntent, 0)
        val iterator: Iterator<*> = rinfos.iterator()
        while (true) {
            while (iterator.hasNext()) {
                val rinfo = iterator.next() as ResolveInfo
                val info = rinfo.activityInfo
                val n = PickerEntry()
                n.label = info.loadLabel(pm).toString()
                n.component = ComponentName(info.packageName, info.name)
                var label: String
                try {
                    // Returns null when the icon resource can't be found, handled just below; if
                    // it throws, setPackageName is skipped and that entry keeps no package name.
                    n.icon = pm.getDrawable(info.packageName, info.iconResource, null)
                    label = info.loadLabel(pm).toString()
                    n.setPackageName(info.packageName)
                } catch (e: Exception) {
                }
                if (n.icon == null) {
                    n.icon = info.loadIcon(pm)
                }
                n.isWidget = false
                apps.add(n)
            }
            // Reached once the iterator is exhausted, so the outer loop runs a single time.
            return apps
        }
    }

    private fun showDialog() {
        if (dialog != null) {
            dialog!!.cancel()
        }
        val builder = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.widget_prev_original, null, false)
        layout.isClickable = false
        val wll = layout.findViewById<View>(R.id.widget_prev_original_title) as TextView
        wll.setText(R.string.tap_a_sh_to_select)
        builder.setView(layout)
        val gv = layout.findViewById<View>(R.id.widget_prev_img_gridView) as GridView
        val pm = context.packageManager
        val apps = queryShortcutActivities(pm)
        if (!AppSettings.locked) {
            // Matches are gathered and removed afterward because removing from apps while
            // iterating it would throw ConcurrentModificationException.
            val toRemove = ArrayList<PickerEntry>()
            val iterator: Iterator<*> = apps.iterator()
            while (iterator.hasNext()) {
                val n = iterator.next() as PickerEntry
                val c = n.component
                if (hiddenPackages!!.contains(c!!.packageName)) {
                    toRemove.add(n)
                }
            }
            apps.removeAll(toRemove)
        }
        // Case-insensitive: "alpha", "Beta", "gamma" stay in that order. Every label comes from
        // loadLabel().toString(), so the !! never fails.
        Collections.sort(apps) { n1, n2 -> n1.label!!.compareTo(n2.label!!, true) }
        gv.adapter = WidgetAdapter(apps, this, context)
        // dialog is assigned below before show(), so it is set by the time any item can be tapped.
        gv.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            dialog!!.cancel()
            val n = parent.adapter.getItem(position) as PickerEntry
            val c = n.component
            listener.onSelected(c!!, this@WidgetPicker.which)
        }
        dialog = builder.create()
        dialog!!.show()
    }

    /**
     * list is the same list handed to ArrayAdapter, so getView's list[position] matches
     * getItem(position); picker is kept to reach its context for inflation.
     */
    class WidgetAdapter internal constructor(internal val list: MutableList<PickerEntry>, internal val picker: WidgetPicker, context: Context) : ArrayAdapter<PickerEntry>(context, R.layout.widgetitem, list) {
        /**
         * Every position is its own view type, so a recycled view is only handed back for the same
         * position. A list needs one type at least, even when no app makes shortcuts.
         */
        override fun getViewTypeCount(): Int {
            return maxOf(count, 1)
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * Inflates only when no recycled view is given; icon and label are set on every call
         * either way.
         */
        override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
            var contentView = contentView
            if (contentView == null) {
                val inflater = LayoutInflater.from(picker.context)
                contentView = inflater.inflate(R.layout.widgetitem, null, false)
            }
            val iv = contentView!!.findViewById<View>(R.id.wimview) as ImageView
            val tv = contentView.findViewById<View>(R.id.wtxtview) as TextView
            iv.setImageDrawable(list[position].icon)
            tv.text = list[position].label
            return contentView
        }
    }
}
