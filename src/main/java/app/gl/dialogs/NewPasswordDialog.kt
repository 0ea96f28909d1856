/*
 * Each call to show builds a fresh PatternView or PinView in a new dialog and cancels the previous
 * dialog. The callback passed to record runs a two-step check: the first entry of at least four
 * characters is kept, the next is compared with it, and only a match reaches the listener.
 */
package app.gl.dialogs

import android.app.Activity
import android.app.AlertDialog
import password.LockView
import password.PatternView
import password.PinView

/**
 * The entry of a new secret: a pattern drawn, or a PIN typed, in the lock
 * view of that kind, then once more the same. The listener gets it in the form the lock views
 * compare with. The caller dismisses the dialog once it has stored the secret.
 */
class NewPasswordDialog {
    interface NewPasswordListener {
        fun onPasswordEntered(newPassword: String)
    }

    private var dialog: AlertDialog? = null

    fun show(activity: Activity, listener: NewPasswordListener, pattern: Boolean, textColor: Int, bgColor: Int, paddingPx: Int) {
        val view: LockView = if (pattern) PatternView(activity) else PinView(activity)
        view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
        // This is local to each show call, so every dialog starts its confirmation afresh.
        var first: String? = null
        view.record(textColor, bgColor) { entry ->
            when {
                // A short entry is refused at either step, and any first entry already kept stays
                // as it was.
                entry.length < 4 -> view.showMessage(if (pattern) R.string.pattern_too_short else R.string.pin_too_short)
                first == null -> {
                    first = entry
                    view.showMessage(if (pattern) R.string.confirm_pattern else R.string.confirm_pin)
                }
                entry == first -> listener.onPasswordEntered(entry)
                else -> {
                    // A mismatch clears the first entry, so the next entry starts over as a new
                    // first one.
                    first = null
                    view.showMessage(R.string.password_mismatch)
                }
            }
        }
        view.showMessage(if (pattern) R.string.new_pattern else R.string.new_pin)
        dialog?.cancel()
        dialog = AlertDialog.Builder(activity).setView(view).create()
        dialog!!.show()
    }

    fun dismiss() {
        dialog?.cancel()
    }
}
