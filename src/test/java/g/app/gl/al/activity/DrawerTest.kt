/*
 * Robolectric tests that drive HomeActivity's app drawer from end to end. Each test installs three
 * fake apps and starts the home. It then reads the drawer's adapter or sends touch events, and
 * checks views, alpha values or the started intent. Settings written to AppSettings.prefs only
 * reach the drawer after onDrawerSizesChanged rebuilds it. Work that is posted needs the main
 * looper idled before any assert. The expected order "Alpha", "beta", "Gamma" shows the sort
 * ignores case, because a plain string sort would put "beta" after "Gamma".
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.bitmap.installApp
import app.gl.dialogs.AppSettings
import app.gl.dialogs.FolderListLoader
import app.gl.dialogs.R
import g.app.gl.al.drawer.DrawerGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @Before
    fun installApps() {
        // The install order is not alphabetical, and one label is lowercase, so the assertions
        // test the drawer's sort and not the install order.
        installApp("com.example.beta", "com.example.beta.Main", "beta")
        installApp("com.example.alpha", "com.example.alpha.Main", "Alpha")
        installApp("com.example.gamma", "com.example.gamma.Main", "Gamma")
    }

    /**
     * Reads titles from the adapter rather than from child views, so items that are not laid out
     * still count. Every item must be an AppItem or the cast fails.
     */
    private fun labels(list: AdapterView<*>) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as app.gl.dialogs.AppItem).title }

    /**
     * In grid style the drawer's first child is a ViewPager whose first page is a GridView. In
     * list style a ListView sits there instead, so this cast only holds for the grid.
     */
    private fun firstGrid(home: HomeActivity) =
        (home.findViewById<DrawerGrid>(R.id.grid).getChildAt(0) as ViewPager).getChildAt(0) as GridView

    @Test
    fun drawerListsAppsSortedAndATapLaunchesOne() {
        val home = startHome()
        val grid = firstGrid(home)
        assertEquals(listOf("Alpha", "beta", "Gamma"), labels(grid))
        // Position 1 is "beta" in the sorted list, so the launched package proves that taps map
        // through the sorted order.
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        assertEquals("com.example.beta", shadowOf(home).nextStartedActivity.component!!.packageName)
    }

    /**
     * Sends a down, five evenly spaced moves 10 ms apart, and an up at 60 ms. For example, a drag
     * from 100 to 600 moves through 200, 300, 400, 500 and 600. It then idles a second so that any
     * settle animation can finish.
     */
    private fun drag(view: View, fromY: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, fromY, 0))
        for (step in 1..5) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, 100f, fromY + (toY - fromY) * step / 5, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, 100f, toY, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun dragUpFromTheDockOpensTheDrawerAndDragDownClosesIt() {
        val home = startHome()
        val drawer = home.findViewById<View>(R.id.drawer_holder)
        // The drawer's height stands for the screen span. Drags start 10 px above its bottom,
        // which is inside the dock.
        val height = drawer.height.toFloat()
        drag(home.findViewById(R.id.dock_host), height - 10, height / 3)
        assertEquals(View.VISIBLE, drawer.visibility)
        assertEquals(0f, drawer.translationY)
        // The open drawer covers the home: its pages, page dots and dock don't show through.
        val behind = listOf(R.id.home_pager, R.id.page_indicator, R.id.dock_host).map { home.findViewById<View>(it) }
        assertEquals(listOf(0f, 0f, 0f), behind.map { it.alpha })

        drag(drawer, height / 3, height - 10)
        assertEquals(View.INVISIBLE, drawer.visibility)
        assertEquals(listOf(1f, 1f, 1f), behind.map { it.alpha })

        // A short drag settles back where it was.
        drag(home.findViewById(R.id.dock_host), height - 10, height - 60)
        // A 50 px pull is too short to open the drawer, so it stays invisible.
        assertEquals(View.INVISIBLE, drawer.visibility)
    }

    @Test
    fun listStyleShowsOneList() {
        val home = startHome()
        // commit writes synchronously, so the rebuild that follows already reads list style 1.
        AppSettings.prefs.edit().putInt("VIEWSTYLE", 1).commit()
        home.onDrawerSizesChanged()
        val list = home.findViewById<DrawerGrid>(R.id.grid).getChildAt(0) as ListView
        assertEquals(listOf("Alpha", "beta", "Gamma"), labels(list))
    }

    @Test
    fun theGridHasTheCardWithTheColoursAlphaAndNoneWhenOff() {
        val home = startHome()
        // The colour's alpha is 120, and the assert below expects the card background to carry
        // that same alpha.
        AppSettings.prefs.edit().putBoolean("CARDBKGRND", true).putInt("CARDBKGRNDCLR", Color.argb(120, 255, 0, 0)).commit()
        home.onDrawerSizesChanged()
        // Idled before reading, so that work the rebuild posted has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(120, firstGrid(home).background.alpha)
        AppSettings.prefs.edit().putBoolean("CARDBKGRND", false).commit()
        home.onDrawerSizesChanged()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(firstGrid(home).background)
    }

    @Test
    fun aHiddenAppIsLeftOutUntilLocked() {
        val context = RuntimeEnvironment.getApplication()
        // The hide row is written before startHome, so the first load already leaves beta out.
        context.openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);")
            it.execSQL("INSERT INTO hide VALUES('com.example.beta','com.example.beta.Main')")
        }
        val home = startHome()
        assertEquals(listOf("Alpha", "Gamma"), labels(firstGrid(home)))

        // With the lock flag set, a new FolderListLoader and a rebuild bring the hidden app back
        // into the list.
        AppSettings.locked = true
        FolderListLoader(context)
        home.onDrawerSizesChanged()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Alpha", "beta", "Gamma"), labels(firstGrid(home)))
        // The flag is set on AppSettings itself and would outlive this test, so it is reset here.
        AppSettings.locked = false
    }
}
