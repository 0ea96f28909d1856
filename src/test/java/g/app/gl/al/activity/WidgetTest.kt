/*
 * Exercises the home screen's widget and shortcut handling under Robolectric through its real
 * input path. Taps, long presses, drags and resizes are sent as MotionEvents to the window's decor
 * view, and the main looper's clock is advanced between them. Setup installs an app with one
 * widget provider and makes the host hand out widget id 7. Some tests instead write widget rows
 * straight into drag_drop_table before the launcher starts. Results are read from that table with
 * rows, from the views on page 0, and from two shadows that record deleted widget ids and the
 * sizes sent to providers. The touch helpers share the finger position and down time, so press, or
 * a manual ACTION_DOWN, must come before moveTo and release.
 */
package g.app.gl.al.activity

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.gl.dialogs.AUGApplication
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.home.drag.HomeWorkspace
import app.home.drag.ItemInfo
import g.app.gl.al.MyAppWidgetHostView
import g.app.gl.al.Shortcuts
import g.app.gl.al.activity.shortcut.PinShortcutRequestReceiver
import g.app.gl.al.drag.WidgetHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetHost
import org.robolectric.shadows.ShadowAppWidgetHostView
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * DeletedWidgetIds applies to every test here. ToldSizes applies only to the test that names it in
 * its own Config.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetTest.DeletedWidgetIds::class])
class WidgetTest {
    /** The widget host as Robolectric gives it, which also notes the widget ids given back. */
    @Implements(AppWidgetHost::class)
    class DeletedWidgetIds : ShadowAppWidgetHost() {
        @Implementation
        protected fun deleteAppWidgetId(id: Int) {
            // The body only records the id. Tests then compare the list to the ids the launcher
            // gave back.
            deleted.add(id)
        }

        companion object {
            /**
             * It lives in a companion object and so outlives a single test, which is why
             * installWeather clears it first.
             */
            val deleted = ArrayList<Int>()
        }
    }

    /** The widget views as Robolectric gives them, which also note the sizes told to the provider. */
    @Implements(AppWidgetHostView::class)
    class ToldSizes : ShadowAppWidgetHostView() {
        @Implementation
        protected fun updateAppWidgetSize(options: Bundle?, minWidth: Int, minHeight: Int, maxWidth: Int, maxHeight: Int) {
            // Sizes are recorded in the order min width, min height, max width, max height. The
            // options bundle is ignored.
            told.add(listOf(minWidth, minHeight, maxWidth, maxHeight))
        }

        companion object {
            /**
             * Only the test that installs ToldSizes clears and reads this list.
             */
            val told = ArrayList<List<Int>>()
        }
    }

    private val weather = "com.example.weather"
    private val forecast = ComponentName(weather, "com.example.weather.Forecast")
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter, so the shadow always wraps the widget manager the launcher itself uses.
     */
    private val widgets get() = shadowOf(AUGApplication.appWidgetManager)

    /** Weather is installed with one widget, Forecast, at least 180×110 dp: 3×2 cells. */
    @Before
    fun installWeather() {
        DeletedWidgetIds.deleted.clear()
        installApp(weather, "com.example.weather.Main", "Weather")
        // The provider's minimum size is given in pixels from dp. At hdpi, density 1.5, that is
        // 270×165 px, yet the expected span is still the dp one, 3×2.
        val density = app.resources.displayMetrics.density
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = forecast
            minWidth = (180 * density).toInt()
            minHeight = (110 * density).toInt()
            // This label is the text the widget picker shows for the provider's entry.
            providerInfo = ActivityInfo().apply { packageName = weather; name = forecast.className; nonLocalizedLabel = "Forecast" }
        })
        // Every id the launcher allocates from its host is 7, which the tests then look for in
        // rows and bind requests.
        shadowOf(AUGApplication.appWidgetHost).setAppWidgetIdToAllocate(7)
    }

    /** Puts a Forecast widget with widget id [wiid] on page 0 before the launcher starts. */
    private fun storeWidget(id: Int, y: Int, wiid: Int) {
        // Writes straight into the launcher's database file and creates the table if it is
        // missing, so the row is already there when the launcher first reads it.
        app.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);")
            it.insert("drag_drop_table", null, ContentValues().apply {
                put("id", id); put("pageid", 0); put("x", 0); put("y", y); put("spanx", 2); put("spany", 1)
                // Each stored widget spans 2×1 at column 0 of the given row. Its cname is
                // AppSettings.bangMarker followed by the provider class.
                put("pname", weather); put("cname", AppSettings.bangMarker + forecast.className); put("wiid", wiid)
            })
        }
    }

    /**
     * Returns each result row as its columns read as strings and joined by commas, so assertions
     * compare text such as 0,3.
     */
    private fun rows(sql: String) = DatabaseManager.instance.viewDb.rawQuery(sql, null).use {
        val out = ArrayList<String>()
        while (it.moveToNext()) out.add((0 until it.columnCount).joinToString(",") { c -> it.getString(c) })
        out
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due. With 0 it runs only what
     * is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun root(home: HomeActivity) = home.findViewById<ViewGroup>(R.id.home_root)
    /**
     * Takes the pager's first child as page 0.
     */
    private fun page0(home: HomeActivity) = home.findViewById<ViewPager>(R.id.home_pager).getChildAt(0) as HomeWorkspace
    private fun items(home: HomeActivity) = page0(home).let { page -> (0 until page.childCount).map { page.getChildAt(it) } }
    private fun widgetViews(home: HomeActivity) = items(home).filterIsInstance<WidgetHost>()
    private fun label(view: View) = view.findViewById<TextView>(R.id.item_app_label).text.toString()

    /** The picker's grid on top: the apps, or the widgets of the app tapped. */
    private fun pickerGrid(home: HomeActivity) = (root(home).childCount - 1 downTo 0)
        .firstNotNullOf { root(home).getChildAt(it).findViewById<GridView>(R.id.widget_prev_img_gridView) }

    /**
     * single throws unless exactly one shown entry carries the text.
     */
    private fun entry(grid: GridView, text: String) = (0 until grid.childCount).map { grid.getChildAt(it) }
        .single { it.findViewById<TextView>(R.id.wtxtview).text == text }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text, or null
     * if there is none.
     */
    private fun byText(view: View, text: String): View? = when {
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { byText(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * The down time stamped on every event of the current gesture; press and the manual
     * ACTION_DOWNs reset it.
     */
    private var downTime = 0L
    /**
     * Where the last event went: moveTo starts from here and release defaults to it.
     */
    private var finger = 0f to 0f

    private fun touch(home: HomeActivity, action: Int, at: Pair<Float, Float>) {
        finger = at
        home.window.decorView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.first, at.second, 0))
    }

    private fun center(view: View): Pair<Float, Float> {
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        // Centre of the view on screen: its corner plus half its width and height.
        return at[0] + view.width / 2f to at[1] + view.height / 2f
    }

    /** A point of page 0, in cells from its top left corner. */
    private fun cell(home: HomeActivity, x: Float, y: Float): Pair<Float, Float> {
        val at = IntArray(2).also { home.findViewById<View>(R.id.home_pager).getLocationOnScreen(it) }
        val prefs = AppSettings.prefs
        // A cell is HOMETXTWIDTH wide and HOMEIMGHEIGHT plus HOMETXTHEIGHT tall. With the defaults
        // 70 and 50+20, cell(1.6, 3.2) lies 112 px right of and 224 px below the pager's corner.
        return at[0] + x * prefs.getInt("HOMETXTWIDTH", 70) to at[1] + y * (prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20))
    }

    private fun press(home: HomeActivity, view: View) {
        downTime = SystemClock.uptimeMillis()
        touch(home, MotionEvent.ACTION_DOWN, center(view))
        // A full second of idle outlasts the long-press timeout, so press always becomes a long
        // press.
        idle(1000)
    }

    private fun moveTo(home: HomeActivity, to: Pair<Float, Float>) {
        val from = finger
        // Moves in five equal steps with 10 ms between them. For example, going from x 0 to 100
        // sends events at 20, 40, 60, 80 and 100.
        for (step in 1..5) {
            touch(home, MotionEvent.ACTION_MOVE, from.first + (to.first - from.first) * step / 5 to from.second + (to.second - from.second) * step / 5)
            idle(10)
        }
    }

    private fun release(home: HomeActivity, at: Pair<Float, Float> = finger) {
        touch(home, MotionEvent.ACTION_UP, at)
        // The second of idle lets work posted after the finger lifts run before anything is
        // asserted.
        idle(1000)
    }

    /** At a density of 1.5 the spans still come from the widget's size in dp. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-hdpi")
    fun aWidgetPickedFromThePickerIsBoundStoredWithItsSpanAndShown() {
        // With binding allowed, the drop binds id 7 directly instead of asking through the bind
        // dialog.
        widgets.setAllowedToBindAppWidgets(true)
        val home = startHome()
        home.showWidgetPicker()
        idle(100)
        // Tapping Weather replaces the grid with that app's widgets, so pickerGrid is looked up
        // again afterwards.
        pickerGrid(home).let { it.performItemClick(entry(it, "Weather"), it.indexOfChild(entry(it, "Weather")), 0) }
        idle(100)
        press(home, entry(pickerGrid(home), "Forecast"))
        // The finger holds the widget by its middle; it lands on the cells (0,2) to (2,3).
        moveTo(home, cell(home, 1.6f, 3.2f))
        release(home)

        // Expected: page 0, cell (0,2), spans 3 by 2 taken from 180×110 dp, the marker-prefixed
        // provider class, and the allocated id 7.
        assertEquals(listOf("0,0,2,3,2,!com.example.weather.Forecast,7"), rows("SELECT pageid,x,y,spanx,spany,cname,wiid FROM drag_drop_table WHERE pname='$weather'"))
        val shown = widgetViews(home).single().getChildAt(0) as MyAppWidgetHostView
        assertEquals(forecast, shown.appWidgetInfo.provider)
        assertEquals(7, shown.appWidgetId)
        // Dropping the widget also closes the picker.
        assertTrue(root(home).findViewById<View>(R.id.widget_prev_img_gridView) == null)
    }

    @Test
    fun aTappedWidgetThatCouldNotLoadAsksTheBindDialogAndGoesIfRefused() {
        storeWidget(60, 0, 7)
        storeWidget(61, 1, 8)
        // Binding is refused, so neither stored widget can load at start.
        widgets.setAllowedToBindAppWidgets(false)
        val home = startHome()
        idle(100)
        // Sorted by row, so first holds id 7 at row 0 and second holds id 8 at row 1.
        val (first, second) = widgetViews(home).sortedBy { (it.tag as ItemInfo).cellY }
        first.performClick()
        val ask = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.action)
        assertEquals(7, ask.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(forecast, ask.getParcelableExtra<ComponentName>(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER))
        // Granting the bind lets widget 7 show its provider in place.
        shadowOf(home).receiveResult(ask, android.app.Activity.RESULT_OK, Intent())
        assertEquals(forecast, (widgetViews(home).single { (it.tag as ItemInfo).widgetId == 7 }.getChildAt(0) as MyAppWidgetHostView).appWidgetInfo.provider)

        second.performClick()
        // Refusing removes row 61, gives id 8 back to the host and leaves a single widget view.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, android.app.Activity.RESULT_CANCELED, null)
        assertEquals(listOf("60"), rows("SELECT id FROM drag_drop_table"))
        assertEquals(listOf(8), DeletedWidgetIds.deleted)
        assertEquals(1, widgetViews(home).size)
    }

    @Test
    fun aLongPressedWidgetShowsItsOptionsMovesWhenTheFingerMovesAndIsRemovedFromThem() {
        storeWidget(60, 0, 7)
        // Bound ahead of start, so the widget loads without asking.
        widgets.bindAppWidgetId(7, forecast)
        val home = startHome()
        idle(100)
        press(home, widgetViews(home).single())
        // The long press shows the widget's options.
        assertEquals(View.VISIBLE, root(home).findViewById<View>(R.id.info_widget).visibility)
        moveTo(home, cell(home, 1.2f, 3.5f))
        // Moving the finger while they show closes the options and starts a drag.
        assertNull(root(home).findViewById(R.id.widget_dialog_host))
        release(home)
        // With the 2×1 widget held by its middle, the finger at (1.2, 3.5) puts its corner at
        // (0.2, 3.0), which lands on cell (0, 3).
        assertEquals(listOf("0,3"), rows("SELECT x,y FROM drag_drop_table WHERE id=60"))

        press(home, widgetViews(home).single())
        // A press released without moving leaves the options open for the remove button.
        release(home)
        root(home).findViewById<View>(R.id.remove_widget).performClick()
        assertTrue(rows("SELECT id FROM drag_drop_table").isEmpty())
        // Removing also gives the widget's id back to the host.
        assertEquals(listOf(7), DeletedWidgetIds.deleted)
        assertTrue(widgetViews(home).isEmpty())
        assertNull(root(home).findViewById(R.id.widget_dialog_host))
    }

    @Test
    fun aWidgetResizedByItsRightHandleStoresTheNewSpan() {
        storeWidget(60, 0, 7)
        widgets.bindAppWidgetId(7, forecast)
        val home = startHome()
        idle(100)
        press(home, widgetViews(home).single())
        release(home)
        // The resize frame is added as the root's last child.
        root(home).findViewById<View>(R.id.resize_widget).performClick()
        idle(100)
        val frame = root(home).getChildAt(root(home).childCount - 1)
        // The handles are found by tag. Index 1 is the top handle and index 2 the right one.
        val handles = listOf("left", "top", "right", "bottom", "leftTop", "leftBottom", "rightTop", "rightBottom").map { frame.findViewWithTag<View>(it) }
        assertTrue(handles.all { it != null })

        downTime = SystemClock.uptimeMillis()
        val right = center(handles[2])
        touch(home, MotionEvent.ACTION_DOWN, right)
        // Dragging the right handle one cell width to the right turns the 2×1 span into 3×1.
        moveTo(home, right.first + AppSettings.prefs.getInt("HOMETXTWIDTH", 70) to right.second)
        release(home)
        assertEquals(listOf("0,0,3,1"), rows("SELECT x,y,spanx,spany FROM drag_drop_table WHERE id=60"))

        // The top handle pulled a cell above row 0 keeps the bottom edge where it is.
        downTime = SystemClock.uptimeMillis()
        val top = center(handles[1])
        touch(home, MotionEvent.ACTION_DOWN, top)
        moveTo(home, top.first to top.second - AppSettings.prefs.getInt("HOMEIMGHEIGHT", 50) - AppSettings.prefs.getInt("HOMETXTHEIGHT", 20))
        release(home)
        assertEquals(listOf("0,0,3,1"), rows("SELECT x,y,spanx,spany FROM drag_drop_table WHERE id=60"))

        // A tap beside the frame closes it, and the widget is built again three cells wide.
        downTime = SystemClock.uptimeMillis()
        // Cell (2, 4) is well outside the 3×1 frame at row 0.
        touch(home, MotionEvent.ACTION_DOWN, cell(home, 2f, 4f))
        release(home)
        assertTrue(root(home).findViewWithTag<View>("right") == null)
        // With the default cell width of 70, three cells make 210 px.
        assertEquals(3 * AppSettings.prefs.getInt("HOMETXTWIDTH", 70), widgetViews(home).single().layoutParams.width)
    }

    @Test
    @Config(qualifiers = "xxhdpi", shadows = [ToldSizes::class])
    fun theProviderIsToldTheWidgetsSizeInDp() {
        ToldSizes.told.clear()
        storeWidget(60, 0, 7)
        widgets.bindAppWidgetId(7, forecast)
        val home = startHome()
        idle(100)
        val shown = widgetViews(home).single().layoutParams
        // At xxhdpi, density 3, dividing the layout's pixels by 3 gives dp; a 630 px width is told
        // as 210. The same width and height are expected as both the minimum and the maximum.
        assertEquals(listOf(shown.width / 3, shown.height / 3).let { it + it }, ToldSizes.told.single())
    }

    /** Another app's INSTALL_SHORTCUT for [intent] named [name]; [icon] puts in its icon, a resource unless told otherwise. */
    private fun installShortcut(intent: Intent, name: String, icon: (Intent) -> Intent = {
        it.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(app, R.drawable.android_icon))
    }) = app.sendBroadcast(icon(Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent).putExtra(Intent.EXTRA_SHORTCUT_NAME, name)))

    @Test
    fun anInstallShortcutBroadcastAddsAShortcutThatOpensItsIntentWhetherItsIconIsAResourceOrABitmap() {
        val home = startHome()
        val news = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"))
        installShortcut(news, "News")
        idle()

        // The row is found by the intent's URI form. The shortcut takes the first free cell, with
        // + as cname and its name as label.
        assertEquals(listOf("0,0,+,News"), rows("SELECT x,y,cname,label FROM drag_drop_table WHERE intent='${news.toUri(0)}'"))
        val item = items(home).single { it.tag is ItemInfo }
        assertEquals("News", label(item))
        item.performClick()
        // Tapping the shortcut starts its own intent.
        assertEquals(news.data, shadowOf(home).nextStartedActivity.data)

        // With a bitmap for its icon, the shortcut's package is its intent's.
        val today = Intent(Intent.ACTION_VIEW).setClassName(weather, "com.example.weather.Main")
        installShortcut(today, "Today") { it.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)) }
        idle()
        // The next shortcut takes the next cell, (1, 0), with the weather package from its
        // intent's component.
        assertEquals(listOf("1,0,$weather,+"), rows("SELECT x,y,pname,cname FROM drag_drop_table WHERE label='Today'"))
        items(home).single { (it.tag as? ItemInfo)?.label == "Today" }.performClick()
        assertEquals(today.component, shadowOf(home).nextStartedActivity.component)

        // A bitmap icon on a link: the package is that of the app that opens it; with no such app
        // the shortcut is refused, and the user told so.
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val bitmap = { i: Intent -> i.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)) }
        installShortcut(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/sport")), "Sport", bitmap)
        installShortcut(Intent(Intent.ACTION_VIEW, Uri.parse("sport://today")), "Scores", bitmap)
        idle()
        // Only Sport is stored, under the browser's package. Scores has no app to open it, so no
        // row is written for it.
        assertEquals(listOf(browser.packageName), rows("SELECT pname FROM drag_drop_table WHERE label IN ('Sport','Scores')"))
        assertEquals(home.getString(R.string.shortcut_without_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aShortcutAddedWhenEveryPageIsFullShowsOnTheNewPage() {
        val home = startHome()
        // Fills every page in page_table with one item spanning the whole grid, HOMECOLUMNNO by
        // HOMEROWNO (4×5 by default), so no cell is free. Each item's id is 90 plus its page id.
        DatabaseManager.instance.viewDb.execSQL("INSERT INTO drag_drop_table(id,pageid,x,y,spanx,spany,pname,cname) SELECT 90+pageid,pageid,0,0,${AppSettings.prefs.getInt("HOMECOLUMNNO", 4)},${AppSettings.prefs.getInt("HOMEROWNO", 5)},'$weather','$weather.Main' FROM page_table")
        installShortcut(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")), "News")
        idle()

        val newPage = rows("SELECT pageid FROM drag_drop_table WHERE label='News'").single().toInt()
        val pager = home.findViewById<ViewPager>(R.id.home_pager)
        // Page views carry their page id as their tag.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as HomeWorkspace }.single { it.tag == newPage }
        assertEquals(listOf("News"), (0 until page.childCount).map { page.getChildAt(it) }.filter { it.tag is ItemInfo }.map(::label))
    }

    @Test
    fun anAcceptedPinRequestAddsThePinnedShortcut() {
        val home = startHome()
        val shortcut = ShortcutInfo.Builder(app, "compose").setShortLabel("Compose")
            .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888))).setIntent(Intent(Intent.ACTION_VIEW)).build()
        var accepted = false
        // A stub request that stays valid, offers the shortcut and sets accepted once the launcher
        // accepts it.
        val request = LauncherApps.PinItemRequest(object : IPinItemRequest.Stub() {
            override fun isValid() = true
            override fun accept(options: Bundle?) = true.also { accepted = true }
            override fun getShortcutInfo() = shortcut
            override fun getAppWidgetProviderInfo(): AppWidgetProviderInfo? = null
            override fun getExtras(): Bundle? = null
        }, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        val pin = Robolectric.buildActivity(PinShortcutRequestReceiver::class.java,
            Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)).setup().get()
        assertEquals("Compose", pin.findViewById<TextView>(R.id.wtxtview).text)
        // The add button is found by its text.
        byText(pin.window.decorView, pin.getString(R.string.add_to_home))!!.performClick()

        assertTrue(accepted)
        assertTrue(pin.isFinishing)
        // The pinned shortcut's cname is ++ followed by its id, and its intent column holds that
        // id.
        assertEquals(listOf("0,0,++compose,compose"), rows("SELECT x,y,cname,intent FROM drag_drop_table WHERE label='Compose'"))
        assertEquals("Compose", label(items(home).single { it.tag is ItemInfo }))
    }

    @Test
    fun theLaunchersOwnShortcutFromThePickerOpensTheDrawer() {
        val home = startHome()
        home.showWidgetPicker()
        idle(100)
        // Opens the first entry of the apps grid; its list must hold the launcher's own shortcut.
        pickerGrid(home).let { it.performItemClick(it.getChildAt(0), 0, 0) }
        idle(100)
        press(home, entry(pickerGrid(home), home.getString(R.string.aug_shortcut)))
        release(home)
        val create = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Shortcuts::class.java.name, create.component!!.className)
        val shortcuts = Robolectric.buildActivity(Shortcuts::class.java, create).setup().get()
        // The Shortcuts activity's result code and intent go straight back to home as the create
        // request's answer.
        shadowOf(home).receiveResult(create, shadowOf(shortcuts).resultCode, shadowOf(shortcuts).resultIntent)
        idle()

        val item = items(home).single { it.tag is ItemInfo }
        assertEquals(home.getString(R.string.app_drawer), label(item))
        item.performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(HomeActivity.ALL_APPS, open.action)
        // The ALL_APPS intent is delivered to the running home screen as a new intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, open)
        idle(1000)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer_holder).visibility)
    }
}
