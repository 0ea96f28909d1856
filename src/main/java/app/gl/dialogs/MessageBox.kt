/*
 * Shows a one-button alert at once when constructed, with an icon, a message and optional
 * auto-dismissal. Both the button and the timeout close the dialog and send the same message
 * resource id to the listener, so the listener cannot tell them apart. The icon tint and a hidden
 * section depend on whether the id is in the warning or the error list.
 */
package app.gl.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.bitmap.InstallerHelper

class MessageBox(
    context: Context, iconRes: Int, msgRes: Int, btnTxtRes: Int,
    listener: ResultListener, name: String?, timeoutSec: Int
) {
    private var dialog: AlertDialog?
    private val timeoutRunnable: Runnable = Runnable { onTimeout(listener, msgRes) }
    private val handler: Handler

    init {
        handler = InstallerHelper.createMainHandler()
        val builder = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.message_box, null, false)
        builder.setView(view)
        (view.findViewById<View>(R.id.message_box_img) as ImageView).setImageResource(iconRes)
        if (isWarningMessage(msgRes)) {
            (view.findViewById<View>(R.id.message_box_img) as ImageView).setColorFilter(
                -0xcfcfd0, PorterDuff.Mode.SRC_ATOP
            )
        } else if (isErrorMessage(msgRes)) {
            (view.findViewById<View>(R.id.message_box_img) as ImageView).setColorFilter(
                -0xcfcfd0, PorterDuff.Mode.SRC_ATOP
            )
            // Only error messages hide this section; warnings change only the icon tint.
            view.findViewById<View>(R.id.msg_box_augl_host)
                .visibility = View.GONE
        }
        // A non-null name replaces the message resource as the displayed text, but msgRes is still
        // what the listener receives.
        if (name != null) {
            (view.findViewById<View>(R.id.message_box_msg) as TextView).text = name
        }
        if (name == null) (view.findViewById<View>(R.id.message_box_msg) as TextView).setText(
            msgRes
        )
        (view.findViewById<View>(R.id.message_box_btn) as Button).setText(btnTxtRes)
        view.findViewById<View>(R.id.message_box_btn)
            .setOnClickListener { v -> onButtonClicked(listener, msgRes, v) }
        dismiss()
        dialog = builder.create()
        dialog?.show()
        // The timeout is given in seconds and converted to milliseconds, for example 5 becomes
        // 5000. Zero or a negative value never auto-closes.
        if (timeoutSec > 0) handler.postDelayed(timeoutRunnable, timeoutSec * 1000.toLong())
    }

    private fun onButtonClicked(listener: ResultListener, msgRes: Int, v: View) {
        handler.removeCallbacks(timeoutRunnable)
        dismiss()
        listener.onResult(msgRes)
    }

    private fun isErrorMessage(msgRes: Int): Boolean {
        return msgRes == R.string.rstr_error_file_corrupted || msgRes == R.string.bkup_error_file_size_max
                || msgRes == R.string.rstr_error_file_size_max || msgRes == R.string.rstr_error_valid_version
                || msgRes == R.string.rstr_error_unknown || msgRes == R.string.bkup_need_storage_permission
                || msgRes == R.string.bkup_error || msgRes == R.string.rstr_success
                || msgRes == R.string.bkup_saved_file
    }

    private fun isWarningMessage(msgRes: Int): Boolean {
        return msgRes == R.string.no_ges_detected_file_empty || msgRes == R.string.no_ges_detected_is_media_mounted ||
                msgRes == R.string.make_a_password_description || msgRes == R.string.free_trial_ends ||
                msgRes == R.string.goto_gesture_list_first
    }

    interface ResultListener {
        /** see [R.string] idd strings
         */
        fun onResult(msgResId: Int)
    }

    private fun onTimeout(listener: ResultListener, msgRes: Int) {
        // Does nothing if the dialog was already closed some other way, so the listener is not
        // called a second time.
        if (dialog == null || !dialog!!.isShowing) return
        dismiss()
        listener.onResult(msgRes)
    }

    /**
     * Uses cancel, so any cancel or dismiss listener on the dialog also runs. Exceptions are
     * ignored, for example when its window is already gone.
     */
    fun dismiss() {
        try {
            if (dialog != null) dialog!!.cancel()
        } catch (ignored: Exception) {
        }
    }

    /**
     * These setters only affect the dialog that is already shown, because the constructor creates
     * and shows it.
     */
    fun setCancelable(cancelable: Boolean) {
        if (dialog != null) dialog!!.setCancelable(cancelable)
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener) {
        if (dialog != null) dialog!!.setOnDismissListener(listener)
    }
}
