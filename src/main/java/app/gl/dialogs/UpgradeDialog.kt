/*
 * Shows an upgrade prompt at once when constructed. Its colours come from stored preferences, with
 * fixed defaults when nothing is stored. Cancel only closes the dialog. Upgrade closes it and
 * opens the store listing: first through the store app's market scheme, then through the web page
 * if no app handles that scheme.
 */
package app.gl.dialogs

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

class UpgradeDialog(private val context: Context) {
    private var dialog: AlertDialog?

    init {
        val view =
            LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false)
        // Each colour is read from its own preference key, and the second argument is used when
        // that key is absent.
        val txtClr = AppSettings.prefs.getInt("DALERTTXTCLR", -0x1000000)
        val btnClr = AppSettings.prefs.getInt("DALERTBTNCLR", -0xee671a)
        val titleClr = AppSettings.prefs.getInt("DALERTTITLECLR", -0x8000)
        val bgClr = AppSettings.prefs.getInt("DALERTBKCLR", -0x1)
        view.setBackgroundColor(bgClr)
        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setTextColor(txtClr)
        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setText(R.string.augl_pro)
        (view.findViewById<View>(R.id.yes_no_alert_msg) as TextView).setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            14f
        )
        (view.findViewById<View>(R.id.yes_no_alert_title) as TextView).setText(
            R.string.aug_l_pro
        )
        (view.findViewById<View>(R.id.yes_no_alert_title) as TextView).setTextColor(
            titleClr
        )

        (view.findViewById<View>(R.id.yes_no_alert_ok) as Button).setTextColor(btnClr)
        (view.findViewById<View>(R.id.yes_no_alert_ok) as Button).setText(R.string.upgrade)
        (view.findViewById<View>(R.id.yes_no_alert_cancel) as Button).setText(R.string.alert_dia_name_cancel)
        (view.findViewById<View>(R.id.yes_no_alert_cancel) as Button).setTextColor(btnClr)
        // Both buttons cancel the same dialog. Only the upgrade button starts the store.
        view.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener { v -> onUpgradeClicked(v) }
        view.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener { v ->
            onCancelClicked(
                v
            )
        }
        dialog = AlertDialog.Builder(context).setView(view).create()
        dialog?.show()
    }

    private fun onUpgradeClicked(v: View) {
        dialog?.cancel()
        openPlayStore()
    }

    private fun onCancelClicked(v: View) {
        dialog?.cancel()
    }

    private fun openPlayStore() {
        val playStore =
            Uri.parse("market://details?id=com.example.pro")
        val playStoreIntent = Intent(Intent.ACTION_VIEW, playStore)
        // The store screen opens as a separate document in its own task and is not kept in the
        // back stack.
        playStoreIntent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            context.startActivity(playStoreIntent)
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.pro")))
        }
    }
}
