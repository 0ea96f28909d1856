/*
 * Robolectric tests for what the launcher shows on its first start. Two apps are installed before
 * each test, and a row may be written straight into the launcher's view database before
 * HomeActivity starts. The dock item appears with no seeded row, while the page item comes only
 * from the stored row. Clicks are checked through the shadow activity's queue of started intents,
 * which are read back in the order the clicks happened.
 */
package g.app.gl.al.activity

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.TextView
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.home.drag.HomeWorkspace
import app.home.drag.ItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    private val gmail = "com.google.android.gm"

    /**
     * Runs before every test, so each fresh Robolectric application already has both packages
     * known to the package manager when the launcher lists them.
     */
    @Before
    fun installApps() {
        installApp(gmail, "com.google.android.gm.ConversationListActivityGmail", "Gmail")
        installApp("com.example.notes", "com.example.notes.Main", "Notes")
    }

    /** Puts an app on page 0 before the launcher's first start, as the seeded rows are. */
    private fun storeOnPage0(x: Int) {
        val context = RuntimeEnvironment.getApplication()
        // The database is opened under the name the launcher reads. use closes it before
        // startHome, so the launcher opens it afresh.
        context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null).use {
            // The table is created if absent because nothing has made it yet before a first start.
            // Its columns must match what the launcher reads, or its queries fail.
            it.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);")
            it.insert("drag_drop_table", null, ContentValues().apply {
                put("id", 50); put("pageid", 0); put("x", x); put("y", 0); put("spanx", 1); put("spany", 1)
                // The stored label is AppSettings.bracketBang. With it, the tests expect the item
                // to show the installed app's own label, "Notes".
                put("pname", "com.example.notes"); put("cname", "com.example.notes.Main"); put("label", AppSettings.bracketBang)
            })
        }
    }

    /**
     * Keeps only children tagged with an ItemInfo. single() at the call sites then fails unless
     * exactly one such item is there.
     */
    private fun itemViews(parent: android.view.ViewGroup) = (0 until parent.childCount).map { parent.getChildAt(it) }.filter { it.tag is ItemInfo }

    @Test
    fun freshStartShowsDockAndPage0AndATapStartsTheApp() {
        // Column 1 lies inside the grid, unlike column 9 in the next test.
        storeOnPage0(1)
        val home = startHome()

        // The pager's first child is taken as page 0's workspace.
        val page = home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.home_pager).getChildAt(0) as HomeWorkspace
        val pageItem = itemViews(page).single()
        assertEquals("Notes", pageItem.findViewById<TextView>(R.id.item_app_label).text)
        val dock = home.findViewById<android.view.ViewGroup>(R.id.dock_host).getChildAt(0) as android.view.ViewGroup
        val dockItem = itemViews(dock).single()
        assertEquals("Gmail", dockItem.findViewById<TextView>(R.id.item_app_label).text)

        // Each click should start one activity, and nextStartedActivity removes them from the
        // queue in order, so the dock click is checked before the page click.
        dockItem.performClick()
        assertEquals(gmail, shadowOf(home).nextStartedActivity.component!!.packageName)
        pageItem.performClick()
        assertEquals("com.example.notes.Main", shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPageItemOutsideTheGridIsSkippedAndKept() {
        // Column 9 lies past the grid, so the launcher must not place the item.
        storeOnPage0(9)
        val home = startHome()

        val page = home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.home_pager).getChildAt(0) as HomeWorkspace
        assertTrue(itemViews(page).isEmpty())
        // The row still exists after the launch, so an item outside the grid is skipped on screen
        // but not deleted.
        DatabaseManager.instance.viewDb.rawQuery("SELECT id FROM drag_drop_table WHERE pageid=0", null).use {
            assertEquals(1, it.count)
        }
    }
}
