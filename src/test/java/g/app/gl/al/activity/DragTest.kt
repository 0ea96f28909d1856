/*
 * Drives drag and drop on the home screen with made-up touch events and checks both the views and
 * the rows of ViewDB's drag_drop_table. Each test installs three apps and may write a home item
 * into the database before the first start. It then picks a view up by holding ACTION_DOWN, moves
 * the finger in steps, and releases it over a cell or a drop target. Cell positions come from the
 * pager's place on screen and the cell-size preferences. The helpers advance the main looper's
 * clock so the long press, page turns and drop handling run. downTime and finger carry one gesture
 * across calls, so pickUp must come before moveTo and dropAt.
 */
package g.app.gl.al.activity

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.home.drag.HomeWorkspace
import app.home.drag.ItemInfo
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
class DragTest {
    private val gmail = "com.google.android.gm"
    private val alpha = "com.example.alpha"

    @Before
    fun installApps() {
        installApp(gmail, "com.google.android.gm.ConversationListActivityGmail", "Gmail")
        installApp(alpha, "com.example.alpha.Main", "Alpha")
        installApp("com.example.notes", "com.example.notes.Main", "Notes")
    }

    /** Puts Notes on page 0 at cell (1,0) before the launcher's first start. */
    private fun storeNotes() {
        // The columns must match the launcher's own drag_drop_table; IF NOT EXISTS lets this run
        // before the launcher has created the table.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);")
            it.insert("drag_drop_table", null, ContentValues().apply {
                put("id", 50); put("pageid", 0); put("x", 1); put("y", 0); put("spanx", 1); put("spany", 1)
                put("pname", "com.example.notes"); put("cname", "com.example.notes.Main"); put("label", AppSettings.bracketBang)
            })
        }
    }

    /**
     * Each row's columns are joined with commas, and the tests compare these strings.
     */
    private fun rows(sql: String) = DatabaseManager.instance.viewDb.rawQuery(sql, null).use {
        val out = ArrayList<String>()
        while (it.moveToNext()) out.add((0 until it.columnCount).joinToString(",") { c -> it.getString(c) })
        out
    }

    /**
     * Only children tagged with an ItemInfo count as items, so other views on a page or in the
     * dock are skipped.
     */
    private fun items(parent: ViewGroup) = (0 until parent.childCount).map { parent.getChildAt(it) }.filter { it.tag is ItemInfo }
    private fun label(view: View) = view.findViewById<TextView>(R.id.item_app_label).text.toString()
    /**
     * The page is found by matching each HomeWorkspace's tag to the page id at [index] in
     * page_table, not by its position among the pager's children.
     */
    private fun page(home: HomeActivity, index: Int) =
        (0 until pager(home).childCount).map { pager(home).getChildAt(it) as HomeWorkspace }.single { it.tag == pageIds()[index].toInt() }
    private fun pager(home: HomeActivity) = home.findViewById<ViewPager>(R.id.home_pager)
    private fun pageIds() = rows("SELECT pageid FROM page_table")
    /**
     * The dock's items sit in the first child of dock_host.
     */
    private fun dock(home: HomeActivity) = home.findViewById<ViewGroup>(R.id.dock_host).getChildAt(0) as ViewGroup
    /**
     * idleFor moves the looper clock forward, so delayed messages such as the long-press timeout
     * also run.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The screen point at the middle of [view].
     */
    private fun center(view: View): Pair<Float, Float> {
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        return at[0] + view.width / 2f to at[1] + view.height / 2f
    }

    /** The middle of cell ([x], [y]) of the page shown. */
    private fun cell(home: HomeActivity, x: Int, y: Int): Pair<Float, Float> {
        val at = IntArray(2).also { pager(home).getLocationOnScreen(it) }
        val prefs = AppSettings.prefs
        val height = prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20)
        return at[0] + (x + 0.5f) * prefs.getInt("HOMETXTWIDTH", 70) to at[1] + (y + 0.5f) * height
    }

    /**
     * Start time of the current gesture; every event of one gesture shares it.
     */
    private var downTime = 0L
    /**
     * Where the last event was sent; moveTo starts from here.
     */
    private var finger = 0f to 0f

    private fun touch(home: HomeActivity, action: Int, at: Pair<Float, Float>) {
        finger = at
        // The events go to the decor view, so they pass through the whole window as real touches
        // would.
        home.window.decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.first, at.second, 0))
    }

    /** Holds a finger on [view] until its long-press picks it up. */
    private fun pickUp(home: HomeActivity, view: View) {
        // A new downTime starts a new gesture.
        downTime = SystemClock.uptimeMillis()
        touch(home, MotionEvent.ACTION_DOWN, center(view))
        // Holding for a second passes the long-press timeout, so the item is picked up before any
        // move.
        idle(1000)
    }

    /** Moves the finger to [to] in steps and rests there [restMs]. */
    private fun moveTo(home: HomeActivity, to: Pair<Float, Float>, restMs: Long = 50) {
        // Five equal steps, step k at from + (to − from) × k / 5, each followed by 10 ms; from x
        // 100 to 200 gives 120, 140, 160, 180, 200.
        val from = finger
        for (step in 1..5) {
            touch(home, MotionEvent.ACTION_MOVE, from.first + (to.first - from.first) * step / 5 to from.second + (to.second - from.second) * step / 5)
            idle(10)
        }
        // The rest lets timed behaviour at the target run; the last test rests 600 ms at the edge
        // so the pager turns.
        idle(restMs)
    }

    /** Opens the drawer and gives its first app, Alpha. */
    private fun firstDrawerApp(home: HomeActivity): View {
        // A second passes so the drawer is open and laid out before its first cell is read.
        home.openDrawer()
        idle(1000)
        return ((home.findViewById<DrawerGrid>(R.id.grid).getChildAt(0) as ViewPager).getChildAt(0) as GridView).getChildAt(0)
    }

    private fun dropAt(home: HomeActivity, to: Pair<Float, Float>) {
        moveTo(home, to)
        // ACTION_UP at the point of the last move, then a second for the drop to be handled and
        // the views rebuilt.
        touch(home, MotionEvent.ACTION_UP, to)
        idle(1000)
    }

    /**
     * Alpha dragged from the drawer to cell (2,1) gets a 1×1 row at page 0, x 2, y 1, and the
     * drawer is hidden after the drop.
     */
    @Test
    fun anAppDraggedFromTheDrawerLandsOnAFreeCellOfPage0() {
        val home = startHome()
        pickUp(home, firstDrawerApp(home))
        dropAt(home, cell(home, 2, 1))

        assertEquals(listOf("0,2,1,1,1"), rows("SELECT pageid,x,y,spanx,spany FROM drag_drop_table WHERE pname='$alpha'"))
        val view = items(page(home, 0)).single()
        assertEquals("Alpha", label(view))
        assertEquals(2 to 1, (view.tag as ItemInfo).let { it.cellX to it.cellY })
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.drawer_holder).visibility)
    }

    /**
     * The dock's one app, moved to page 0 cell (0,2), keeps its row id while its page, x and y
     * change.
     */
    @Test
    fun aDockItemMovedToAPageKeepsItsRowWithTheNewPlace() {
        val home = startHome()
        val id = rows("SELECT id FROM drag_drop_table WHERE pname='$gmail'").single()
        pickUp(home, items(dock(home)).single())
        dropAt(home, cell(home, 0, 2))

        assertEquals(listOf("$id,0,0,2"), rows("SELECT id,pageid,x,y FROM drag_drop_table WHERE pname='$gmail'"))
        assertTrue(items(dock(home)).isEmpty())
        assertEquals("Gmail", label(items(page(home, 0)).single()))
    }

    /**
     * Dropping the dock app on remove deletes its row and takes the drop options off the screen.
     * Dropping Alpha from the drawer on hide then starts the Hidden screen with TOHIDE and adds no
     * home row.
     */
    @Test
    fun theDropTargetsRemoveAnItemAndHideAnApp() {
        val home = startHome()
        pickUp(home, items(dock(home)).single())
        val remove = home.findViewById<View>(R.id.drag_n_drop_option_remove)
        assertEquals(View.VISIBLE, remove.visibility)
        dropAt(home, center(remove))

        assertTrue(rows("SELECT id FROM drag_drop_table WHERE pname='$gmail'").isEmpty())
        assertTrue(items(dock(home)).isEmpty())
        assertNull(home.findViewById(R.id.drag_n_drop_option_host))

        pickUp(home, firstDrawerApp(home))
        dropAt(home, center(home.findViewById(R.id.hide_drag)))

        assertEquals(alpha, AppSettings.drawerApps!!.single().folderId)
        val started = shadowOf(home).nextStartedActivity
        assertEquals("g.app.gl.al.activity.Hidden", started.component!!.className)
        assertTrue(started.getBooleanExtra("TOHIDE", false))
        assertTrue(rows("SELECT id FROM drag_drop_table WHERE pname='$alpha'").isEmpty())
    }

    @Test
    fun theEditTargetOpensIconEditForTheItem() {
        val home = startHome()
        // Clears the activities started while the home loaded, so nextStartedActivity is the one
        // the drop starts.
        shadowOf(home).clearNextStartedActivities()
        val item = items(dock(home)).single()
        pickUp(home, item)
        // The edit target starts IconEdit with from set to AppSettings.homeKey and the item's id,
        // and the dragged view is visible again afterwards.
        dropAt(home, center(home.findViewById(R.id.edit_drag)))

        val started = shadowOf(home).nextStartedActivity
        assertEquals(IconEdit::class.java.name, started.component!!.className)
        assertEquals(AppSettings.homeKey, started.getStringExtra("from"))
        assertEquals((item.tag as ItemInfo).id, started.getIntExtra("id", 0))
        assertEquals(View.VISIBLE, item.visibility)
    }

    /**
     * Each onPageOverviewClosed(true) rebuilds the pages. Notes moved from (1,0) to (2,3) frees
     * (1,0), and Alpha from the drawer takes it. After a second rebuild, the dock app dropped on
     * Alpha makes a folder at page 0 (1,0) holding Alpha at x 0 and the dock app at x 1.
     */
    @Test
    fun afterARebuildACellAnItemLeftTakesAnAppAndADropOnAnAppMakesAFolder() {
        storeNotes()
        val home = startHome()
        home.onPageOverviewClosed(true)
        idle(100)
        pickUp(home, items(page(home, 0)).single())
        dropAt(home, cell(home, 2, 3))
        pickUp(home, firstDrawerApp(home))
        dropAt(home, cell(home, 1, 0))
        assertEquals(listOf("0,1,0"), rows("SELECT pageid,x,y FROM drag_drop_table WHERE pname='$alpha'"))

        home.onPageOverviewClosed(true)
        idle(100)
        pickUp(home, items(dock(home)).single())
        dropAt(home, cell(home, 1, 0))
        // The folder row's pname is its id, which the apps inside it use as their pageid.
        val folder = rows("SELECT pname,pageid,x,y FROM drag_drop_table WHERE cname='${AppSettings.folderAction}'").single().split(",")
        assertEquals(listOf("0", "1", "0"), folder.drop(1))
        assertEquals(listOf(alpha, gmail), rows("SELECT pname FROM drag_drop_table WHERE pageid=${folder[0]} ORDER BY x"))
    }

    /**
     * With HOMELOCKED on, a long press starts no drag and Notes stays at (1,0); an app dropped
     * from the drawer gets no home row.
     */
    @Test
    fun aLockedHomeKeepsItsItemsAndTakesNoneFromTheDrawer() {
        storeNotes()
        val home = startHome()
        // Set after startHome, so the lock is read when the press happens, not at start.
        AppSettings.prefs.edit().putBoolean("HOMELOCKED", true).commit()
        val notes = items(page(home, 0)).single()
        pickUp(home, notes)
        assertFalse(home.isDragging)
        dropAt(home, cell(home, 2, 3))
        assertEquals(listOf("0,1,0"), rows("SELECT pageid,x,y FROM drag_drop_table WHERE pname='com.example.notes'"))
        assertEquals(View.VISIBLE, notes.visibility)

        pickUp(home, firstDrawerApp(home))
        dropAt(home, cell(home, 2, 1))
        assertTrue(rows("SELECT id FROM drag_drop_table WHERE pname='$alpha'").isEmpty())
    }

    /**
     * A home folder dropped on the dock app swaps the two: the folder goes to dock cell (0,0) with
     * pageid -1, and the app goes to page 0 (1,0).
     */
    @Test
    fun aFolderDroppedOnAnotherItemSwapsThem() {
        // Home folder -100 on page 0 at (1,0), holding Notes.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);")
            // The folder row keeps its id -100 in pname and AppSettings.folderAction in cname;
            // Notes' row has pageid -100, which puts it inside the folder.
            it.execSQL("INSERT INTO drag_drop_table(id,pageid,x,y,spanx,spany,pname,cname,label) VALUES(50,0,1,0,1,1,'-100','${AppSettings.folderAction}','Box')")
            it.execSQL("INSERT INTO drag_drop_table(id,pageid,x,y,spanx,spany,pname,cname,label) VALUES(51,-100,0,0,1,1,'com.example.notes','com.example.notes.Main','${AppSettings.bracketBang}')")
        }
        val home = startHome()
        // The dock app's point is taken before the drag starts, while its view is still in place.
        val gmailCell = center(items(dock(home)).single())
        pickUp(home, items(page(home, 0)).single())
        dropAt(home, gmailCell)

        assertEquals(listOf("-1,0,0"), rows("SELECT pageid,x,y FROM drag_drop_table WHERE pname='-100'"))
        assertEquals(listOf("0,1,0"), rows("SELECT pageid,x,y FROM drag_drop_table WHERE pname='$gmail'"))
        assertEquals("Box", label(items(dock(home)).single()))
        assertEquals("Gmail", label(items(page(home, 0)).single()))
    }

    /**
     * Resting 600 ms at the right edge adds a second page and turns to it. Going back and dropping
     * on page 0 removes that page again. A second trip that drops on the new page keeps it, with
     * Notes at (0,0) and the indicator marking page 1 as the current page.
     */
    @Test
    fun draggingPastTheLastPageAddsAPageThatStaysOnlyIfTheItemLandsOnIt() {
        storeNotes()
        val home = startHome()
        val indicator = home.findViewById<ViewGroup>(R.id.page_indicator)
        // Two pixels inside the pager's right edge.
        val edge = pager(home).width - 2f
        // Finds Notes on whichever page holds it, since it moves between pages during the test.
        val notes = { (0 until pager(home).childCount).flatMap { items(pager(home).getChildAt(it) as ViewGroup) }.single() }

        pickUp(home, notes())
        moveTo(home, edge to finger.second, 600)
        assertEquals(2, pageIds().size)
        assertEquals(1, pager(home).currentItem)
        assertEquals(2, indicator.childCount)
        // x = 2 is at the left edge, which brings page 0 back before the drop.
        moveTo(home, 2f to finger.second, 600)
        dropAt(home, cell(home, 2, 3))

        assertEquals(1, pageIds().size)
        assertEquals(1, indicator.childCount)
        assertEquals(listOf("0,2,3"), rows("SELECT pageid,x,y FROM drag_drop_table WHERE pname='com.example.notes'"))

        pickUp(home, notes())
        moveTo(home, edge to finger.second, 600)
        dropAt(home, cell(home, 0, 0))

        // The second page id in page_table is the page the drag added.
        val newPage = pageIds()[1]
        assertEquals(listOf("$newPage,0,0"), rows("SELECT pageid,x,y FROM drag_drop_table WHERE pname='com.example.notes'"))
        assertEquals("Notes", label(items(page(home, 1)).single()))
        assertEquals(2, indicator.childCount)
        assertEquals("currentPage", indicator.getChildAt(1).tag)
    }
}
