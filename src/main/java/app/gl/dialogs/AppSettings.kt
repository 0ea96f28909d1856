/*
 * Process-wide launcher state kept in one object: prefs that initPrefs must set before any read,
 * app lists and maps that other code fills, the marker strings that class names carry, and
 * broadcast receivers. The receivers act through homeScreen, so with no running home they do
 * nothing, except that badge counts are still stored.
 */
package app.gl.dialogs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Environment
import androidx.preference.PreferenceManager
import app.bitmap.DatabaseManager
import app.cache.AppFileStore
import app.home.drag.ItemDao
import app.loader.LoadingLatches
import g.app.gl.al.LauncherController
import g.app.gl.al.activity.HomeActivity
import listeners.AppItemClickListener
import java.util.Calendar

/**
 * The launcher's shared state: its preferences, the app lists that AppLoader fills, the markers
 * that tell home items apart, and the icon caches.
 */
object AppSettings {
    /**
     * lateinit: reading it before initPrefs throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    fun initPrefs(context: Context) {
        // The application context is used so that the prefs object holds no activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }

    /** The application, set when it starts. */
    lateinit var augRepository: AUGApplication

    var apps: MutableList<AppItem>? = null
    var hiddenApps: MutableList<AppItem>? = null
    var drawerApps: MutableList<AppItem>? = null
    var pinnedApps: MutableList<AppItem>? = null
    /** Apps whose icon changes with the day; they are reloaded when the date changes. */
    var dynamicIconApps: MutableList<AppItem>? = null
    /**
     * Keyed as package, '/', class, which the removal handler below relies on.
     */
    var appMap: MutableMap<String, AppItem>? = null
    var ignoredNames: MutableList<String>? = null
    /** Packages of the hidden apps, left out of the pickers. */
    var lockedPackages: MutableList<String>? = null

    /** The running home screen, null while it does not run. */
    var homeScreen: LauncherController? = null
    var appClickCallback: AppItemClickListener.AppClickCallback? = null
    /** True while the hidden apps are revealed. */
    var locked = false

    /** Class name of a folder item. */
    val folderAction = "[FOLDER]"
    /** Prefix of the class name of an intent shortcut. */
    val plusMarker = "+"
    /** Prefix of the class name of a pinned shortcut. */
    val doublePlus = "++"
    /** Prefix of the class name of a widget. */
    val bangMarker = "!"
    /** The label of an item that shows its app's own label. */
    val bracketBang = "[!]"
    val homeKey = "home"
    val drawerKey = "drawer"

    var entries: MutableList<AppEntry>? = null
    val cachedEntries: MutableList<AppEntry> = ArrayList()
    var defaultIcon: Bitmap? = null
    val maxIcons = 4
    var gridWidth = 0
    var iconPackLoader: IconPackLoader? = null
    var basePackage = "g.app.gl.al"
    var folderCount = 0
    var selectedName: String? = null
    val pageLimit = 10
    /** Number of home pages, set when the page overview closes. */
    var pageCount = 0
    /** Space in dp that the home screen keeps beside its grid, and the drawer beside its own. */
    val homeReservedHeight = 40
    val drawerReservedHeight = 40

    /** Registered by the home screen, which reloads when a setting changes. */
    val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> homeScreen?.refresh() }

    /** "true" when [bytes] are free in the app's storage, "false" when not, else the storage state. */
    fun checkFreeSpace(context: Context, bytes: Long): String {
        val state = Environment.getExternalStorageState()
        // Any state other than mounted is returned as it is, such as "removed". When mounted,
        // asking for 1048576 bytes with 500000 usable in filesDir returns "false".
        if (state != Environment.MEDIA_MOUNTED) return state
        return (context.filesDir.usableSpace >= bytes).toString()
    }

    fun isAnimationEnabled() = prefs.getBoolean("ANIMATION", true)

    /**
     * While the home runs: a removed app leaves the lists, the stored app cache and the home
     * pages; an installed, updated or changed one makes the home load the lists again.
     */
    val appChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val home = homeScreen ?: return
            val pkg = intent.data?.schemeSpecificPart ?: return
            // Only a full removal is handled below; any other action reloads the lists, and
            // returning its result ends the method.
            if (intent.action != Intent.ACTION_PACKAGE_FULLY_REMOVED) return home.reloadApps()
            // startsWith("$pkg/") matches whole package names only: for pkg "com.a",
            // "com.a/com.a.Main" is removed but "com.ab/..." is not, and removeApp gets "com.a"
            // and "com.a.Main".
            appMap?.keys?.filter { it.startsWith("$pkg/") }?.forEach { LoadingLatches.instance.removeApp(pkg, it.substringAfter('/')) }
            AppFileStore.INSTANCE.deleteApp(pkg, false)
            ItemDao.INSTANCE.deleteItemsByPackage(pkg)
            FolderListLoader(context)
            home.rebuildHome()
        }
    }
    /** Apps on external storage came or went: the home loads the lists again. */
    val shortcutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            homeScreen?.reloadApps()
        }
    }
    /** The first screen-on of a new day loads again the icons that change with the day. */
    val screenOnReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            // Example: with TODAY_DATE 14 stored and day 15 today, a screen-on reloads; with no
            // dynamic icon apps nothing happens, whatever the date.
            if (!dynamicIconApps.isNullOrEmpty() && prefs.getInt("TODAY_DATE", -1) != today) homeScreen?.reloadApps()
        }
    }
    /**
     * The notification listener's broadcasts add or take one from a package's unread count, and
     * another app's BADGE_COUNT_UPDATE sets it. The folders that hold the package sum their apps
     * again, and the home shows the counts.
     */
    val badgeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The package comes from the notification listener's extra, else from the badge
            // broadcast's; without either the broadcast is ignored.
            val pkg = intent.getStringExtra("package") ?: intent.getStringExtra("badge_count_package_name") ?: return
            val count = UnreadCountStore.getUnreadCount(pkg)
            // Example: a count of 0 with NOTIFICATION_COUNT_REMOVED would give -1 and is stored as
            // 0; the count is stored even when no home runs.
            UnreadCountStore.setUnreadCount(pkg, when (intent.action) {
                "g.app.gl.al.NOTIFICATION_COUNT" -> count + 1
                "g.app.gl.al.NOTIFICATION_COUNT_REMOVED" -> count - 1
                else -> intent.getIntExtra("badge_count", 0)
            }.coerceAtLeast(0))
            val home = homeScreen ?: return
            // use closes each cursor; DISTINCT refreshes each folder once even if it holds the
            // package twice.
            DatabaseManager.instance.folderDb.rawQuery("SELECT DISTINCT id FROM folderapps WHERE pname=?", arrayOf(pkg)).use {
                while (it.moveToNext()) HomeActivity.updateDrawerFolderCount(it.getString(0))
            }
            // Only rows whose pageid is below -1 are refreshed as home folders.
            DatabaseManager.instance.viewDb.rawQuery("SELECT DISTINCT pageid FROM drag_drop_table WHERE pname=? AND pageid<-1", arrayOf(pkg)).use {
                while (it.moveToNext()) HomeActivity.updateHomeFolderCount(it.getString(0))
            }
            // Called after both folder passes, so the home shows the summed counts.
            home.onUnreadCountChanged()
        }
    }

    /** A cached folder icon; [label] is the folder's id. */
    class AppEntry {
        var icon: Drawable? = null
        var label: String? = null
        var hidden = false
    }
}
