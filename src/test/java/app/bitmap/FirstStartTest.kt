package app.bitmap

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import app.cache.AppFileStore
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import java.io.File

/** Installs an app with a launcher activity under Robolectric's package manager. */
fun installApp(pkg: String, cls: String, label: String) {
    val context = RuntimeEnvironment.getApplication()
    val pm = shadowOf(context.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
    })
    val component = ComponentName(pkg, cls)
    pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @Test
    fun freshInstallWritesDefaultsAndLoadsApps() {
        val context = RuntimeEnvironment.getApplication()
        installApp("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail", "Gmail")
        installApp("com.example.notes", "com.example.notes.Main", "Notes")

        DatabaseManager.instance.openAll(context)
        AppFileStore.INSTANCE.initPaths()
        SettingsMigrator(context, 1080, 1920).migrate(AppSettings.prefs.getString("VERSION", "0")!!, context.getString(R.string.version_code))

        assertEquals(context.getString(R.string.version_code), AppSettings.prefs.getString("VERSION", null))
        val swipes = HashMap<String, String>()
        DatabaseManager.instance.swipeDb.rawQuery("SELECT type,cname FROM swipe", null).use {
            while (it.moveToNext()) swipes[it.getString(0)] = it.getString(1)
        }
        assertEquals("g.app.gl.al.OPTIONS", swipes["longclick"])
        assertEquals("g.app.gl.al.HomeActivity.AllApps", swipes["swipeup"])
        assertEquals("g.app.gl.al.SWIPEPAGETOLEFT", swipes["swipeleft"])
        assertEquals("g.app.gl.al.SWIPEPAGETORIGHT", swipes["swiperight"])
        assertEquals(listOf(0), DatabaseManager.instance.viewDb.rawQuery("SELECT pageid FROM page_table", null).use {
            generateSequence { if (it.moveToNext()) it.getInt(0) else null }.toList()
        })
        // Only the default dock app that is installed gets a row.
        DatabaseManager.instance.viewDb.rawQuery("SELECT pname,x FROM drag_drop_table WHERE pageid=-1", null).use {
            assertEquals(1, it.count)
            it.moveToNext()
            assertEquals("com.google.android.gm", it.getString(0))
            assertEquals(0, it.getInt(1))
        }

        AppLoader(context)
        val notes = AppSettings.apps!!.single { it.folderId == "com.example.notes" }
        assertEquals("Notes", notes.title)
        assertTrue(AppSettings.appMap!!.containsKey("com.example.notes/com.example.notes.Main"))
    }

    @Test
    fun passwordDataIsClearedAndTheTablesResetAfterTheDatabasesWereClosed() {
        val context = RuntimeEnvironment.getApplication()
        val db = DatabaseManager.instance
        db.openAll(context)
        db.lockDb.execSQL("INSERT INTO lockedapps VALUES('com.example.notes')")
        db.swipeDb.execSQL("INSERT INTO swipe VALUES('doubletap','com.example.notes','com.example.notes.Main')")
        // Every holder lets go, which closes the databases and leaves their handles set.
        while (db.swipeDb.isOpen) db.releaseSwipe()

        db.clearPasswordData(context)
        db.resetAll(context, false)
        db.openAll(context)
        assertEquals(0, db.lockDb.rawQuery("SELECT * FROM lockedapps", null).use { it.count })
        assertEquals(0, db.swipeDb.rawQuery("SELECT * FROM swipe", null).use { it.count })
    }

    @Test
    fun anAppWithADayIconIsLoadedOnceOnALaterStartOfTheSameDay() {
        val context = RuntimeEnvironment.getApplication()
        val calendar = ComponentName("com.example.calendar", "com.example.calendar.Main")
        installApp(calendar.packageName, calendar.className, "Calendar")
        // A calendar app whose icon of each day is in an array of 31 or more drawables.
        val days = context.resources.getIdentifier("preloaded_drawables", "array", "android")
        val pm = shadowOf(context.packageManager)
        pm.addActivityIfNotPresent(calendar).metaData = Bundle().apply { putInt("com.google.android.calendar.dynamic_icons", days) }
        pm.addIntentFilterForActivity(calendar, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_CALENDAR); addCategory(Intent.CATEGORY_LAUNCHER)
        })
        ShadowPackageManager.resources[calendar.packageName] = context.resources
        DatabaseManager.instance.openAll(context)
        AppFileStore.INSTANCE.initPaths()

        AppLoader(context)
        AppLoader(context)
        assertEquals(1, AppSettings.dynamicIconApps!!.count { it.folderId == calendar.packageName })
        // The stored icons that the later start read are closed again.
        val files = context.filesDir.canonicalPath
        assertEquals(listOf<String>(), File("/proc/self/fd").listFiles()!!.map { it.canonicalPath }.filter { it.startsWith(files) })
    }
}
