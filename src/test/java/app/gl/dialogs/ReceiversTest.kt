/*
 * Checks what the home screen shows after the launcher's broadcast and notification receivers run
 * under Robolectric. Each test installs apps with installApp and starts the home activity. It then
 * posts notifications by hand, sends a badge, package or screen-on broadcast, and idles the main
 * looper so the queued work runs. Last, it reads the drawer's first grid page, the home pager,
 * AppSettings or the ViewDB table. Tests that trigger a reload of the app lists wait on
 * LoadingLatches between two idles, because the drawer is updated only after that load finishes.
 */
package app.gl.dialogs

import android.app.Notification
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.home.drag.ItemDao
import app.home.drag.ItemInfo
import app.loader.LoadingLatches
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.activity.startHome
import g.app.gl.al.drawer.DrawerGrid
import g.app.gl.al.notification.NotificationListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    /**
     * A getter rather than a stored value, so every use returns the application of the test that
     * is running now.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** ReceiverRegistry registers once per JVM, but each test has a new application. */
    @Before
    fun registerReceivers() {
        // The badge receiver shows up among this application's registered receivers only if
        // registration reached it; finding it means there is nothing to do.
        if (shadowOf(context).registeredReceivers.none { it.broadcastReceiver === AppSettings.badgeReceiver }) {
            // Clears the private static registered flag by reflection so register() runs again for
            // this application; setBoolean accepts null as the target only because the field is
            // static.
            ReceiverRegistry::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
            ReceiverRegistry.instance.register(context)
        }
    }

    /**
     * Runs every task already queued on the main looper, including broadcast deliveries and the UI
     * updates they post; each check after a send depends on it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The drawer holds a ViewPager whose first child is the GridView of the drawer's first page;
     * only that page is read.
     */
    private fun drawerGrid(home: HomeActivity) =
        (home.findViewById<DrawerGrid>(R.id.grid).getChildAt(0) as ViewPager).getChildAt(0) as GridView

    /**
     * Titles in adapter order; drawerCount uses a title's index as a child index, which matches
     * while the grid shows its items from position 0.
     */
    private fun drawerLabels(home: HomeActivity) = drawerGrid(home).let { grid ->
        (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppItem).title }
    }

    /**
     * Returns the count view inside the grid cell of the app titled [label]; a label not in the
     * grid gives index -1, so getChildAt yields no view.
     */
    private fun drawerCount(home: HomeActivity, label: String): TextView {
        val grid = drawerGrid(home)
        return grid.getChildAt(drawerLabels(home).indexOf(label)).findViewById(R.id.item_app_count)
    }

    /**
     * Only [pkg] and [id] vary between calls. The removals below pass a new object with the same
     * pair, so the listener has to match a removed notification by what it holds rather than by
     * object identity.
     */
    private fun notification(pkg: String, id: Int) =
        StatusBarNotification(pkg, pkg, id, null, 10001, 0, Notification().apply { number = 1 }, Process.myUserHandle(), null, 0L)

    /**
     * The broadcast another app sends to set its own count: the package name and the count travel
     * as these two extras.
     */
    private fun setBadge(pkg: String, count: Int) = context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
        .putExtra("badge_count_package_name", pkg).putExtra("badge_count", count))

    /**
     * Two posts from one package show 2, an app with none keeps its count GONE, and removing the
     * posts one by one goes to 1 and then hides the count.
     */
    @Test
    fun aNotificationShowsACountOnTheDrawerIconUntilItGoes() {
        installApp("com.example.chat", "com.example.chat.Main", "Chat")
        installApp("com.example.mail", "com.example.mail.Main", "Mail")
        val home = startHome()
        // The listener service is built directly, and its callbacks are called by hand as the
        // system would deliver them.
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onNotificationPosted(notification("com.example.chat", 1))
        listener.onNotificationPosted(notification("com.example.chat", 2))
        idle()
        assertEquals(View.VISIBLE, drawerCount(home, "Chat").visibility)
        assertEquals("2", drawerCount(home, "Chat").text)
        assertEquals(View.GONE, drawerCount(home, "Mail").visibility)
        // Another app's notification with the same id counts for that app.
        listener.onNotificationPosted(notification("com.example.mail", 1))
        idle()
        assertEquals("1", drawerCount(home, "Mail").text)

        // Removing one of two notifications leaves a count of 1 instead of clearing it.
        listener.onNotificationRemoved(notification("com.example.chat", 1))
        idle()
        assertEquals("1", drawerCount(home, "Chat").text)
        listener.onNotificationRemoved(notification("com.example.chat", 2))
        idle()
        assertEquals(View.GONE, drawerCount(home, "Chat").visibility)
    }

    /**
     * A badge broadcast sets the count shown, and turning off the app's UNREADCOUNT_ preference,
     * whose key ends in the package name, hides it once the home is told.
     */
    @Test
    fun anotherAppSetsItsCountUnlessItsSwitchIsOff() {
        installApp("com.example.sms", "com.example.sms.Main", "Sms")
        val home = startHome()
        setBadge("com.example.sms", 5)
        idle()
        assertEquals("5", drawerCount(home, "Sms").text)

        // commit() writes synchronously, so the switch is stored before onUnreadCountChanged reads
        // it.
        AppSettings.prefs.edit().putBoolean("UNREADCOUNT_com.example.sms", false).commit()
        // The test calls the home's change hook itself; the idle after it lets the drawer redraw
        // before the count's visibility is read.
        home.onUnreadCountChanged()
        idle()
        assertEquals(View.GONE, drawerCount(home, "Sms").visibility)
    }

    /**
     * A home-page folder's count is the sum of its apps' counts: 2 + 3 = 5.
     */
    @Test
    fun aHomeFolderShowsTheSumOfItsAppsCounts() {
        val home = startHome()
        val dao = ItemDao.INSTANCE
        // The folder item saved below keeps this id in packageName, with AppSettings.folderAction
        // as its className; the lookup at the end finds its view by that id.
        val folderId = dao.createFolder()
        for (pkg in listOf("com.example.one", "com.example.two")) {
            // Each app is saved first and then moved, so moveItemToFolder always gets an item that
            // is already stored.
            val app = ItemInfo().apply { packageName = pkg; className = "$pkg.Main"; label = AppSettings.bracketBang }
            dao.saveItem(app)
            dao.moveItemToFolder(app, folderId)
        }
        dao.saveItem(ItemInfo().apply { packageName = folderId; className = AppSettings.folderAction; label = "Folder"; spanX = 1; spanY = 1 })
        // Items saved straight through ItemDao are not on screen yet; this call lays the home out
        // again so the folder's view exists before the counts arrive.
        home.onHomeSizesChanged(true)
        setBadge("com.example.one", 2)
        setBadge("com.example.two", 3)
        idle()
        val page = home.findViewById<ViewPager>(R.id.home_pager).getChildAt(0) as ViewGroup
        // single() fails the test unless exactly one child of the first page carries the folder's
        // ItemInfo.
        val folder = (0 until page.childCount).map { page.getChildAt(it) }.single { (it.tag as? ItemInfo)?.packageName == folderId }
        assertEquals("5", folder.findViewById<TextView>(R.id.item_app_count).text)
    }

    @Test
    fun installingAnAppAddsItToTheDrawer() {
        installApp("com.example.alpha", "com.example.alpha.Main", "Alpha")
        val home = startHome()
        // Installed after the home has started, so only the package-added broadcast can bring it
        // into the drawer.
        installApp("com.example.fresh", "com.example.fresh.Main", "Fresh")
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")))
        idle()
        // The broadcast starts a load that the test waits for on the latch; the second idle runs
        // the drawer update that the load posts afterwards.
        LoadingLatches.instance.awaitLoadLatch()
        idle()
        assertEquals(listOf("Alpha", "Fresh"), drawerLabels(home))
    }

    /**
     * A fully-removed broadcast takes the app out of the drawer, off page 0, out of
     * AppSettings.appMap and out of ViewDB's drag_drop_table.
     */
    @Test
    fun removingAnAppTakesItOutOfTheDrawerAndOffTheHomePage() {
        installApp("com.example.alpha", "com.example.alpha.Main", "Alpha")
        installApp("com.example.notes", "com.example.notes.Main", "Notes")
        // Writes a home item for Notes at page 0, cell (1,0) before the first start, so it loads
        // as a saved item. The columns must match the launcher's own table, and IF NOT EXISTS lets
        // this run whether or not the table has been made yet.
        context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);")
            it.insert("drag_drop_table", null, ContentValues().apply {
                put("id", 50); put("pageid", 0); put("x", 1); put("y", 0); put("spanx", 1); put("spany", 1)
                put("pname", "com.example.notes"); put("cname", "com.example.notes.Main"); put("label", AppSettings.bracketBang)
            })
        }
        val home = startHome()
        // Reads the ItemInfo tags of the first home page's children, skipping views that carry
        // none.
        fun pageItems() = (home.findViewById<ViewPager>(R.id.home_pager).getChildAt(0) as ViewGroup).let { page ->
            (0 until page.childCount).map { page.getChildAt(it).tag }.filterIsInstance<ItemInfo>()
        }
        assertEquals(listOf("com.example.notes"), pageItems().map { it.packageName })

        // The package leaves the package manager before the broadcast, as on a device, so anything
        // the launcher reloads no longer finds it.
        shadowOf(context.packageManager).removePackage("com.example.notes")
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.notes")))
        idle()
        assertEquals(listOf("Alpha"), drawerLabels(home))
        assertTrue(pageItems().isEmpty())
        // appMap keys for an app begin with its package name and a slash, so no key may begin with
        // the removed package's prefix.
        assertFalse(AppSettings.appMap!!.keys.any { it.startsWith("com.example.notes/") })
        DatabaseManager.instance.viewDb.rawQuery("SELECT id FROM drag_drop_table WHERE pname='com.example.notes'", null).use {
            assertEquals(0, it.count)
        }
    }

    /**
     * An app on the hide list that is then fully removed stays out of the drawer while
     * AppSettings.locked is true.
     */
    @Test
    fun aRemovedHiddenAppStaysOutOfTheRevealedDrawer() {
        installApp("com.example.alpha", "com.example.alpha.Main", "Alpha")
        installApp("com.example.secret", "com.example.secret.Main", "Secret")
        // The hide table is filled before the first start, so Secret is already hidden when the
        // launcher loads.
        context.openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);")
            it.execSQL("INSERT INTO hide VALUES('com.example.secret','com.example.secret.Main')")
        }
        val home = startHome()
        AppSettings.locked = true
        // try/finally puts locked back, because AppSettings keeps its values for the later tests
        // that run in the same JVM.
        try {
            context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.secret")))
            idle()
            assertEquals(listOf("Alpha"), drawerLabels(home))
        } finally {
            AppSettings.locked = false
        }
    }

    /**
     * Screen-on reloads the app lists only when the stored TODAY_DATE differs from today's day of
     * month; the same day keeps the very same AppSettings.apps object.
     */
    @Test
    fun theFirstScreenOnOfANewDayLoadsTheListsAgain() {
        startHome()
        AppSettings.dynamicIconApps!!.add(AppItem())
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Stores [storedDay] as the remembered day, sends screen-on, and waits on the load latch
        // between idles for any reload it starts.
        fun screenOnWith(storedDay: Int) {
            AppSettings.prefs.edit().putInt("TODAY_DATE", storedDay).commit()
            context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            idle()
            LoadingLatches.instance.awaitLoadLatch()
            idle()
        }
        // The list object taken before either screen-on; identity, not content, shows whether a
        // reload replaced it.
        val apps = AppSettings.apps
        screenOnWith(today)
        assertSame(apps, AppSettings.apps)
        // today % 28 + 1 always differs from today: days 1 to 27 give the next day, 28 gives 1,
        // and 29 to 31 give 2 to 4.
        screenOnWith(today % 28 + 1)
        assertNotSame(apps, AppSettings.apps)
    }
}
