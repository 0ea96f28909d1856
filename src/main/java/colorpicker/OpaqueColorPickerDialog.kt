/*
 * Wraps ColorPickerDialog with its alpha switched off and relays the picked colour to its own
 * listener, passing itself rather than the inner dialog.
 */
package colorpicker

import android.content.Context

/** The colour picker without alpha: the picked colour is opaque. */
class OpaqueColorPickerDialog(context: Context, color: Int, listener: ColorPickedListener) {
    interface ColorPickedListener {
        fun onColorPicked(dialog: OpaqueColorPickerDialog, color: Int)
    }

    private val picker = ColorPickerDialog(context, color, object : ColorPickerDialog.ColorPickedListener {
        override fun onColorPicked(dialog: ColorPickerDialog, color: Int) = listener.onColorPicked(this@OpaqueColorPickerDialog, color)
    }).apply { withAlpha = false }

    fun show() = picker.show()
}
