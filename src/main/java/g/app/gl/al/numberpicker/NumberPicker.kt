package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet

/** The vertical number picker of GridPickerDialog: the platform's, whose members its callers use. */
class NumberPicker(context: Context, attrs: AttributeSet?) : android.widget.NumberPicker(context, attrs)
