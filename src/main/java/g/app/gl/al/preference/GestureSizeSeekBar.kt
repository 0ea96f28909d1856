/*
 * Persists a gesture size chosen on a seek bar and previews it as a square image. onBindViewHolder
 * sets up the view in three steps: it sizes the preview host from a 15dp pixel maximum, sets the
 * image side to twice the stored size, and fills the label with the size as a percentage of that
 * maximum. Dragging only updates the label and preview. Only releasing the thumb writes the size
 * field and persists it, then notifyChanged rebinds the row with the new value.
 */
package g.app.gl.al.preference

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.gl.dialogs.R

class GestureSizeSeekBar(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    /**
     * Holds the value in seek bar progress units, which are pixels up to the 15dp maximum computed
     * in onBindViewHolder.
     */
    private var size: Int = 0

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInteger(index, 0)
    }

    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        if (restorePersistedValue) {
            size = getPersistedInt(size)
        } else {
            size = defaultValue as Int
            persistInt(size)
        }
    }

    init {
       layoutResource = R.layout.gesture_size_skbar
    }

    /**
     * Left empty because the seek bar in the custom layout handles all input.
     */
    override fun onClick() {

    }

    private fun dpToPx(context: Context, dp: Int): Int {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        // The result is truncated, not rounded: 15dp at a density of 2.625 gives 39.375, stored as
        // 39.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
    }

    override fun onBindViewHolder(view: PreferenceViewHolder) {
        super.onBindViewHolder(view)

        val hintView = view.findViewById(R.id.gesture_size_summary) as TextView
        val seekbar = view.findViewById(R.id.gesture_size_skbar) as SeekBar
        val imageView = view.findViewById(R.id.gesture_size_img) as ImageView
        val layoutView = view.findViewById(R.id.gesture_size_img_host)

        // The host is a square whose side is this maximum plus 10dp.
        val max = dpToPx(view.itemView.context, 15)
        val params = layoutView.layoutParams as LinearLayout.LayoutParams
        params.height = max + dpToPx(view.itemView.context, 10)
        params.width = params.height
        layoutView.layoutParams = params

        val previewParams = imageView.layoutParams as LinearLayout.LayoutParams
        // The preview side is twice the stored value; for example, a size of 20 gives a 40 by 40
        // pixel image.
        val height = size * 2
        previewParams.height = height
        previewParams.width = height
        imageView.layoutParams = previewParams

        seekbar.progress = size
        // Integer division sets the percentage: with size 20 and a max of 39, the label shows 20 *
        // 100 / 39 = 51.
        hintView.text = String.format(view.itemView.context.getString(R.string.size_of_gesture), (size * 100 / max))
        seekbar.max = max

        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Runs on every progress change, whether from the user or from code, and only
            // refreshes the label and preview without saving.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                hintView.text = String.format(seekBar.context.getString(R.string.size_of_gesture), (progress * 100 / max))
                previewParams.width = progress * 2
                previewParams.height = previewParams.width
                imageView.layoutParams = previewParams
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Saving waits for the thumb to be released, so a drag produces one write instead
                // of one per step.
                size = seekBar.progress
                persistInt(size)
                notifyChanged()
            }
        })
    }
}
