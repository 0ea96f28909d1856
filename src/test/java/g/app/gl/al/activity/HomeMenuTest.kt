/*
 * Robolectric tests for home's options menu and its page overview. The menu is opened by a
 * long-press gesture, either called directly or sent as touch events through press. The overview's
 * tiles add, delete, select and reorder pages, and the tests check each step against the
 * page_table and drag_drop_table rows in viewDb. The last test checks that the home's long-press
 * gesture stays off the overview's tiles while the overview is open and works again once it
 * closes.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.bitmap.DatabaseManager
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.home.drag.ItemDao
import homescreen.HomeScreenAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeMenuTest {
    /**
     * There is no ORDER BY, so ids come back in the order SQLite returns them. The reorder checks
     * below compare against that stored order.
     */
    private fun pageIds() = DatabaseManager.instance.viewDb.rawQuery("SELECT pageid FROM page_table", null).use {
        generateSequence { if (it.moveToNext()) it.getInt(0) else null }.toList()
    }

    @Test
    fun theOptionsGestureShowsTheMenuAndItsSettingsEntryOpensTheList() {
        val home = startHome()
        shadowOf(home).clearNextStartedActivities()
        // A touch on home starts with the check that MainHomeHolder makes.
        home.isTouchAllowed()
        // A long press carrying the home swipe key opens the options menu, which holds
        // home_menu_settings.
        home.onLongPress(app.bitmap.GestureHelper.INSTANCE.homeSwipeKey)
        val settings = home.findViewById<View>(R.id.home_menu_settings)
        assertNotNull(settings)
        settings.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePageOverviewSetsTheMainPageAddsDeletesAndReordersPages() {
        val home = startHome()
        home.isTouchAllowed()
        home.onLongPress(app.bitmap.GestureHelper.INSTANCE.homeSwipeKey)
        home.findViewById<View>(R.id.home_menu_pages).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = home.findViewById<RecyclerView>(R.id.home_screens)
        val adapter = list.adapter as HomeScreenAdapter
        // Reads a bound holder's view; the !! throws when that position has no holder laid out.
        fun tile(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

        // One page and the "add" tile: add two pages.
        tile(1).findViewById<View>(R.id.home_screen_item_page).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        tile(2).findViewById<View>(R.id.home_screen_item_page).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1, 2), pageIds())

        // Clicking an existing page's tile makes it the main page, which is stored under
        // MAINHOMEPAGE.
        tile(1).findViewById<View>(R.id.home_screen_item_page).performClick()
        assertEquals(1, AppSettings.prefs.getInt("MAINHOMEPAGE", 0))

        // A page with an item: deleting the page removes its row, not the item with that id.
        DatabaseManager.instance.viewDb.execSQL("INSERT INTO drag_drop_table(id,pageid,x,y,spanx,spany,pname,cname) VALUES(2,0,0,0,1,1,'p','c')")
        tile(2).findViewById<View>(R.id.home_screen_item_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1), pageIds())
        DatabaseManager.instance.viewDb.rawQuery("SELECT id FROM drag_drop_table WHERE id=2", null).use { assertEquals(1, it.count) }

        // A drag of the first tile past the second swaps their order.
        adapter.onItemMoved(0, 1)
        assertEquals(listOf(1, 0), pageIds())

        // With the main page deleted, another app's shortcut still lands on the page left.
        tile(1).findViewById<View>(R.id.home_screen_item_page).performClick()
        tile(1).findViewById<View>(R.id.home_screen_item_delete).performClick()
        home.sendBroadcast(Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtra(Intent.EXTRA_SHORTCUT_NAME, "News")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")))
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(home, R.drawable.android_icon)))
        // The shortcut broadcast is handled on the looper, and its row must land on page 1 because
        // the main page no longer exists.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1), pageIds())
        DatabaseManager.instance.viewDb.rawQuery("SELECT pageid FROM drag_drop_table WHERE label='News'", null).use {
            assertEquals(listOf(1), generateSequence { if (it.moveToNext()) it.getInt(0) else null }.toList())
        }
        home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back closes the overview, so its RecyclerView leaves the hierarchy.
        assertEquals(null, home.findViewById<ViewGroup>(R.id.home_screens))
    }

    /**
     * Centre in screen coordinates: a view at (40, 100) sized 80×60 gives (80, 130).
     */
    private fun center(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }.let { it[0] + view.width / 2f to it[1] + view.height / 2f }

    /** A finger held at [from] past a long-press, then moved to [to] and lifted there. */
    private fun press(home: HomeActivity, from: Pair<Float, Float>, to: Pair<Float, Float> = from) {
        // All events share one down time. The 1 s idle after DOWN outlasts the long-press timeout,
        // and the move is cut into five steps with 20 ms idles between them.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Pair<Float, Float>) =
            home.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.first, at.second, 0))
        send(MotionEvent.ACTION_DOWN, from)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        for (step in 1..5) {
            // Step 5 lands exactly on to, so the UP is sent where the last move ended.
            send(MotionEvent.ACTION_MOVE, from.first + (to.first - from.first) * step / 5 to from.second + (to.second - from.second) * step / 5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        send(MotionEvent.ACTION_UP, to)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun thePageOverviewKeepsTheHomesGesturesOffItsTiles() {
        val home = startHome()
        // Adds a second page and reports the overview as closed with true, so home has two pages
        // before the overview opens.
        ItemDao.INSTANCE.createPage()
        home.onPageOverviewClosed(true)
        // A long press on an empty spot of home opens the menu, which supplies home_menu_pages.
        press(home, 160f to 200f)
        home.findViewById<View>(R.id.home_menu_pages).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = home.findViewById<RecyclerView>(R.id.home_screens)
        fun tile(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.home_screen_item_page)

        // A long-press on a tile drags it, and opens no menu over the overview.
        press(home, center(tile(0)), center(tile(1)).let { it.first + 30 to it.second })
        assertNull(home.findViewById(R.id.home_menu_settings))
        assertEquals(listOf(1, 0), pageIds())
        home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // After the overview closes, the same press on home opens the menu again.
        press(home, 160f to 200f)
        assertNotNull(home.findViewById(R.id.home_menu_settings))
    }
}
