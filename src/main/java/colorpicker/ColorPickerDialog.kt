/*
 * Keeps the colour being picked as hue, saturation and value in hsv, plus a separate alpha; both
 * are seeded from the starting colour. Touch listeners on the hue bar, the square and the alpha
 * bar write into that state and call update. update tints the square to the hue, redraws the alpha
 * gradient and repaints the new-colour swatch. The colour property recombines the state on every
 * read, and the positive button reads it once more for the listener. withAlpha is applied in show,
 * so it must be set before show is called.
 */
package colorpicker

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import g.app.gl.al.clrpicker.SelectColourSqure

/**
 * The colour picker with alpha: a hue bar, the
 * saturation/value square of that hue, an alpha bar, and the old and new colours side by side. OK
 * reports the new colour to the listener; cancel reports nothing.
 */
class ColorPickerDialog(context: Context, color: Int, private val listener: ColorPickedListener) {
    interface ColorPickedListener {
        fun onColorPicked(dialog: ColorPickerDialog, color: Int)
    }

    /** Off for [OpaqueColorPickerDialog]: the alpha bar is hidden and the colour is opaque. */
    internal var withAlpha = true
    /**
     * Hue runs 0 to 360, saturation and value 0 to 1. The touch lambdas change this array in
     * place, so it is the single source of the picked colour.
     */
    private val hsv = FloatArray(3).also { Color.colorToHSV(color, it) }
    /**
     * Kept apart from hsv because HSVToColor takes alpha as its own argument.
     */
    private var alpha = Color.alpha(color)
    private val view = LayoutInflater.from(context).inflate(R.layout.colour_picker, null, false)
    private val square = view.findViewById<SelectColourSqure>(R.id.colour_picker_square)
    private val alphaBar = view.findViewById<View>(R.id.colour_picker_alpha)
    private val newColour = view.findViewById<View>(R.id.colour_picker_new)
    /**
     * With alpha off the colour is opaque whatever alpha holds: a stored alpha of 128 still gives
     * 255.
     */
    private val colour get() = Color.HSVToColor(if (withAlpha) alpha else 255, hsv)
    /**
     * THEME 0 picks the light device theme for the dialog; any other value picks the dark one.
     */
    private val dialog = AlertDialog.Builder(context,
        if (AppSettings.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setView(view)
        .setPositiveButton(R.string.alert_dia_name_ok) { _, _ -> listener.onColorPicked(this, colour) }
        .setNegativeButton(R.string.alert_dia_name_cancel, null)
        .create()

    init {
        view.findViewById<View>(R.id.colour_picker_old).setBackgroundColor(color)
        val hueBar = view.findViewById<View>(R.id.colour_picker_hue)
        // Red at the top and the bottom, the hues falling from 360 to 0 on the way down.
        hueBar.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            IntArray(7) { Color.HSVToColor(floatArrayOf(360f - 60f * it, 1f, 1f)) })
        // The top of the bar (y 0) is hue 360 and the bottom (y 1) is hue 0, so a touch halfway
        // down gives 180.
        onTouch(hueBar) { _, y -> hsv[0] = 360f * (1 - y) }
        // Saturation rises from left to right and value falls from top to bottom, so the top-right
        // corner is the full colour of the hue.
        onTouch(square) { x, y -> hsv[1] = x; hsv[2] = 1 - y }
        // The top is opaque and the bottom transparent: y 0.5 gives 127.5, truncated to 127.
        onTouch(alphaBar) { _, y -> alpha = (255 * (1 - y)).toInt() }
        update()
    }

    /** A touch on [bar] gives [set] its place as fractions, 0 to 1, of the bar's width and height. */
    @SuppressLint("ClickableViewAccessibility")
    private fun onTouch(bar: View, set: (Float, Float) -> Unit) = bar.setOnTouchListener { v, e ->
        set((e.x / v.width).coerceIn(0f, 1f), (e.y / v.height).coerceIn(0f, 1f))
        update()
        // Every touch is consumed, so the bar keeps receiving the moves of the same gesture.
        true
    }

    private fun update() {
        square.setHue(hsv[0])
        // Runs from the current hue fully opaque at the top to fully transparent at the bottom,
        // which matches the mapping of the alpha touch.
        alphaBar.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.HSVToColor(hsv), Color.HSVToColor(0, hsv)))
        newColour.setBackgroundColor(colour)
    }

    fun show() {
        // Read here rather than in init, because OpaqueColorPickerDialog turns withAlpha off only
        // after construction.
        alphaBar.visibility = if (withAlpha) View.VISIBLE else View.GONE
        // Repainted because withAlpha may have changed the colour since init's update.
        newColour.setBackgroundColor(colour)
        dialog.show()
    }

    fun dismiss() = dialog.dismiss()
}
