/*
 * Robolectric tests of folders on the home pages, in the dock and in the drawer. Some tests seed
 * the ViewDB database before startHome. The tests then drive long-press drags through the decor
 * view, along with clicks and popup menus. They check both the views and the rows read back from
 * DatabaseManager's view and folder databases. A home folder is a drag_drop_table row whose cname
 * is AppSettings.folderAction and whose pname is the folder id; its apps are rows whose pageid
 * equals that id. Drawer folders live in the folder and folderapps tables. Time only advances when
 * the main looper is idled, so each gesture step is followed by an idle of a set length.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.FolderListLoader
import app.gl.dialogs.R
import app.home.drag.ItemInfo
import folder.FolderApps
import g.app.gl.al.drag.grid.DragGridView
import g.app.gl.al.drawer.DrawerGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FolderTest {
    private val gmail = "com.google.android.gm"
    private val notes = "com.example.notes"
    private val alpha = "com.example.alpha"

    @Before
    fun installApps() {
        installApp(gmail, "com.google.android.gm.ConversationListActivityGmail", "Gmail")
        installApp(alpha, "com.example.alpha.Main", "Alpha")
        installApp(notes, "com.example.notes.Main", "Notes")
    }

    /** Stores rows in [db] before the launcher's first start. */
    private fun store(db: String, vararg sql: String) =
        RuntimeEnvironment.getApplication().openOrCreateDatabase(db, Context.MODE_PRIVATE, null).use { d -> sql.forEach { d.execSQL(it) } }

    /**
     * Only the position, span, name and label columns are filled by item. The icon, intent and
     * wiid columns stay null.
     */
    private val itemsTable = "CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER)"

    /**
     * Each row sits at y 0 with a 1x1 span. Only folder rows pass a label; app rows keep the
     * default AppSettings.bracketBang.
     */
    private fun item(id: Int, page: Int, x: Int, pkg: String, cls: String, label: String = AppSettings.bracketBang) =
        "INSERT INTO drag_drop_table(id,pageid,x,y,spanx,spany,pname,cname,label) VALUES($id,$page,$x,0,1,1,'$pkg','$cls','$label')"

    /** Home folder -100, "Box", on page 0 at (1,0), holding Notes, Gmail and Alpha in that order. */
    private fun storeHomeFolder() = store(
        "ViewDB", itemsTable, "CREATE TABLE IF NOT EXISTS drag_drop_folder_table(id NUMBER)", "INSERT INTO drag_drop_folder_table VALUES(-100)",
        item(50, 0, 1, "-100", AppSettings.folderAction, "Box"), item(51, -100, 0, notes, "$notes.Main"),
        item(52, -100, 1, gmail, "$gmail.ConversationListActivityGmail"), item(53, -100, 2, alpha, "$alpha.Main")
    )

    /**
     * Any db value other than "view" reads the folder database. Each row's columns are joined with
     * commas, for example "-100,-1,0,0,Folder". A null column comes back from Cursor.getString as
     * null and is written as "null".
     */
    private fun rows(sql: String, db: String = "view") = (if (db == "view") DatabaseManager.instance.viewDb else DatabaseManager.instance.folderDb).rawQuery(sql, null).use {
        val out = ArrayList<String>()
        while (it.moveToNext()) out.add((0 until it.columnCount).joinToString(",") { c -> it.getString(c) })
        out
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Only children tagged with an ItemInfo count, so other views in a page or the dock are
     * skipped.
     */
    private fun items(parent: ViewGroup) = (0 until parent.childCount).map { parent.getChildAt(it) }.filter { it.tag is ItemInfo }
    private fun label(view: View) = view.findViewById<TextView>(R.id.item_app_label).text.toString()
    /**
     * Flattens the items of every page the pager currently holds as a child.
     */
    private fun pageItems(home: HomeActivity) = home.findViewById<ViewPager>(R.id.home_pager).let { p -> (0 until p.childCount).flatMap { items(p.getChildAt(it) as ViewGroup) } }
    private fun dock(home: HomeActivity) = home.findViewById<ViewGroup>(R.id.dock_host).getChildAt(0) as ViewGroup
    private fun drawerGrid(home: HomeActivity) = (home.findViewById<DrawerGrid>(R.id.grid).getChildAt(0) as ViewPager).getChildAt(0) as GridView

    /** The open folder's app views in their places. */
    private fun folderCells(home: HomeActivity): List<View> {
        // An empty list means no folder is open.
        val grid = home.findViewById<DragGridView>(R.id.folder_content) ?: return emptyList()
        val container = grid.getChildAt(0) as ViewGroup
        // Sorted by each AppItem's column, so the list follows the folder's order whatever the
        // child order is.
        return (0 until container.childCount).map { container.getChildAt(it) }.sortedBy { (it.tag as AppItem).column }
    }

    private fun folderTitles(home: HomeActivity) = folderCells(home).map { label(it) }

    /**
     * Screen coordinates are used because touch sends its events to the decor view, which spans
     * the window.
     */
    private fun center(view: View): Pair<Float, Float> {
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        return at[0] + view.width / 2f to at[1] + view.height / 2f
    }

    /**
     * One gesture's events must share the down time, so drag and the drawer-folder test set it
     * once per gesture.
     */
    private var downTime = 0L
    /**
     * The last position sent, so that drag can start its moves from wherever the down landed.
     */
    private var finger = 0f to 0f

    private fun touch(home: HomeActivity, action: Int, at: Pair<Float, Float>) {
        finger = at
        home.window.decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.first, at.second, 0))
    }

    /** Holds a finger on [view] until its long-press picks it up, moves it to [to], rests there and lets go. */
    private fun drag(home: HomeActivity, view: View, target: () -> Pair<Float, Float>) {
        downTime = SystemClock.uptimeMillis()
        touch(home, MotionEvent.ACTION_DOWN, center(view))
        idle(1000)
        val from = finger
        val to = target()
        for (step in 1..5) {
            touch(home, MotionEvent.ACTION_MOVE, from.first + (to.first - from.first) * step / 5 to from.second + (to.second - from.second) * step / 5)
            idle(10)
        }
        idle(300)
        touch(home, MotionEvent.ACTION_UP, to)
        idle(1000)
    }

    private fun openHomeFolder(home: HomeActivity): View {
        // single also asserts that exactly one item on the pages is labelled "Box".
        val folder = pageItems(home).single { label(it) == "Box" }
        folder.performClick()
        idle(1000)
        return folder
    }

    @Test
    fun twoAppsDroppedTogetherMakeAHomeFolderThatOpensWithBoth() {
        // Notes is the only page item. Per the asserts below, the dock's one app is the mail app,
        // and dropping Notes onto it makes the folder.
        store("ViewDB", itemsTable, item(60, 0, 1, notes, "$notes.Main"))
        val home = startHome()
        drag(home, pageItems(home).single()) { center(items(dock(home)).single()) }

        // The new folder takes id -100 and the label "Folder", at (0,0) with pageid -1, in place
        // of the dock app. The dock app comes first at x 0 and the dropped app follows.
        assertEquals(listOf("-100,-1,0,0,Folder"), rows("SELECT pname,pageid,x,y,label FROM drag_drop_table WHERE cname='${AppSettings.folderAction}'"))
        assertEquals(listOf(gmail, notes), rows("SELECT pname FROM drag_drop_table WHERE pageid=-100 ORDER BY x"))
        assertTrue(pageItems(home).isEmpty())
        val folder = items(dock(home)).single()
        assertEquals("Folder", label(folder))

        // An app from the drawer dropped on the folder goes into it.
        home.openDrawer()
        idle(1000)
        // Cell 0 of the drawer's first page is Alpha, the app the next assert finds added at x 2.
        val drawerAlpha = drawerGrid(home).getChildAt(0)
        drag(home, drawerAlpha) { center(folder) }
        assertEquals(listOf(gmail, notes, alpha), rows("SELECT pname FROM drag_drop_table WHERE pageid=-100 ORDER BY x"))

        // The dock item is looked up again because the drop may have replaced its view.
        items(dock(home)).single().performClick()
        idle(1000)
        // The folder opens with its apps in stored x order.
        assertEquals(listOf("Gmail", "Notes", "Alpha"), folderTitles(home))
        assertEquals("Folder", home.findViewById<TextView>(R.id.folder_name).text.toString())
        // A tap on an app of the folder starts it.
        folderCells(home)[1].performClick()
        assertEquals(notes, shadowOf(home).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun homeFolderIconsTakeANewBackgroundColourWhenTheHomeComesBack() {
        storeHomeFolder()
        val controller = startHomeController()
        // The fourth cell of the icon is empty: the background shows there.
        val background = { (pageItems(controller.get()).single().findViewById<ImageView>(R.id.item_app_icon).drawable as BitmapDrawable).bitmap
            .let { it.getPixel(it.width * 3 / 4, it.height * 3 / 4) } }
        // The colour is checked as not red first, so the later equal check shows a real change.
        assertNotEquals(Color.RED, background())
        // The preference changes while the home is paused, and the resume alone must redraw the
        // folder icon in the new colour.
        controller.pause()
        AppSettings.prefs.edit().putInt("FOLDERICCLR", Color.RED).commit()
        controller.resume()
        assertEquals(Color.RED, background())
    }

    @Test
    fun aDragInsideAFolderStoresTheNewOrderAndSortStoresTheTitlesOrder() {
        storeHomeFolder()
        val home = startHome()
        openHomeFolder(home)
        assertEquals(listOf("Notes", "Gmail", "Alpha"), folderTitles(home))

        // Dragging the third app (Alpha) onto the first cell shifts the others right. The asserts
        // check the new order and the x values 0 to 2 written for it.
        drag(home, folderCells(home)[2]) { center(folderCells(home)[0]) }
        assertEquals(listOf("Alpha", "Notes", "Gmail"), folderTitles(home))
        assertEquals(listOf("$alpha,0", "$notes,1", "$gmail,2"), rows("SELECT pname,x FROM drag_drop_table WHERE pageid=-100 ORDER BY x"))
        // The long-press that picked the app up was the folder's alone: the home menu stays shut.
        assertEquals(null, home.findViewById(R.id.home_menu_settings))

        // The option view opens a popup menu. Sort orders the apps by title and rewrites their x
        // values.
        home.findViewById<View>(R.id.option).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.folder_option_menu_sort, 0)
        idle(1000)
        assertEquals(listOf("Alpha", "Gmail", "Notes"), folderTitles(home))
        assertEquals(listOf(alpha, gmail, notes), rows("SELECT pname FROM drag_drop_table WHERE pageid=-100 ORDER BY x"))
    }

    @Test
    fun aFolderOpenedAfterFolderPosChangesOpensAtTheNewPlace() {
        storeHomeFolder()
        val home = startHome()
        // Returns the top and bottom screen y of the folder host.
        val place = { home.findViewById<View>(R.id.folder_host).let { v -> IntArray(2).also { v.getLocationOnScreen(it) }[1].let { it to it + v.height } } }
        // At the bottom, where the first start puts it.
        openHomeFolder(home)
        assertEquals(home.window.decorView.height, place().second)
        home.onBackPressed()
        idle(1000)
        // FOLDERPOS 1 moves the folder to the top. It only applies because the folder is opened
        // again after the write.
        AppSettings.prefs.edit().putInt("FOLDERPOS", 1).commit()
        openHomeFolder(home)
        assertEquals(0, place().first)
    }

    @Test
    fun aFolderInOneColumnShowsEachAppInARowOfItsOwn() {
        storeHomeFolder()
        val home = startHome()
        // Written after start but before opening, so it is read when the folder opens.
        AppSettings.prefs.edit().putInt("FOLDERCLNNO", 1).commit()
        openHomeFolder(home)
        val cells = folderCells(home)
        // Three rows, and the grid is tall enough for all of them, so the last app shows.
        assertEquals(3, cells.map { it.translationY }.distinct().size)
        assertTrue((cells[0].parent as View).height >= cells[2].translationY + cells[2].height)
    }

    @Test
    fun aRenameWritesTheNameAndAnEmptyOrMarkedNameIsRefused() {
        storeHomeFolder()
        val home = startHome()
        openHomeFolder(home)
        home.findViewById<View>(R.id.folder_name).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<EditText>(R.id.name_input_text)
        val ok = dialog.findViewById<View>(R.id.name_input_ok)

        // Two names are refused, an empty one and one holding brackets. Each sets an error on the
        // input and leaves both the row and the dialog as they were.
        input.setText("")
        ok.performClick()
        assertEquals("Can't be empty", input.error.toString())
        input.setText("[Box]")
        ok.performClick()
        assertEquals("A folder name can't hold [, ] or !", input.error.toString())
        assertEquals(listOf("Box"), rows("SELECT label FROM drag_drop_table WHERE pname='-100'"))
        assertTrue(dialog.isShowing)

        // A name with an apostrophe is accepted and stored exactly as typed.
        input.setText("Bob's")
        ok.performClick()
        idle(100)
        assertEquals(listOf("Bob's"), rows("SELECT label FROM drag_drop_table WHERE pname='-100'"))
        assertEquals("Bob's", home.findViewById<TextView>(R.id.folder_name).text.toString())
        // The folder's item on the home page takes the new label too.
        assertEquals(listOf("Bob's"), pageItems(home).map { label(it) })
    }

    @Test
    fun appsAddedToADrawerFolderThroughLoadIconShowWhenTheFolderOpens() {
        val home = startHome()
        // Makes drawer folder 3, "Tools", holding Alpha at position 0 and Notes at position 1.
        DatabaseManager.instance.folderDb.execSQL("INSERT INTO folder VALUES(3,'Tools')")
        FolderApps.addApp(3, alpha, "$alpha.Main", 0)
        FolderApps.addApp(3, notes, "$notes.Main", 1)
        // A new FolderListLoader and a drawer rebuild are needed before the folder shows in the
        // drawer.
        FolderListLoader(home)
        home.onDrawerSizesChanged()
        home.openDrawer()
        idle(1000)
        val grid = drawerGrid(home)
        // Apps inside a drawer folder are left out of the drawer's top level, so only Tools and
        // the mail app remain.
        assertEquals(listOf("Tools", "Gmail"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppItem).title })
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        idle(1000)
        assertEquals(listOf("Alpha", "Notes"), folderTitles(home))
        assertEquals("Tools", home.findViewById<TextView>(R.id.folder_name).text.toString())

        // A rename shows the name as typed, in the folder and in the drawer.
        home.findViewById<View>(R.id.folder_name).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).run {
            findViewById<EditText>(R.id.name_input_text).setText("Bob's")
            findViewById<View>(R.id.name_input_ok).performClick()
        }
        idle(100)
        // The folder table row holds the new name beside id 3.
        assertEquals(listOf("3,Bob's"), rows("SELECT * FROM folder", "folder"))
        assertEquals("Bob's", home.findViewById<TextView>(R.id.folder_name).text.toString())
        // Reads the labels from laid-out cells rather than the adapter, so the name actually drawn
        // is checked.
        assertEquals(listOf("Bob's", "Gmail"), drawerGrid(home).let { g -> (0 until g.childCount).map { label(g.getChildAt(it)) } })
    }

    @Test
    fun theDrawersFolderTargetMakesADrawerFolderThatGoesWhenItsLastAppIsTakenOut() {
        val home = startHome()
        home.openDrawer()
        idle(1000)
        val app = drawerGrid(home).getChildAt(0)
        downTime = SystemClock.uptimeMillis()
        // A bare down, and no drag helper, because the folder target only has to be reached before
        // the up.
        touch(home, MotionEvent.ACTION_DOWN, center(app))
        // A full second lets the long press fire, and that shows the folder target checked below.
        idle(1000)
        val target = home.findViewById<View>(R.id.folder_drag)
        assertEquals(View.VISIBLE, target.visibility)
        touch(home, MotionEvent.ACTION_MOVE, center(target))
        touch(home, MotionEvent.ACTION_UP, center(target))
        idle(1000)

        // The new drawer folder takes id 1 and the label "Folder". Its single app row holds
        // package, class and position 0.
        assertEquals(listOf("1,Folder"), rows("SELECT * FROM folder", "folder"))
        assertEquals(listOf("1,$alpha,$alpha.Main,0"), rows("SELECT * FROM folderapps", "folder"))
        // The top-level list shows the folder in Alpha's place.
        assertEquals(listOf("Folder", "Gmail", "Notes"), AppSettings.pinnedApps!!.map { it.title })
        assertEquals(listOf("Alpha"), folderTitles(home))

        // Dropping the folder's last app on the remove target deletes both the app row and the
        // folder row. Alpha then goes back into the sorted list.
        drag(home, folderCells(home).single()) { center(home.findViewById(R.id.drag_n_drop_option_remove)) }
        assertTrue(rows("SELECT * FROM folderapps", "folder").isEmpty())
        assertTrue(rows("SELECT * FROM folder", "folder").isEmpty())
        assertTrue(folderTitles(home).isEmpty())
        assertEquals(listOf("Alpha", "Gmail", "Notes"), AppSettings.pinnedApps!!.map { it.title })
    }

    @Test
    fun aHomeFolderWhoseAppsAreAllTakenOutGoes() {
        storeHomeFolder()
        val home = startHome()
        openHomeFolder(home)
        repeat(3) {
            // Always takes the first cell, because the list shrinks after each drop; three drags
            // empty the folder.
            drag(home, folderCells(home).first()) { center(home.findViewById(R.id.drag_n_drop_option_remove)) }
        }
        // The folder's own row and all of its app rows are gone, and so is its entry in
        // drag_drop_folder_table.
        assertTrue(rows("SELECT id FROM drag_drop_table WHERE pageid=-100 OR pname='-100'").isEmpty())
        assertTrue(rows("SELECT id FROM drag_drop_folder_table WHERE id=-100").isEmpty())
        assertTrue(pageItems(home).isEmpty())
        assertTrue(folderTitles(home).isEmpty())
    }
}
