/*
 * Drives the wallpaper screen under Robolectric through a full pick-and-crop run. Each test writes
 * a 600×400 red PNG to the cache and starts the screen. It answers the pick request the screen
 * opens with that file, presses the crop button, then waits for the screen to finish. One test
 * checks that the system wallpaper takes the crop view's size. The other, run with the OWNER
 * extra, checks that an image file and a preference flag are written and that the rounded loader
 * reads the image back.
 */
package g.app.gl.al.activity

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import app.bitmap.RoundedImageLoader
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WallpaperSetTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun allowStorage() {
        // Runs before every test, so the screen finds its storage permission granted and external
        // storage reported as mounted.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /** Starts WallpaperSet, answers the picker it opens with a red picture, and presses the crop button. */
    private fun cropRedPicture(intent: Intent): WallpaperSet {
        val picture = File(context.cacheDir, "red.png")
        val red = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        picture.outputStream().use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = Robolectric.buildActivity(WallpaperSet::class.java, intent).setup().get()
        // Runs the work posted during setup, so the pick request has already been started when it
        // is read on the next line.
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picked file goes back as a file URI with RESULT_OK, the same as if a gallery had
        // answered.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        activity.onCropImageButton(activity.findViewById<View>(R.id.cp_img))
        // Cropping may finish off the main thread, so the loop drains the main looper every 20 ms
        // until the activity finishes or 20 seconds pass. After a timeout it returns anyway and
        // the assertions decide.
        val end = System.currentTimeMillis() + 20000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return activity
    }

    @Test
    fun theCropBecomesTheWallpaper() {
        val crop = cropRedPicture(Intent()).findViewById<View>(R.id.cp_img)

        // The crop is what the picture's view shows; the shadow keeps that bitmap, since recycled.
        val wallpaper = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        // Width and height are compared as one pair, so a mismatch shows both.
        assertEquals(crop.width to crop.height, wallpaper.width to wallpaper.height)
    }

    @Test
    fun theOwnerPictureIsSavedAndReadBackRound() {
        startHome()
        cropRedPicture(Intent().putExtra("which", "OWNER"))

        // The save and the later loadRoundedIcon call both name the image ownerimg.
        assertTrue(File(context.filesDir, "ownerimg").exists())
        assertTrue(AppSettings.prefs.getBoolean("OWNERIMG", false))
        assertNotNull(RoundedImageLoader().loadRoundedIcon(context, "ownerimg"))
    }
}
