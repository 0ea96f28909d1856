/*
 * Stores one colour as a persisted int and shows it as a swatch in the preference row's widget
 * area. A click opens ColorPickerDialog seeded with the current colour. The picked colour goes
 * through the change listener, gets its alpha raised for the card background key, and is saved.
 * The colour field links the three steps: onSetInitialValue fills it, the dialog callback replaces
 * it, and notifyChanged rebinds the row so onBindViewHolder paints the swatch.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import colorpicker.ColorPickerDialog
import app.gl.dialogs.R

@Suppress("unused")
class ColourPickerPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    var colour: Int = 0

    /**
     * An XML default that is missing falls back to 0, which is fully transparent black.
     */
    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInteger(index, 0)
    }

    /**
     * When restoring, the current colour (0 on first use) is the fallback if nothing is stored;
     * otherwise a null or non-Int default makes the cast throw.
     */
    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        if (restoreValue) {
            colour = getPersistedInt(colour)
        } else {
            colour = defaultValue as Int
            persistInt(colour)
        }
    }

    /**
     * This layout must contain the swatch view that onBindViewHolder looks up.
     */
    init {         widgetLayoutResource = R.layout.gl_clr_picker_pref
                   }

    override fun onClick() {
        val dialog = ColorPickerDialog(
            context, colour, object : ColorPickerDialog.ColorPickedListener {
                override fun onColorPicked(dialog: ColorPickerDialog, color: Int) {
                    // If a listener returns false, the pick is dropped: nothing is stored and the
                    // swatch keeps its old colour.
                    if (callChangeListener(color)) {
                        // Card backgrounds keep an alpha of at least 80
                        colour = if (key == "CARDBKGRNDCLR" && Color.alpha(color) <= 80) {
                            // For example, a picked alpha of 40 becomes 80 with the same RGB,
                            // while an alpha of 200 is kept.
                            Color.argb(80, Color.red(color), Color.green(color), Color.blue(color))
                        } else {
                            color
                        }
                        persistInt(colour)
                        notifyChanged()
                    }
                }
            }
        )
        dialog.show()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // If the widget layout lacks this id, the swatch is simply not painted.
        val pref = holder.findViewById(R.id.gl_clr_pref_widget_box)
        pref?.let {
            it.setBackgroundColor(colour)
            it.invalidate()
        }
    }
}
