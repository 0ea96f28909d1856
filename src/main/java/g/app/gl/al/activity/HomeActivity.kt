package g.app.gl.al.activity

import android.content.Context
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.content.res.Configuration
import android.graphics.Point
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.bitmap.DatabaseManager
import app.bitmap.StoragePaths
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.R
import app.gl.dialogs.UnreadCountStore
import app.home.drag.ItemDao
import app.home.drag.ItemInfo

/** The launcher's home screen. */
class HomeActivity : AppCompatActivity() {

    companion object {
        /** Hidden apps as "package/class", read from HideDB by [initialize]. */
        private val hiddenItems = HashSet<String>()
        private val hiddenPackages get() = hiddenItems.map { it.substringBefore('/') }

        private val context: Context get() = AppSettings.augRepository

        fun dpToPx(dp: Int) = Math.round(dp * context.resources.displayMetrics.density)

        val navHeight get() = AppSettings.prefs.getInt("NAVHEIGHT", 0)
        val cachedStatusBarHeight get() = AppSettings.prefs.getInt("STATUSHEIGHT", dpToPx(24))
        /** The inset above content drawn behind the status bar. */
        val bottomPadding get() = cachedStatusBarHeight

        fun navigationBarHeight(): Int {
            val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }

        fun isLandscape() = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        fun getScreenSize(): Point {
            val size = Point()
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
            return size
        }

        /** Reads the hidden apps again before the app list loads. */
        fun initialize() {
            val items = HashSet<String>()
            try {
                DatabaseManager.instance.hideDb.rawQuery("SELECT name,cla FROM hide", null).use {
                    while (it.moveToNext()) items.add(it.getString(0) + "/" + it.getString(1))
                }
            } catch (e: Exception) {
                ErrorLogger.instance.logError(e)
            }
            synchronized(hiddenItems) {
                hiddenItems.clear()
                hiddenItems.addAll(items)
            }
            AppSettings.lockedPackages = hiddenPackages.toMutableList()
        }

        /** True when the app is hidden, so that it belongs in the hidden list. */
        fun isFolderItem(pkg: String?, cls: String?) = synchronized(hiddenItems) { "$pkg/$cls" in hiddenItems }
        fun isHiddenItem(pkg: String?, cls: String?) = isFolderItem(pkg, cls)
        fun isInStoredList(pkg: String) = synchronized(hiddenItems) { pkg in hiddenPackages }
        fun isHiddenApp(pkg: String?) = synchronized(hiddenItems) { pkg in hiddenPackages }
        fun isHiddenApp2(pkg: String?) = isHiddenApp(pkg)
        fun isHiddenFolder(cls: String?) = synchronized(hiddenItems) { hiddenItems.any { it.substringAfter('/') == cls } }

        fun getCachedAppDetail(pkg: String?, cls: String?): AppItem? = AppSettings.appMap?.get("$pkg/$cls")

        /** The loaded app, else the installed activity read from the package manager. */
        fun getInstalledAppDetail(pkg: String, cls: String): AppItem? {
            getCachedAppDetail(pkg, cls)?.let { return it }
            return try {
                val info = context.packageManager.getActivityInfo(android.content.ComponentName(pkg, cls), 0)
                AppItem().apply {
                    folderId = pkg
                    setPackageName(cls)
                    title = info.loadLabel(context.packageManager).toString()
                    subtitle = title!!
                    iconDrawable = info.loadIcon(context.packageManager)
                    defaultIcon = iconDrawable
                    badgeIcon = iconDrawable
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Turns a home item that showed a drawer folder into a home folder holding that folder's
         * apps; the item's own row becomes the folder's row.
         */
        fun addAppToFolder(item: ItemInfo) {
            val folderId = ItemDao.INSTANCE.createFolder()
            DatabaseManager.instance.folderDb.rawQuery(
                "SELECT pname,cname FROM folderapps WHERE id=? ORDER BY position", arrayOf(item.packageName)
            ).use {
                while (it.moveToNext()) {
                    val app = ItemInfo()
                    app.packageName = it.getString(0)
                    app.className = it.getString(1)
                    app.label = AppSettings.bracketBang
                    ItemDao.INSTANCE.saveItem(app)
                    ItemDao.INSTANCE.moveItemToFolder(app, folderId)
                }
            }
            item.packageName = folderId
            ItemDao.INSTANCE.updateItem(item)
        }

        private fun gestureFile(context: Context) = context.filesDir.toString() + StoragePaths.instance.directory

        /** Builds the default home gestures once. */
        fun migrateGesturesIfNeeded() {
            if (AppSettings.prefs.getBoolean("ADDED_GESTURES", false)) return
            prepare(context)
            AppSettings.prefs.edit().putBoolean("ADDED_GESTURES", true).apply()
        }

        /**
         * Adds the default home gestures, one stroke for each of the launcher's own actions: up opens
         * the drawer, left and right turn the page, down shows the home menu.
         */
        fun prepare(context: Context) {
            val library = GestureLibraries.fromFile(gestureFile(context))
            library.load()
            val actions = listOf(
                Triple(R.string.app_drawer, "g.app.gl.al.HomeActivity.AllApps", floatArrayOf(0f, 1f, 0f, 0f)),
                Triple(R.string.page_left, "g.app.gl.al.SWIPEPAGETOLEFT", floatArrayOf(1f, 0f, 0f, 0f)),
                Triple(R.string.page_right, "g.app.gl.al.SWIPEPAGETORIGHT", floatArrayOf(0f, 0f, 1f, 0f)),
                Triple(R.string.show_option, "g.app.gl.al.OPTIONS", floatArrayOf(0f, 0f, 0f, 1f))
            )
            for ((label, action, line) in actions) {
                val key = "/OnAUG?!/" + context.getString(label) + "[!na]g.app.gl.al[!cln]" + action
                if (library.gestureEntries.contains(key)) continue
                val points = ArrayList<GesturePoint>()
                for (i in 0..10) {
                    val t = i / 10f
                    points.add(GesturePoint(200 * (line[0] + (line[2] - line[0]) * t), 200 * (line[1] + (line[3] - line[1]) * t), i * 20L))
                }
                library.addGesture(key, Gesture().apply { addStroke(GestureStroke(points)) })
            }
            library.save()
        }

        /** Drops, off the UI thread, the home gestures that open the drawer folder [folderId]. */
        fun migrateGesturesAsync(context: Context, folderId: String?) {
            Thread {
                val library = GestureLibraries.fromFile(gestureFile(context))
                if (!library.load()) return@Thread
                val target = "[!na]" + folderId + "[!cln]" + AppSettings.folderAction
                library.gestureEntries.filter { it.contains(target) }.forEach { library.removeEntry(it) }
                library.save()
            }.start()
        }

        /** Sums the unread counts of a drawer folder's apps into the folder's count. */
        fun updateFolderSize(folderId: String) =
            updateCount(folderId, DatabaseManager.instance.folderDb, "SELECT pname FROM folderapps WHERE id=?")

        /** Sums the unread counts of a home folder's apps into the folder's count. */
        fun updatePageSize(folderId: String) =
            updateCount(folderId, DatabaseManager.instance.viewDb, "SELECT pname FROM drag_drop_table WHERE pageid=?")

        private fun updateCount(folderId: String, db: android.database.sqlite.SQLiteDatabase, query: String) {
            var count = 0
            db.rawQuery(query, arrayOf(folderId)).use {
                while (it.moveToNext()) {
                    val pkg = it.getString(0) ?: continue
                    if (AppSettings.prefs.getBoolean("UNREADCOUNT_$pkg", true)) count += UnreadCountStore.getUnreadCount(pkg)
                }
            }
            UnreadCountStore.setUnreadCount(folderId, count)
        }
    }
}
