/*
 * Tests choosing an icon pack on the IconPack screen. A fake pack is installed in the shadow
 * package manager under a theme category. It can optionally carry an appfilter.xml asset, zipped
 * into an apk, and a Resources object that resolves one drawable name. After the pack is picked,
 * the app list reloads. The tests then check the stored pack settings and the centre colour of the
 * app's icon, or that a pack with no appfilter sets the settings back to the default.
 */
package g.app.gl.al.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ListView
import app.bitmap.AppLoader
import app.bitmap.installApp
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPackageManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class IconPackTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pack = "com.example.bluepack"
    private val notes = "com.example.notes/com.example.notes.Main"

    /**
     * Installs an icon pack under a theme category. With [appfilter] it gets that text as its
     * assets/appfilter.xml, and a blue drawable "notes_blue"; without, it has no resources at all.
     */
    private fun installPack(appfilter: String?) {
        // The pack gets an installed package plus a labelled activity with a MAIN filter in the
        // themes category. With these it is expected to appear in the selector.
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pack
            applicationInfo = ApplicationInfo().apply { packageName = pack; nonLocalizedLabel = "Blue" }
        })
        val component = ComponentName(pack, "$pack.Main")
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = "Blue"
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory("org.adw.launcher.THEMES") })
        // Without an appfilter the method stops here, so the pack has no Resources registered at
        // all.
        if (appfilter == null) return
        // The appfilter text goes in as a zip entry so that an AssetManager can open it through
        // addAssetPath, as it would an apk's assets.
        val apk = File(context.cacheDir, "pack.apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/appfilter.xml"))
            it.write(appfilter.toByteArray())
        }
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        val drawableId = 0x7f080001
        // The Resources subclass answers getIdentifier with drawableId only for "notes_blue" of
        // type drawable in this pack. Every other lookup gets 0, the value the real method returns
        // when nothing is found.
        ShadowPackageManager.resources[pack] = object : Resources(assets, context.resources.displayMetrics, context.resources.configuration) {
            override fun getIdentifier(name: String, defType: String, defPackage: String) =
                if (defType == "drawable" && name == "notes_blue" && defPackage == pack) drawableId else 0
        }
        // A solid blue drawable is registered under that same id, so the icon's centre pixel can
        // be compared with Color.BLUE.
        pm.addDrawableResolution(pack, drawableId, ColorDrawable(Color.BLUE))
    }

    /** Opens IconPack from a running home, picks the pack in its list, and waits for the apps to load again. */
    private fun choosePack(): IconPack {
        // The home must be running first, because picking a pack reloads the app list that the
        // home loaded.
        installApp("com.example.notes", "com.example.notes.Main", "Notes")
        startHome()
        val activity = Robolectric.buildActivity(IconPack::class.java).setup().get()
        activity.showSelector(View(activity))
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // The list must hold two rows, with the installed pack at position 1.
        assertEquals(2, list.adapter.count)
        list.performItemClick(null, 1, 1)
        val progress = activity.findViewById<View>(R.id.progress_host)
        // The loop idles the main looper and sleeps in 20 ms steps until the progress view is
        // gone. It gives up after 20 seconds instead of hanging, and a timeout shows up as failed
        // assertions afterwards.
        val end = System.currentTimeMillis() + 20000
        while (progress.visibility != View.GONE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return activity
    }

    @Test
    fun aChosenPackGivesTheAppItsDrawableFromTheAppfilter() {
        installPack("<resources><item component=\"ComponentInfo{$notes}\" drawable=\"notes_blue\"/></resources>")
        choosePack()

        assertTrue(AppSettings.prefs.getBoolean("ICONPACK", false))
        assertEquals(pack, AppSettings.prefs.getString("ICONPACKPACKAGE", null))
        // Reads the centre pixel of the app's bitmap icon, which the blue drawable is expected to
        // fill.
        fun centre() = (AppSettings.appMap!![notes]!!.iconDrawable as BitmapDrawable).bitmap.run { getPixel(width / 2, height / 2) }
        assertEquals(Color.BLUE, centre())
        // The next start reads the apps from their stored copies, which keep the pack's icon.
        AppLoader(context)
        assertEquals(Color.BLUE, centre())
    }

    @Test
    fun aPackWithoutAnAppfilterTurnsThePackSettingBackToTheDefault() {
        installPack(null)
        choosePack()

        // ICONPACK is read with a default of true, so the assertion proves false was actually
        // stored. The package falls back to AppSettings.basePackage and the label to "Default".
        assertFalse(AppSettings.prefs.getBoolean("ICONPACK", true))
        assertEquals(AppSettings.basePackage, AppSettings.prefs.getString("ICONPACKPACKAGE", null))
        assertEquals("Default", AppSettings.prefs.getString("ICONPACKPACKAGELABEL", null))
    }
}
