/*
 * Collects feedback and hands it to an email app through a chooser. With showContactForm set, the
 * constructor shows a themed dialog with a subject spinner and a body field, and its send button
 * runs onSendClicked. Otherwise it uses a MessageBox to ask whether to send the crash log. Both
 * paths end in sendReport, which builds the message and calls startEmailIntent; the error log is
 * attached only on the crash path.
 */
package feedback

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.MessageBox
import app.gl.dialogs.R
import java.io.File

/**
 * Email message sender
 */
class FeedbackDialog(private val context: Context, showContactForm: Boolean) {

    private var dialog: AlertDialog? = null
    /**
     * Set only when the contact form is shown; sendReport reads the spinner only on the non-crash
     * path.
     */
    private lateinit var subjectSpinner: Spinner
    private lateinit var bodyEditText: EditText

    init {
        if (showContactForm) {
            val contactView = LayoutInflater.from(context).inflate(R.layout.contact, null, false)
            // Theme preference 0 picks black text and the light dialog theme; any other value
            // picks white text and the dark theme.
            val textColor = if (AppSettings.prefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE
            subjectSpinner = contactView.findViewById(R.id.mail_subject)
            bodyEditText = contactView.findViewById(R.id.mail_body)
            val button = contactView.findViewById<Button>(R.id.email)
            button.setTextColor(textColor)
            populateSubjects()
            val builder = AlertDialog.Builder(context, if (AppSettings.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(contactView)
            contactView.findViewById<View>(R.id.email).setOnClickListener { onSendClicked(it) }
            dialog?.cancel()
            dialog = builder.create()
            dialog!!.show()
        } else {
            showCrashReportDialog()
        }
    }

    private fun dismissDialog() {
        dialog?.cancel()
    }

    private fun populateSubjects() {
        val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item,
                arrayOf<String>(context.getString(R.string.feedback), context.getString(R.string.bug_report), context.getString(R.string.other)))
        subjectSpinner.setAdapter(arrayAdapter)
    }

    private fun startEmailIntent(emails: Array<String>, subject: String, message: String, file: File?) {
        try {
            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps, while recipients,
            // subject and body travel as extras.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, emails)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, message)
            // Only an existing regular file is attached; otherwise the email goes without an
            // attachment.
            if (file != null && file.exists() && file.isFile) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            }
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email_via)))
        } catch (e: ActivityNotFoundException) {
            // Shown when no app can handle the intent; any other failure shows the generic error
            // toast.
            Toast.makeText(context, R.string.there_r_no_apps_for_send_email, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show()
        }

    }

    private fun onSendClicked(view: View) {

        val message = bodyEditText.text.toString()
        // An empty body flags the field with an error and returns, keeping the dialog open for
        // another try.
        if (message.length == 0) {
            bodyEditText.error = context.getString(R.string.email_cant_empty)
            return
        }
        dismissDialog()
        sendReport(message, false)
    }

    private fun showCrashReportDialog() {
        MessageBox(context, R.drawable.ic_info_black_48dp,
                R.string.send_crash_log, R.string.send_email, object: MessageBox.ResultListener {
            override fun onResult(result: Int) {
                // Any result sends the report; the crash-report string serves as both the subject
                // and the message's first line.
                sendReport(context.getString(R.string.crash_report), true)
            }
        }, null, 0)
    }


    private fun sendReport(subject: String, sendCrashlog: Boolean) {

        // The given text comes first, then OS release, app version and code, brand, model and API
        // level. On the contact path that text is the typed body and the spinner label becomes the
        // subject.
        val message = subject + "\n\n( Please don't remove this information,\n\n OS version : " + Build.VERSION.RELEASE +
                "\n App Version : " + context.getString(R.string.version) + "(" + context.getString(R.string.version_code) +
                ")\n Device Brand : " + Build.BRAND + "\n Device Model : " + Build.MODEL +
                "\n Device Api : " + Build.VERSION.SDK_INT + " )\n"
        if (sendCrashlog) {
            // A missing log file becomes null, so the email goes out without an attachment.
            var file: File? = File(context.getExternalFilesDir(null), ErrorLogger.instance.logFileName)
            if (!file!!.exists()) {
                file = null
            }
            startEmailIntent(arrayOf("feedback@mail.example"), subject, message, file)
            return
        }
        val selectedSubject = subjectSpinner.selectedItem as String
        startEmailIntent(arrayOf("feedback@mail.example"), selectedSubject, message, null)
    }
}
