/*
 * Shows one EditText with OK and cancel buttons. OK checks the text and hands it on; cancel closes
 * without telling the listener. The listener decides whether the dialog closes. To reject a name
 * it calls setInputError and returns false, which leaves the dialog open with the text intact.
 * setInputFilters replaces whatever filters the input had.
 */
package app.gl.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * A one-line text input in an AlertDialog, coloured from the DALERT* prefs as ConfirmDialog reads
 * them. The input starts with initial and shows hint while empty. OK hands the text to the
 * listener, which closes the dialog by returning true. An empty text is refused with emptyError
 * as the input error; when emptyError is empty, an empty text goes to the listener like any other.
 */
class NameInputDialog(
    context: Context, private val listener: NameInputListener, initial: String, title: String,
    hint: String, private val emptyError: String
) {
    private val dialog: AlertDialog
    private val input: EditText

    init {
        val prefs = AppSettings.prefs
        val btnClr = prefs.getInt("DALERTBTNCLR", -15623962)
        val view = LayoutInflater.from(context).inflate(R.layout.name_input_dialog, null, false)
        view.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE))
        view.findViewById<TextView>(R.id.name_input_title).apply {
            text = title
            setTextColor(prefs.getInt("DALERTTITLECLR", -32768))
        }
        input = view.findViewById(R.id.name_input_text)
        input.setTextColor(prefs.getInt("DALERTTXTCLR", Color.BLACK))
        input.setText(initial)
        // Puts the cursor after the initial text rather than before it.
        input.setSelection(initial.length)
        input.hint = hint
        // The mask keeps the colour bits and only the top alpha bit, so an opaque text colour
        // gives the hint alpha 0x80. Opaque black becomes 0x80000000.
        input.setHintTextColor(prefs.getInt("DALERTTXTCLR", Color.BLACK) and 0x80FFFFFF.toInt())
        view.findViewById<Button>(R.id.name_input_ok).apply {
            setTextColor(btnClr)
            setOnClickListener { onOkClicked() }
        }
        view.findViewById<Button>(R.id.name_input_cancel).apply {
            setTextColor(btnClr)
            // The lambda reads dialog only when clicked, by which time init has assigned it below.
            setOnClickListener { dialog.cancel() }
        }
        dialog = AlertDialog.Builder(context).setView(view).create()
    }

    private fun onOkClicked() {
        val text = input.text.toString()
        // Only the exact empty string is refused; a text of spaces goes on to the listener.
        if (text.isEmpty() && emptyError.isNotEmpty()) {
            setInputError(emptyError)
            return
        }
        // When the listener returns false, the dialog stays open so the listener can show its own
        // error.
        if (listener.onNameConfirmed(text)) dialog.cancel()
    }

    fun setInputError(error: String) {
        input.error = error
    }

    fun setInputFilters(filters: Array<InputFilter>) {
        input.filters = filters
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        dialog.cancel()
    }

    interface NameInputListener {
        /** Returns true to close the dialog. */
        fun onNameConfirmed(text: String): Boolean
    }
}
