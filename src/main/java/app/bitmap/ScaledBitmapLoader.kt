/*
 * Decodes an image file into a Bitmap scaled down to fit the device's full physical screen size.
 * `loadScaledBitmap` checks that the file exists and picks the target size. `decodeScaled` first
 * reads only the image bounds, then has `calculateInSampleSize` choose a power-of-two sampling
 * factor before the real decode. High quality targets the whole screen with a starting factor of
 * 1. Low quality targets a square of half the screen height with a starting factor of 2.
 */
package app.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.view.WindowManager
import java.io.File

class ScaledBitmapLoader {
    /**
     * Returns the factor that `BitmapFactory` divides each image dimension by. Example for high
     * quality with a 3000x4000 image and a 2400x1080 target: 3000/2/1 = 1500 is not above 2400, so
     * the loop never runs and the factor stays 1. The same image in low quality with a 1200x1200
     * target starts at 2, and 3000/2/2 = 750 stops the loop, so the factor is 2.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int,
        isHighQuality: Boolean,
    ): Int {
        val height: Int = options.outHeight
        val width: Int = options.outWidth
        var inSampleSize: Int = 1
        if (isHighQuality) {
            inSampleSize = 1
        } else {
            inSampleSize = 2
        }
        if (height > reqHeight || width > reqWidth) {
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (height / 2 / inSampleSize > reqHeight && width / 2 / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun decodeScaled(
        filePath: String,
        actualWidth: Int,
        actualHeight: Int,
        isHighQuality: Boolean,
    ): Bitmap? {
        val options = BitmapFactory.Options()
        // With this flag set, the first decode only fills `outWidth` and `outHeight` for
        // `calculateInSampleSize` and allocates no pixels. It must be cleared before the second
        // decode.
        options.inJustDecodeBounds = true
        var finalBitmap: Bitmap? = null
        try {
            BitmapFactory.decodeFile(filePath, options)
            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight, isHighQuality)
            options.inJustDecodeBounds = false
            // Returns null if the file cannot be decoded. An `OutOfMemoryError` caught below also
            // leaves null.
            finalBitmap = BitmapFactory.decodeFile(filePath, options)
        } catch (e: OutOfMemoryError) {
            // Out of memory: no bitmap is returned
        }
        return finalBitmap
    }

    /**
     * `getRealSize` gives the full display size including system decorations, not just the app
     * window.
     */
    private fun getRealScreenSize(context: Context): Point {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.getDefaultDisplay()
        val size = Point()
        display.getRealSize(size)

        return size
    }

    fun loadScaledBitmap(filePath: String, context: Context, isHighQuality: Boolean): Bitmap? {
        val screenSize = getRealScreenSize(context)
        val width = screenSize.x
        val height = screenSize.y
        val imageFile = File(filePath)
        var bitmap: Bitmap? = null
        if (imageFile.exists()) {
            if (isHighQuality) {
                bitmap = decodeScaled(filePath, width, height, isHighQuality)
            } else {
                // Example: a 1080x2400 screen gives a 1200x1200 target here.
                bitmap = decodeScaled(filePath, height / 2, height / 2, isHighQuality)
            }
        }
        return bitmap
    }
}
