package app.gl.dialogs

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.bitmap.installApp
import app.home.drag.ItemDao
import app.home.drag.ItemInfo
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.activity.startHome
import g.app.gl.al.drawer.DrawerGrid
import g.app.gl.al.notification.NotificationListener
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** ReceiverRegistry registers once per JVM, but each test has a new application. */
    @Before
    fun registerReceivers() {
        if (shadowOf(context).registeredReceivers.none { it.broadcastReceiver === AppSettings.badgeReceiver }) {
            ReceiverRegistry::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(null, false)
            ReceiverRegistry.instance.register(context)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun drawerGrid(home: HomeActivity) =
        (home.findViewById<DrawerGrid>(R.id.grid).getChildAt(0) as ViewPager).getChildAt(0) as GridView

    private fun drawerLabels(home: HomeActivity) = drawerGrid(home).let { grid ->
        (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppItem).title }
    }

    private fun drawerCount(home: HomeActivity, label: String): TextView {
        val grid = drawerGrid(home)
        return grid.getChildAt(drawerLabels(home).indexOf(label)).findViewById(R.id.item_app_count)
    }

    private fun notification(pkg: String, id: Int) =
        StatusBarNotification(pkg, pkg, id, null, 10001, 0, Notification().apply { number = 1 }, Process.myUserHandle(), null, 0L)

    private fun setBadge(pkg: String, count: Int) = context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
        .putExtra("badge_count_package_name", pkg).putExtra("badge_count", count))

    @Test
    fun aNotificationShowsACountOnTheDrawerIconUntilItGoes() {
        installApp("com.example.chat", "com.example.chat.Main", "Chat")
        installApp("com.example.mail", "com.example.mail.Main", "Mail")
        val home = startHome()
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onNotificationPosted(notification("com.example.chat", 1))
        listener.onNotificationPosted(notification("com.example.chat", 2))
        idle()
        assertEquals(View.VISIBLE, drawerCount(home, "Chat").visibility)
        assertEquals("2", drawerCount(home, "Chat").text)
        assertEquals(View.GONE, drawerCount(home, "Mail").visibility)

        listener.onNotificationRemoved(notification("com.example.chat", 1))
        idle()
        assertEquals("1", drawerCount(home, "Chat").text)
        listener.onNotificationRemoved(notification("com.example.chat", 2))
        idle()
        assertEquals(View.GONE, drawerCount(home, "Chat").visibility)
    }

    @Test
    fun anotherAppSetsItsCountUnlessItsSwitchIsOff() {
        installApp("com.example.sms", "com.example.sms.Main", "Sms")
        val home = startHome()
        setBadge("com.example.sms", 5)
        idle()
        assertEquals("5", drawerCount(home, "Sms").text)

        AppSettings.prefs.edit().putBoolean("UNREADCOUNT_com.example.sms", false).commit()
        home.onUnreadCountChanged()
        idle()
        assertEquals(View.GONE, drawerCount(home, "Sms").visibility)
    }

    @Test
    fun aHomeFolderShowsTheSumOfItsAppsCounts() {
        val home = startHome()
        val dao = ItemDao.INSTANCE
        val folderId = dao.createFolder()
        for (pkg in listOf("com.example.one", "com.example.two")) {
            val app = ItemInfo().apply { packageName = pkg; className = "$pkg.Main"; label = AppSettings.bracketBang }
            dao.saveItem(app)
            dao.moveItemToFolder(app, folderId)
        }
        dao.saveItem(ItemInfo().apply { packageName = folderId; className = AppSettings.folderAction; label = "Folder"; spanX = 1; spanY = 1 })
        home.setHighlighted(true)
        setBadge("com.example.one", 2)
        setBadge("com.example.two", 3)
        idle()
        val page = home.findViewById<ViewPager>(R.id.home_pager).getChildAt(0) as ViewGroup
        val folder = (0 until page.childCount).map { page.getChildAt(it) }.single { (it.tag as? ItemInfo)?.packageName == folderId }
        assertEquals("5", folder.findViewById<TextView>(R.id.item_app_count).text)
    }
}
