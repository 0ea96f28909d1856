/*
 * Stores one colour as a persisted int and shows it in a swatch, like the alpha-capable picker but
 * with OpaqueColorPickerDialog and no alpha adjustment. A click opens the dialog seeded with the
 * current colour. An accepted pick is stored in the colour field and persisted, then notifyChanged
 * rebinds the row so onBindViewHolder repaints the swatch.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import colorpicker.OpaqueColorPickerDialog
import app.gl.dialogs.R

@Suppress("unused")
class ColourPickerPreferenceNoAlpha(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    var colour: Int = 0

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInteger(index, 0)
    }

    /**
     * A null or non-Int default makes this cast throw; when restoring, the current colour (0 at
     * first) is the fallback.
     */
    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        if (restorePersistedValue) {
            colour = getPersistedInt(colour)
        } else {
            colour = defaultValue as Int
            persistInt(colour)
        }
    }

    init {
        widgetLayoutResource = R.layout.gl_clr_picker_pref
    }

    override fun onClick() {
        val dialog = OpaqueColorPickerDialog(context, colour, object : OpaqueColorPickerDialog.ColorPickedListener {
            override fun onColorPicked(dialog: OpaqueColorPickerDialog, color: Int) {
                // A false return from the change listener leaves both the stored value and the
                // swatch unchanged.
                if (callChangeListener(color)) {
                    colour = color
                    persistInt(colour)
                    notifyChanged()
                }
            }
        })
        dialog.show()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // A missing swatch view is tolerated and simply leaves the row unpainted.
        val pref = holder.findViewById(R.id.gl_clr_pref_widget_box)
        pref?.let {
            it.setBackgroundColor(colour)
            it.invalidate()
        }
    }
}
