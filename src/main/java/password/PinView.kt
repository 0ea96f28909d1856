package password

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.gl.dialogs.R

/**
 * The PIN lock: a keypad of the digits, a delete key and an OK key that enters the typed digits.
 * Each key's tag is its label, the digits shown as dots above the keys.
 */
class PinView(context: Context) : LockView(context) {
    override val promptRes = R.string.lock_enter_pin
    override val wrongRes = R.string.lock_wrong_pin

    private val digits = StringBuilder()
    private val dotsView = TextView(context)
    private val keys = ArrayList<TextView>()
    private val pad = LinearLayout(context)

    init {
        pad.orientation = VERTICAL
        pad.gravity = Gravity.CENTER
        dotsView.gravity = Gravity.CENTER
        dotsView.textSize = 28f
        pad.addView(dotsView, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        val delete = context.getString(R.string.pin_delete)
        val ok = context.getString(R.string.alert_dia_name_ok)
        for (row in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(delete, "0", ok))) {
            val line = LinearLayout(context)
            for (label in row) {
                val key = TextView(context)
                key.text = label
                key.tag = label
                key.gravity = Gravity.CENTER
                key.textSize = 24f
                key.setOnClickListener { press(label, delete, ok) }
                keys.add(key)
                line.addView(key, LayoutParams(dp(80), dp(64)))
            }
            pad.addView(line, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        addEntryView()
    }

    override fun entryView(): View = pad

    override fun clearEntry() {
        digits.setLength(0)
        dotsView.text = ""
    }

    override fun onColorsChanged(text: Int) {
        dotsView.setTextColor(accent)
        for (key in keys) key.setTextColor(accent)
    }

    private fun press(label: String, delete: String, ok: String) {
        buzz()
        when (label) {
            delete -> if (digits.isNotEmpty()) digits.setLength(digits.length - 1)
            ok -> if (digits.isNotEmpty()) enter(digits.toString())
            else -> digits.append(label)
        }
        dotsView.text = "\u25CF".repeat(digits.length)
    }
}
