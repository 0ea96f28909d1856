/*
 * Drives the recovery-question dialog that PasswordActivity.forgotPattern builds. Selecting the
 * custom-question entry shows its input host and prefills it from the stored forgot row, and any
 * other entry hides that host.
 */
package g.app.gl.al.activity

import android.view.View
import android.widget.AdapterView

import app.bitmap.DatabaseManager.lockDb
import app.bitmap.isNotEmpty
import app.gl.dialogs.R

class ForgotQuestionListener(
    private val dialogView: View,
    private val activity: PasswordActivity
) : AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The last entry lets the user type an own question
        if (position == 4) {
            dialogView.findViewById<View>(R.id.forgot_qn_host).visibility = View.VISIBLE
            val cursor = lockDb.rawQuery("SELECT * FROM forgot", null)
            // Column 1 of forgot holds the custom question text, and isNotEmpty guards an empty
            // table before moveToNext.
            if (cursor.isNotEmpty && cursor.moveToNext()) {
                // forgotPattern assigns customQuestionField before it attaches this listener, so
                // the !! holds.
                activity.customQuestionField!!.setText(cursor.getString(1))
            }
            cursor.close()
        } else {
            dialogView.findViewById<View>(R.id.forgot_qn_host).visibility = View.GONE
        }
    }
}
