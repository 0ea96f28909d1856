/*
 * Reads the THEME preference again on every property access, so a settings change shows at the
 * next read with no reset needed. Each colour and resource property picks between two fixed
 * values, and widgetItemBackground is the card background under another name. The bitmap helpers
 * chain together: drawableToPngBytes renders any drawable to a bitmap and compresses it.
 * bytesToDrawable decodes such bytes back and returns null for null, empty or undecodable input.
 */
package app.gl.dialogs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream

/**
 * The look of the settings screens for the THEME preference (0 light, else dark), and the
 * conversions between drawables, bitmaps and stored PNG bytes.
 */
object ThemeHelper {
    private val isLight get() = AppSettings.prefs.getInt("THEME", 0) == 0

    val themeStyleRes get() = if (isLight) R.style.AppThemeforPrefW else R.style.AppThemeforPrefB
    val titleColor get() = if (isLight) 0xFF1198E6.toInt() else 0xFF202020.toInt()
    val backgroundColor get() = if (isLight) 0xFFF2F2F2.toInt() else 0xFF121212.toInt()
    /**
     * Goes through getTextColorForTheme, so callers holding a theme number get the same rule: 0
     * gives black, any other value white.
     */
    val textColor get() = getTextColorForTheme(AppSettings.prefs.getInt("THEME", 0))
    /** Background of the cards on the settings screens. */
    val cardBackgroundRes get() = if (isLight) R.drawable.card_white else R.drawable.card_black
    val widgetItemBackground get() = cardBackgroundRes

    fun getTextColorForTheme(theme: Int) = if (theme == 0) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()

    /** The action bar of a settings screen: the theme's title colour and a back arrow. */
    fun setupTitleView(activity: AppCompatActivity) {
        val bar = activity.supportActionBar ?: return
        bar.setBackgroundDrawable(ColorDrawable(titleColor))
        bar.setDisplayHomeAsUpEnabled(true)
    }

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A bitmap drawable gives back its own bitmap, not a copy.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // A drawable with no intrinsic size, such as a colour drawable reporting -1, gets a 1x1
        // bitmap instead of making createBitmap fail.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The bounds cover the whole canvas so the drawable fills it. This changes the drawable's
        // own bounds.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun decodeBitmap(bytes: ByteArray?): Bitmap? =
        if (bytes == null || bytes.isEmpty()) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    fun drawableToPngBytes(drawable: Drawable?): ByteArray? {
        if (drawable == null) return null
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    fun bytesToDrawable(context: Context, bytes: ByteArray?): Drawable? =
        decodeBitmap(bytes)?.let { BitmapDrawable(context.resources, it) }

    /**
     * Uses AppSettings.augRepository as the Context whose resources the drawable gets.
     */
    fun bytesToDefaultDrawable(bytes: ByteArray?): Drawable? = bytesToDrawable(AppSettings.augRepository, bytes)
}
