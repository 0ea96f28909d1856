/*
 * Builds a dialog view with a ListView whose rows show the items, with optional icons and check
 * marks. Row taps and the single button go to one of two listener kinds. The private constructor
 * does all the work; the public ones only choose which title, icons, image, selection mark and
 * listener to pass. The checked array is the one state that rows and the button share: getView
 * reads it, onRowClicked flips it in multi-select mode, and onButtonClicked collects it.
 */
package app.gl.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

/**
 * A list in an AlertDialog, coloured from the DALERT* prefs as ConfirmDialog reads them.
 *
 * With a [Listener], a tap on a row closes the dialog, then reports the row's index with the given
 * which; the cancel button closes it and calls onDismissRequested. With a [MultiSelectListener],
 * rows toggle their check marks (all start checked) and the button, labelled OK, closes the dialog
 * and reports the checked indexes in list order, with which "backup" or "restore".
 */
class MultiListDialog private constructor(
    context: Context, private val listener: Listener?, title: String?, showSelected: Boolean,
    selected: Int, items: Array<String>, icons: ((ImageView, Int) -> Unit)?, image: Bitmap?, private val which: String,
    private val multiListener: MultiSelectListener?
) {
    /**
     * Assigned last in init, once the view is fully set up. Every way of closing goes through
     * cancel on it.
     */
    private val dialog: AlertDialog
    /**
     * In multi-select mode every row starts checked; otherwise only the selected index is, and
     * only with showSelected. Example: showSelected with selected 2 over four items gives false,
     * false, true, false. A selected of -1 marks none.
     */
    private val checked = BooleanArray(items.size) { multiListener != null || (showSelected && it == selected) }

    /** A plain list that marks the selected row. */
    constructor(context: Context, listener: Listener, items: Array<String>, selected: Int, which: String) :
            this(context, listener, null, true, selected, items, null, null, which, null)

    /** The apps' titles, each with its icon; marks the selected row. */
    constructor(context: Context, listener: Listener, apps: List<AppItem>, selected: Int, which: String) :
            this(context, listener, null, true, selected, Array(apps.size) { apps[it].title ?: "" },
                { view, i -> view.setImageDrawable(apps[i].iconDrawable) }, null, which, null)

    /** A titled list with an icon on each row; showSelected marks the selected row. */
    constructor(context: Context, listener: Listener, title: String, showSelected: Boolean, selected: Int,
                items: Array<String>, icons: IntArray, which: String) :
            this(context, listener, title, showSelected, selected, items, resources(icons), null, which, null)

    /** A list with an icon on each row under the given image. */
    constructor(context: Context, listener: Listener, items: Array<String>, icons: IntArray, image: Bitmap, which: String) :
            this(context, listener, null, false, -1, items, resources(icons), image, which, null)

    /** A list with an icon on each row and no listener: a tap only closes it. */
    constructor(context: Context, items: Array<String>, icons: IntArray) :
            this(context, null, null, false, -1, items, resources(icons), null, "", null)

    /** Several rows can be chosen; backupMode gives which "backup", else "restore". */
    constructor(context: Context, items: Array<String>, backupMode: Boolean, listener: MultiSelectListener) :
            this(context, null, null, false, -1, items, null, null, if (backupMode) "backup" else "restore", listener)

    init {
        val prefs = AppSettings.prefs
        val textClr = prefs.getInt("DALERTTXTCLR", Color.BLACK)
        val btnClr = prefs.getInt("DALERTBTNCLR", -15623962)
        val titleClr = prefs.getInt("DALERTTITLECLR", -32768)
        val view = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null, false)
        view.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE))
        val titleView = view.findViewById<TextView>(R.id.multiple_list_dialog_title)
        titleView.setTextColor(titleClr)
        // A null title hides the title row entirely rather than leaving it blank.
        if (title == null) titleView.visibility = View.GONE else titleView.text = title
        // The image view is made visible only when a bitmap is given. Otherwise it keeps the
        // visibility set in the layout.
        if (image != null) {
            view.findViewById<ImageView>(R.id.multiple_list_dialog_img).apply {
                setImageBitmap(image)
                visibility = View.VISIBLE
            }
        }
        val button = view.findViewById<Button>(R.id.multiple_list_dialog_cancel)
        button.setTextColor(btnClr)
        // In multi-select mode the button confirms, so it gets the OK label. Otherwise it keeps
        // the label from the layout.
        if (multiListener != null) button.setText(R.string.alert_dia_name_ok)
        button.setOnClickListener { onButtonClicked() }
        // Check marks are drawn in multi-select mode, and otherwise only with showSelected. A
        // plain tap list shows none.
        val marks = multiListener != null || showSelected
        val markAttr = if (multiListener != null) android.R.attr.listChoiceIndicatorMultiple else android.R.attr.listChoiceIndicatorSingle
        // Resolves the theme's multiple- or single-choice indicator to a drawable resource id,
        // which is 0 when the theme gives none. The typed array is recycled right after the read.
        val checkMark = context.obtainStyledAttributes(intArrayOf(markAttr)).run { getResourceId(0, 0).also { recycle() } }
        view.findViewById<ListView>(R.id.multiple_list_dialog_listview).apply {
            divider = null
            adapter = object : ArrayAdapter<String>(context, R.layout.multiple_list_item, items) {
                override fun getView(position: Int, oldView: View?, parent: ViewGroup): View {
                    // Rows are recycled, so every property below is set on every call, the check
                    // state included. Otherwise a reused row would keep the mark of the row it
                    // last showed.
                    val row = oldView ?: LayoutInflater.from(context).inflate(R.layout.multiple_list_item, parent, false)
                    val icon = row.findViewById<ImageView>(R.id.multiple_list_item_icon)
                    // The icon function is fixed for the dialog. So when it is null, every row
                    // hides its icon and none needs showing again.
                    if (icons == null) icon.visibility = View.GONE else icons(icon, position)
                    val text = row.findViewById<CheckedTextView>(R.id.multiple_list_item_text)
                    text.text = items[position]
                    text.setTextColor(textClr)
                    if (marks) text.setCheckMarkDrawable(checkMark)
                    text.isChecked = checked[position]
                    // Skips the check mark's state animation, so a recycled or redrawn row shows
                    // its mark at once.
                    text.jumpDrawablesToCurrentState()
                    return row
                }
            }
            // Here this is the ListView, so onRowClicked can reach its adapter to redraw the rows.
            setOnItemClickListener { _, _, position, _ -> onRowClicked(this, position) }
        }
        dialog = AlertDialog.Builder(context).setView(view).create()
    }

    /**
     * In multi-select mode a tap only flips that row and redraws the list; the dialog stays open
     * until the button is pressed.
     */
    private fun onRowClicked(listView: ListView, position: Int) {
        if (multiListener != null) {
            checked[position] = !checked[position]
            (listView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
            return
        }
        // Closed first, so the listener may open another dialog.
        dialog.cancel()
        // The index is the row's position in items, sent along with the which string given at
        // construction.
        listener?.onItemSelected(this, position, which)
    }

    /**
     * The dialog is cancelled before either listener runs, as with a row tap.
     */
    private fun onButtonClicked() {
        dialog.cancel()
        if (multiListener != null) {
            // Example: for items a, b, c with b unchecked, this reports [0, 2]. With all rows
            // unchecked it reports an empty list.
            multiListener.onItemsSelected(this, checked.indices.filter { checked[it] }, which)
        } else {
            listener?.onDismissRequested(this)
        }
    }

    fun show() {
        dialog.show()
    }

    /**
     * Closes the dialog without calling either listener.
     */
    fun dismiss() {
        dialog.cancel()
    }

    private companion object {
        /**
         * Turns drawable resource ids into the icon function. icons needs an entry for every row
         * index, or getView throws for the rows past its end.
         */
        fun resources(icons: IntArray): (ImageView, Int) -> Unit = { view, i -> view.setImageResource(icons[i]) }
    }

    /**
     * whichone echoes the which string given at construction, so one listener can serve several
     * dialogs.
     */
    interface Listener {
        fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String)
        fun onDismissRequested(dialog: MultiListDialog)
    }

    /**
     * As a fun interface, it can be passed as a lambda.
     */
    fun interface MultiSelectListener {
        fun onItemsSelected(dialog: MultiListDialog, positions: List<Int>, which: String)
    }
}
