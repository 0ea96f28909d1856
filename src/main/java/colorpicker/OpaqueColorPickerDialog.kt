package colorpicker

import android.content.Context

/** The colour picker without alpha (also imported as s1.ActionHandler): the picked colour is opaque. */
class ActionHandler(context: Context, color: Int, listener: AppsColorListener) {
    interface AppsColorListener {
        fun onColorPicked(dialog: ActionHandler, color: Int)
    }

    private val picker = ColorPickerDialog(context, color, object : ColorPickerDialog.ColorPickedListener {
        override fun onColorPicked(dialog: ColorPickerDialog, color: Int) = listener.onColorPicked(this@ActionHandler, color)
    }).apply { withAlpha = false }

    fun show() = picker.show()
}
