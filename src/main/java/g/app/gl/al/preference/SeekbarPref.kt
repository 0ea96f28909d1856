/*
 * Persists a gesture sensitivity chosen on a seek bar and shows it in the summary as ten times the
 * progress. onSetInitialValue loads the sensitivity field. onBindViewHolder copies it into the
 * seek bar and label. The listener updates the label while the user drags. It writes the new
 * progress back and persists it only when the thumb is released, then notifyChanged rebinds the
 * row.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.gl.dialogs.R

class SeekbarPref(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    private var sensitivity: Int = 0

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInteger(index, 0)
    }

    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        if (restorePersistedValue) {
            sensitivity = getPersistedInt(sensitivity)
        } else {
            sensitivity = defaultValue as Int
            persistInt(sensitivity)
        }
    }

    init {
        layoutResource = R.layout.seekbar_pref
    }

    /**
     * Empty because input comes only through the seek bar in the custom layout.
     */
    override fun onClick() {

    }

    override fun onBindViewHolder(view: PreferenceViewHolder) {
        super.onBindViewHolder(view)

        // The custom layout must use the platform summary id, because the non-null cast throws if
        // the view is missing.
        val hintView = view.findViewById(android.R.id.summary) as TextView
        val seekbar = view.findViewById(R.id.skbar) as SeekBar

        seekbar.progress = sensitivity
        // The label scales the stored value by ten; for example, a sensitivity of 5 is shown as
        // 50.
        hintView.text = String.format(view.itemView.context.getString(R.string.sensitivity_of_ges_on_home), (sensitivity * 10))

        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the label changes while dragging; the stored sensitivity stays as it was
                // until release.
                hintView.text = String.format(seekBar.context.getString(R.string.sensitivity_of_ges_on_home), (progress * 10))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Persisting on release gives one write per drag, and notifyChanged then rebinds
                // the row from the saved value.
                sensitivity = seekBar.progress
                persistInt(sensitivity)
                notifyChanged()
            }
        })
    }
}
