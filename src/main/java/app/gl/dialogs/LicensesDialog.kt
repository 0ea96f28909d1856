/*
 * Shows a themed list dialog naming four open-source components with their license text, and opens
 * each component's web page when its row is tapped. The constructor fills the title and license
 * arrays, attaches a LicenseAdapter that reads both arrays by position, then creates and shows the
 * dialog at once; OK cancels it. openUrl launches the browser and shows a toast when no activity
 * can handle the link.
 */
package app.gl.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class LicensesDialog(private val context: Context) {
    private var dialog: AlertDialog? = null

    init {
        // authors and titles are matched by index, and their order must match the positions
        // handled in the item click listener below.
        val authors = arrayOf(context.getString(R.string.android_support_lic),
                context.getString(R.string.color_picker_lic),
                context.getString(R.string.pattern_lic),
                context.getString(R.string.icons_from_lic)
        )
        val titles = arrayOf(
                context.getString(R.string.android_support_library),
                context.getString(R.string.colorpicker),
                context.getString(R.string.pattern_lock_view),
                context.getString(R.string.icons)
        )
        val view = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null, false)
        // A stored THEME of 0 gives black text, and any other value gives white to suit the dark
        // dialog theme.
        val textColor = if (AppSettings.prefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE
        view.findViewById<Button>(R.id.multiple_list_dialog_cancel).setTextColor(textColor)
        view.findViewById<Button>(R.id.multiple_list_dialog_cancel).text = context.getString(R.string.alert_dia_name_ok)
        view.findViewById<TextView>(R.id.multiple_list_dialog_title).setTextColor(textColor)
        view.findViewById<TextView>(R.id.multiple_list_dialog_title).text = context.getString(R.string.open_source_licences)
        // This layout's message area is not used here, so it is removed from the layout.
        view.findViewById<View>(R.id.multiple_list_dialog_msg).visibility = View.GONE
        view.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener {
            dialog!!.cancel()
        }
        val licenseAdapter = LicenseAdapter(authors, titles, textColor, context)
        view.findViewById<ListView>(R.id.multiple_list_dialog_listview).apply {
            divider = null
            adapter = licenseAdapter
            // Positions 0 to 3 follow the array order above; any other position does nothing.
            setOnItemClickListener { _, _, position, _ ->
                when (position) {
                    0 -> openUrl("https://developer.android.com/topic/libraries/support-library/")
                    1 -> openUrl("https://github.com/example-author/ambilwarna")
                    2 -> openUrl("https://github.com/example-maintainer/PatternLockView")
                    3 -> openUrl("https://github.com/google/material-design-icons")
                }
            }
        }
        dialog?.cancel()
        dialog = AlertDialog.Builder(context, if (AppSettings.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setView(view)
            .create()
        dialog!!.show()
    }

    private fun openUrl(url: String) {
        val uri = Uri.parse(url)
        // The flags open the page as a separate document and task that is dropped from history
        // once the user leaves it.
        val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        }
        try {
            context.startActivity(browserIntent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.there_r_no_apps_for_access_internet, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * licenses is also the backing list, so count is 4 and each position indexes titles the same
     * way.
     */
    private inner class LicenseAdapter constructor(private val licenses: Array<String>, private val titles: Array<String>, private val textColor: Int, context: Context) : ArrayAdapter<String>(context, R.layout.open_source_item, licenses) {
        /**
         * The same field is used in turn for the title view and then the license view within one
         * getView call.
         */
        private var textView: TextView? = null

        /**
         * With one view type per position and getViewTypeCount equal to count, rows are never
         * recycled across positions.
         */
        override fun getItemViewType(position: Int) = position

        override fun getView(position: Int, oldView: View?, parent: ViewGroup): View {
            val view = oldView ?: LayoutInflater.from(this@LicensesDialog.context).inflate(R.layout.open_source_item, null, false)
            textView = view.findViewById(R.id.open_source_title)
            textView!!.text = titles[position]
            textView!!.setTextColor(textColor)
            textView = view.findViewById(R.id.open_source_licence)
            textView!!.text = licenses[position]
            textView!!.setTextColor(textColor)
            return view
        }

        override fun getViewTypeCount() = count
    }
}
