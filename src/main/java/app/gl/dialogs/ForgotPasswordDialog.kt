package app.gl.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.bitmap.DatabaseManager

/**
 * Asks the recovery question stored in LockDB `forgot` (an index into the built-in questions, or
 * the user's own text at index 4) and compares the trimmed answer with `forgotans`. A right answer
 * closes the dialog and calls onAnswerCorrect; a wrong one shows an error; cancel or back calls
 * onCancelled. It shows itself.
 */
class ForgotPasswordDialog(activity: Activity, private val listener: ForgotPasswordListener) {
    interface ForgotPasswordListener {
        fun onAnswerCorrect()
        fun onCancelled()
    }

    private val dialog: AlertDialog
    private var answered = false

    init {
        val questions = intArrayOf(R.string.what_is_your_fav_clr, R.string.your_fav_car, R.string.your_fav_food, R.string.your_dob)
        val db = DatabaseManager.instance
        db.openLockDb(activity)
        var question = ""
        db.lockDb.rawQuery("SELECT id,question FROM forgot", null).use {
            if (it.moveToNext()) question = if (it.getInt(0) in questions.indices) activity.getString(questions[it.getInt(0)]) else it.getString(1)
        }
        val answer = db.lockDb.rawQuery("SELECT answer FROM forgotans", null).use { if (it.moveToNext()) it.getString(0) else null }
        db.releaseLock()

        val prefs = AppSettings.prefs
        val view = activity.layoutInflater.inflate(R.layout.forgot_answer_dialog, null, false)
        view.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE))
        view.findViewById<TextView>(R.id.forgot_answer_title).setTextColor(prefs.getInt("DALERTTITLECLR", -32768))
        val questionView = view.findViewById<TextView>(R.id.forgot_answer_question)
        questionView.text = question
        questionView.setTextColor(prefs.getInt("DALERTTXTCLR", Color.BLACK))
        val answerField = view.findViewById<EditText>(R.id.forgot_answer_field)
        answerField.setTextColor(prefs.getInt("DALERTTXTCLR", Color.BLACK))
        answerField.setHintTextColor(prefs.getInt("DALERTTXTCLR", Color.BLACK) and 0x80FFFFFF.toInt())
        for (id in intArrayOf(R.id.forgot_answer_ok, R.id.forgot_answer_cancel)) {
            view.findViewById<Button>(id).setTextColor(prefs.getInt("DALERTBTNCLR", -15623962))
        }
        view.findViewById<View>(R.id.forgot_answer_cancel).setOnClickListener { dialog.cancel() }
        view.findViewById<View>(R.id.forgot_answer_ok).setOnClickListener {
            if (answer != null && answerField.text.toString().trim().equals(answer, ignoreCase = true)) {
                answered = true
                dialog.dismiss()
                listener.onAnswerCorrect()
            } else {
                answerField.error = activity.getString(R.string.wrong_answer)
            }
        }
        dialog = AlertDialog.Builder(activity).setView(view).create()
        dialog.setOnDismissListener { if (!answered) listener.onCancelled() }
        dialog.show()
    }

    fun dismiss() {
        answered = true
        dialog.dismiss()
    }
}
