/*
 * Builds a yes/no dialog from one shared layout and reports the user's choice through a
 * ResultListener. Each of the three constructors inflates the layout, styles it, wires OK and
 * cancel to companion handlers and creates the AlertDialog, but none shows it, so the caller calls
 * show() afterward. Either button cancels the dialog and then calls onResult with true for OK or
 * false for cancel, plus the which tag given to the constructor, so one listener can tell several
 * dialogs apart. The constructors differ in what they set: colors only; text and button labels on
 * a white background; or text and colors.
 */
package app.gl.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

class ConfirmDialog {
    /**
     * Set by every constructor, so dismiss, setCancelable and show, which dereference it with !!,
     * work on any constructed instance.
     */
    private var dialog: AlertDialog? = null
    private var listener: ResultListener? = null

    /**
     * Colors the message, title and both buttons from preferences but sets no text, so message and
     * title keep whatever the layout itself holds.
     */
    constructor(context: Context, listen: ResultListener, which: String, sp: SharedPreferences) {
        listener = listen
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        // Each key falls back to its default when the preference is absent; the six-argument
        // constructor reads the same four keys with the same defaults.
        val textClr = sp.getInt("DALERTTXTCLR", Color.BLACK)
        val btnclr = sp.getInt("DALERTBTNCLR", -15623962)
        val tclr = sp.getInt("DALERTTITLECLR", -32768)
        layout.setBackgroundColor(sp.getInt("DALERTBKCLR", Color.WHITE))
        var tv = layout.findViewById<View>(R.id.yes_no_alert_msg) as TextView
        tv.setTextColor(textClr)
        tv = layout.findViewById<View>(R.id.yes_no_alert_title) as TextView
        tv.setTextColor(tclr)
        var b = layout.findViewById<View>(R.id.yes_no_alert_ok) as Button
        b.setTextColor(btnclr)
        b = layout.findViewById<View>(R.id.yes_no_alert_cancel) as Button
        b.setTextColor(btnclr)
        layout.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener { onYesOther(this, which, it) }
        layout.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener { onNoOther(this, which, it) }
        if (dialog != null) {
            dialog!!.cancel()
        }
        dialog = AlertDialog.Builder(context).setView(layout).create()
    }

    /**
     * Takes the message before the title, the reverse of the six-argument constructor. No colors
     * are read from preferences; only the background is set, to white.
     */
    constructor(context: Context, listen: ResultListener, msg: String, title: String, which: String) {
        listener = listen
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        layout.setBackgroundColor(Color.WHITE)
        var tv = layout.findViewById<View>(R.id.yes_no_alert_msg) as TextView
        tv.text = msg
        tv = layout.findViewById<View>(R.id.yes_no_alert_title) as TextView
        tv.text = title
        var b = layout.findViewById<View>(R.id.yes_no_alert_ok) as Button
        // Picks the OK label from which. For the five notice tags, e.g. "wallpaper_exit", OK reads
        // got_it and cancel is hidden, leaving one button; an unknown tag falls to
        // give_permission.
        when (which) {
            "wallpaper_exit", "unread", "clear_data", "widget_picker", "wallpaper_not_exit" -> {
                b.setText(R.string.got_it)
                b = layout.findViewById<View>(R.id.yes_no_alert_cancel) as Button
                b.visibility = View.GONE
            }
            "free_trial" -> b.setText(R.string.goto_gesture_list)
            "accessibility" -> b.setText(R.string.enable)
            "admin_approve" -> b.setText(R.string.activate)
            "set_passwords", "make_password" -> b.setText(R.string.set_password)
            else -> b.setText(R.string.give_permission)
        }
        // Cancel is relabeled for every tag, hidden or not; for tags such as "set_passwords" it
        // reads exit, so that tag shows set_password beside exit.
        b = layout.findViewById<View>(R.id.yes_no_alert_cancel) as Button
        b.setText(R.string.alert_dia_name_cancel)
        when (which) {
            "no_usage_stats", "wallpaper_permission", "set_passwords", "no_draw_overlay", "wallpaper_permission_allow" -> b.setText(R.string.exit)
        }
        layout.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener { onYes(this, which, it) }
        layout.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener { onNo(this, which, it) }

        if (dialog != null) {
            dialog!!.cancel()
        }
        dialog = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(layout).create()
    }

    /**
     * Sets message and title text and colors them from the preference store db; title comes before
     * msg here.
     */
    constructor(context: Context, listen: ResultListener, title: String, msg: String, which: String, db: SharedPreferences) {
        listener = listen
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        val textClr = db.getInt("DALERTTXTCLR", Color.BLACK)
        val btnclr = db.getInt("DALERTBTNCLR", -15623962)
        val tclr = db.getInt("DALERTTITLECLR", -32768)
        layout.setBackgroundColor(db.getInt("DALERTBKCLR", Color.WHITE))
        var tv = layout.findViewById<View>(R.id.yes_no_alert_msg) as TextView
        tv.setTextColor(textClr)
        tv = layout.findViewById<View>(R.id.yes_no_alert_msg) as TextView
        tv.text = msg
        tv = layout.findViewById<View>(R.id.yes_no_alert_title) as TextView
        tv.text = title
        tv = layout.findViewById<View>(R.id.yes_no_alert_title) as TextView
        tv.setTextColor(tclr)
        var b = layout.findViewById<View>(R.id.yes_no_alert_ok) as Button
        b.setTextColor(btnclr)
        b = layout.findViewById<View>(R.id.yes_no_alert_cancel) as Button
        b.setTextColor(btnclr)
        layout.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener { onYesThird(this, which, it) }
        layout.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener { onNoThird(this, which, it) }
        if (dialog != null) {
            dialog!!.cancel()
        }
        dialog = AlertDialog.Builder(context).setView(layout).create()
    }

    /**
     * confirmed is true only for OK. Closing the dialog any other way, through dismiss() or the
     * back key while cancelable, never calls onResult.
     */
    interface ResultListener {
        fun onResult(dialog: ConfirmDialog, confirmed: Boolean, which: String)
    }

    fun dismiss() {
        dialog!!.cancel()
    }

    /**
     * Passing false stops the back key from closing the dialog, so the two buttons remain the only
     * way to get a result.
     */
    fun setCancelable(cancel: Boolean) {
        dialog!!.setCancelable(cancel)
    }

    fun show() {
        dialog!!.show()
    }

    companion object {
        /**
         * All six handlers behave alike: cancel first, then report, so the dialog is already
         * closed when the listener runs and may open another. The tapped view is not used.
         */
        private fun onYes(confirmDialog: ConfirmDialog, which: String, view: View) {
            confirmDialog.dialog!!.cancel()
            confirmDialog.listener!!.onResult(confirmDialog, true, which)
        }

        private fun onNo(confirmDialog: ConfirmDialog, which: String, view: View) {
            confirmDialog.dialog!!.cancel()
            confirmDialog.listener!!.onResult(confirmDialog, false, which)
        }

        private fun onYesOther(confirmDialog: ConfirmDialog, which: String, view: View) {
            confirmDialog.dialog!!.cancel()
            confirmDialog.listener!!.onResult(confirmDialog, true, which)
        }

        private fun onNoOther(confirmDialog: ConfirmDialog, which: String, view: View) {
            confirmDialog.dialog!!.cancel()
            confirmDialog.listener!!.onResult(confirmDialog, false, which)
        }

        private fun onYesThird(confirmDialog: ConfirmDialog, which: String, view: View) {
            confirmDialog.dialog!!.cancel()
            confirmDialog.listener!!.onResult(confirmDialog, true, which)
        }

        private fun onNoThird(confirmDialog: ConfirmDialog, which: String, view: View) {
            confirmDialog.dialog!!.cancel()
            confirmDialog.listener!!.onResult(confirmDialog, false, which)
        }
    }
}
