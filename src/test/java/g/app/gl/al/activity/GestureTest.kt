/*
 * Robolectric tests of the home's touch gestures: swipes and double taps, and strokes drawn on the
 * home. Drawn strokes are matched against a GestureLibrary file named geshome in filesDir. The
 * tests also cover the activities that create, list, rename and delete entries of that library.
 * Swipe and double-tap actions come from rows in DatabaseManager's swipe database, one row per
 * type. Library entries are usually saved before startHome; a test that changes them later calls
 * onGesturesChanged. Each stroke is one down, moves 10 ms apart and an up, after which the looper
 * is idled a second so launches, toasts and animations settle.
 */
package g.app.gl.al.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.home.drag.ItemDao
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GestureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notes = "com.example.notes"
    /**
     * The key for launching Notes joins a marker, the label, the package and the class. Its
     * leading space sorts it before plain keys, which gestureListDeletesAnEntryFromTheLibraryFile
     * relies on.
     */
    private val notesKey = " /OnApp?!/ Notes[!na]$notes[!cln]$notes.Main"
    /**
     * A getter, so filesDir is read on each use.
     */
    private val libraryPath get() = context.filesDir.toString() + "/geshome"

    /** A zigzag inside the default gesture region of the home (the middle, less an eighth on each side). */
    private val zigzag = listOf(100f to 150f, 220f to 200f, 100f to 250f, 220f to 300f).zipWithNext { a, b ->
        (0 until 10).map { a.first + (b.first - a.first) * it / 10 to a.second + (b.second - a.second) * it / 10 }
    }.flatten() + (220f to 300f)

    @Before
    fun setUp() {
        installApp(notes, "$notes.Main", "Notes")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    private fun saveGesture(key: String) {
        // The file is loaded first, so entries saved earlier are kept when this one is added.
        val library = GestureLibraries.fromFile(libraryPath)
        library.load()
        // Point timestamps are 20 ms apart.
        library.addGesture(key, Gesture().apply { addStroke(GestureStroke(ArrayList(zigzag.mapIndexed { i, p -> GesturePoint(p.first, p.second, i * 20L) }))) })
        library.save()
    }

    /**
     * gestureEntries is a set of keys, so the asserts compare sets.
     */
    private fun libraryKeys() = GestureLibraries.fromFile(libraryPath).apply { load() }.gestureEntries

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** One finger down at the first point, through the others, and up at the last. */
    private fun stroke(view: View, points: List<Pair<Float, Float>>) {
        val time = SystemClock.uptimeMillis()
        // Each event's time is i times 10 ms after the first.
        fun send(action: Int, i: Int) =
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10L, action, points[i].first, points[i].second, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1 until points.size) send(MotionEvent.ACTION_MOVE, i)
        // The up is sent at the last point again, so the last move and the up share coordinates.
        send(MotionEvent.ACTION_UP, points.lastIndex)
        idle()
    }

    /** A quick straight swipe at x = 10, left of the gesture region. */
    private fun swipe(home: HomeActivity, fromY: Float, toY: Float) =
        stroke(home.findViewById(R.id.home_root), (0..6).map { 10f to fromY + (toY - fromY) * it / 6 })

    private fun addSwipeRow(type: String, pkg: String, cls: String) {
        // Deleting first leaves a single row for the type.
        DatabaseManager.instance.swipeDb.execSQL("DELETE FROM swipe WHERE type=?", arrayOf(type))
        DatabaseManager.instance.swipeDb.execSQL("INSERT INTO swipe VALUES(?,?,?)", arrayOf(type, pkg, cls))
    }

    @Test
    fun aSwipeUpOnHomeOpensTheDrawerByTheDefaultRow() {
        val home = startHome()
        swipe(home, 350f, 100f)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer_holder).visibility)
    }

    @Test
    fun aSwipeBoundToAnAppLaunchesIt() {
        val home = startHome()
        addSwipeRow("swipedown", notes, "$notes.Main")
        swipe(home, 100f, 350f)
        assertEquals("$notes.Main", shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDoubleTapWithAShortcutRowOpensTheShortcut() {
        val home = startHome()
        val shortcut = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"))
        // For a shortcut row, the class column holds AppSettings.plusMarker followed by the
        // intent's URI string.
        addSwipeRow("doubletap", "com.example.news", AppSettings.plusMarker + shortcut.toUri(0))
        val root = home.findViewById<View>(R.id.home_root)
        val time = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L, MotionEvent.ACTION_DOWN to 150L, MotionEvent.ACTION_UP to 200L)) {
            // Two taps of 50 ms each with 100 ms between them. The second tap gets its own down
            // time, 150 ms after the first.
            root.dispatchTouchEvent(MotionEvent.obtain(if (at < 100) time else time + 150, time + at, action, 160f, 200f, 0))
        }
        idle()
        // Only the data URI is compared with the shortcut's.
        assertEquals(shortcut.data, shadowOf(home).nextStartedActivity.data)
    }

    @Test
    fun aDrawnGestureWithAnAppKeyLaunchesThatAppAndNoSwipe() {
        saveGesture(notesKey)
        val home = startHome()
        // Clears anything started during setup, so the next started activity must come from the
        // stroke.
        shadowOf(home).clearNextStartedActivities()
        // The zigzag ends as a fling down, which this row would run were it taken as a swipe.
        addSwipeRow("swipedown", AppSettings.basePackage, "g.app.gl.al.HomeActivity.AllApps")
        stroke(home.findViewById(R.id.home_root), zigzag)
        assertEquals("$notes.Main", shadowOf(home).nextStartedActivity.component!!.className)
        // Nothing else was started, so the swipe row did not run as well.
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.drawer_holder).visibility)
    }

    @Test
    fun searchResultsFadeUnderTheOpenDrawerAndComeBackAsItCloses() {
        // "No" is neither an app key nor an event key, so matching it shows the results view.
        saveGesture("No")
        val home = startHome()
        stroke(home.findViewById(R.id.home_root), zigzag)
        val results = home.findViewById<View>(R.id.home_gesture_results)
        assertEquals(View.VISIBLE, results.visibility)
        home.openDrawer()
        idle()
        assertEquals(0f, results.alpha)
        home.onBackPressed()
        idle()
        assertEquals(1f, results.alpha)
        assertEquals(View.VISIBLE, results.visibility)
    }

    private fun pager(home: HomeActivity) = home.findViewById<ViewPager>(R.id.home_pager)

    /** A second page, as the page overview adds one and the home is built again. */
    private fun addPage(home: HomeActivity) {
        // Adds a page, then reports the overview as closed with true so that the home is built
        // again with two pages.
        ItemDao.INSTANCE.createPage()
        home.onPageOverviewClosed(true)
    }

    @Test
    fun theFirstRunSwipeRowsTurnPagesThePagersWay() {
        val home = startHome()
        addPage(home)
        // Swipes along the dock, which the pager does not turn by itself.
        val dock = home.findViewById<View>(R.id.dock_host).let { it.top + it.height / 2f }
        // A right-to-left swipe from x 300 to 30 in 45 px steps moves to page 1. The left-to-right
        // swipe below moves back to 0.
        stroke(home.findViewById(R.id.home_root), (0..6).map { 300f - 45 * it to dock })
        assertEquals(1, pager(home).currentItem)
        stroke(home.findViewById(R.id.home_root), (0..6).map { 30f + 45 * it to dock })
        assertEquals(0, pager(home).currentItem)
    }

    /** A stroke from [from] to [to] as a hand draws it, a little off the straight line. */
    private fun line(from: Pair<Float, Float>, to: Pair<Float, Float>) = (0..12).map {
        val t = it / 12f
        from.first + (to.first - from.first) * t + (if (it % 2 == 0) 2 else -2) to from.second + (to.second - from.second) * t
    }

    @Test
    fun theFirstRunLinesRunTheirOwnRowsInEachDirection() {
        val home = startHome()
        addPage(home)
        val root = home.findViewById<View>(R.id.home_root)
        // Right to left turns to page 1 and left to right turns back. A line drawn down opens the
        // home menu, and a line drawn up opens the drawer.
        stroke(root, line(60f to 200f, 260f to 200f).reversed())
        assertEquals(1, pager(home).currentItem)
        stroke(root, line(60f to 200f, 260f to 200f))
        assertEquals(0, pager(home).currentItem)
        stroke(root, line(160f to 120f, 160f to 320f))
        assertTrue(home.findViewById<View>(R.id.home_menu_settings) != null)
        // Closes the menu before the next stroke.
        home.onBackPressed()
        stroke(root, line(160f to 120f, 160f to 320f).reversed())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer_holder).visibility)
    }

    /** A circle matches the first-run line up (the drawer) only weakly: below the default sensitivity's 1.0. */
    @Test
    fun aWeakMatchRunsOnlyAtAHigherSensitivity() {
        val home = startHome()
        // Seventeen points on a circle of radius 60 around (160, 220). The last point, at angle 2
        // pi, returns to the start.
        val circle = (0..16).map { (160 + 60 * Math.cos(it * Math.PI / 8)).toFloat() to (220 + 60 * Math.sin(it * Math.PI / 8)).toFloat() }
        stroke(home.findViewById(R.id.home_root), circle)
        // At the default sensitivity the weak match only shows a try-again toast, and the drawer
        // stays shut.
        assertEquals(context.getString(R.string.try_again_please), ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.drawer_holder).visibility)
        // apply updates the in-memory preferences at once, so the next stroke already uses
        // sensitivity 6.
        AppSettings.prefs.edit().putInt("HOMEGESSENSITIVITY", 6).apply()
        stroke(home.findViewById(R.id.home_root), circle)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.drawer_holder).visibility)
    }

    /** Before Android 10 an app may switch Wi-Fi itself; from 10 the event opens the Wi-Fi settings. */
    @Test
    fun aDrawnGestureWithAWifiEventTurnsWifiOn() {
        saveGesture("/EvnT?!/wifi/EvnTAct?!/on/Evntend!/")
        val home = startHome()
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        wifi.isWifiEnabled = false
        shadowOf(context).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 so that the event takes the path for versions before Android 10.
        // The finally restores the real level even if the stroke throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            stroke(home.findViewById(R.id.home_root), zigzag)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertTrue(wifi.isWifiEnabled)
    }

    /** Without a Bluetooth adapter the Bluetooth event says so, whether it turns Bluetooth off or toggles it. */
    @Test
    fun aBluetoothEventOnADeviceWithoutBluetoothSaysSo() {
        // With no adapter, both the off and the toggle action must show the not-supported toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN)
        saveGesture("/EvnT?!/bluetooth/EvnTAct?!/off/Evntend!/")
        val home = startHome()
        stroke(home.findViewById(R.id.home_root), zigzag)
        assertEquals(context.getString(R.string.bt_is_not_supported), ShadowToast.getTextOfLatestToast())
        // Swaps the off entry for a toggle entry in the file, then has the running home reload its
        // gestures.
        GestureLibraries.fromFile(libraryPath).apply { load(); removeEntry("/EvnT?!/bluetooth/EvnTAct?!/off/Evntend!/"); save() }
        saveGesture("/EvnT?!/bluetooth/EvnTAct?!/toggle/Evntend!/")
        home.onGesturesChanged()
        stroke(home.findViewById(R.id.home_root), zigzag)
        assertEquals(context.getString(R.string.bt_is_not_supported), ShadowToast.getTextOfLatestToast())
    }

    /** With no camera the torch event fails and says so; the torch is not taken as on, so the home closes cleanly. */
    @Test
    fun aTorchEventWithoutACameraSaysSoAndTheHomeStillCloses() {
        saveGesture("/EvnT?!/torch/EvnTAct?!/on/Evntend!/")
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // A controller is used so that the test can take the home through pause, stop and destroy
        // after the torch event.
        val controller = startHomeController()
        stroke(controller.get().findViewById(R.id.home_root), zigzag)
        assertEquals(context.getString(R.string.sorry), ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
    }

    @Test
    fun gestureRegionsTopHalfLeavesTheBottomHalfToThePages() {
        saveGesture(notesKey)
        val home = startHome()
        shadowOf(home).clearNextStartedActivities()
        // The tap on the region's "top" view stores "top" under HOMEGESPOSITION, which the home
        // reads for the next strokes.
        val region = Robolectric.buildActivity(GestureRegion::class.java).setup()
        idle()
        region.get().findViewById<View>(R.id.host).findViewWithTag<View>("top").performClick()
        region.pause().stop()
        assertEquals("top", AppSettings.prefs.getString("HOMEGESPOSITION", null))

        // The zigzag shifted 100 px down, to y 250 to 400, lies in the bottom half, so it starts
        // nothing.
        stroke(home.findViewById(R.id.home_root), zigzag.map { it.first to it.second + 100 })
        assertNull(shadowOf(home).nextStartedActivity)
        stroke(home.findViewById(R.id.home_root), zigzag)
        assertEquals("$notes.Main", shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun createNewGestureAddsTheDrawnGestureWithThePickedApp() {
        startHome()
        // After the stroke, row 0 of the first dialog leads to an app list whose rows follow
        // AppSettings.apps. Picking Notes saves the zigzag under notesKey and finishes the
        // activity.
        val create = Robolectric.buildActivity(CreateNewGesture::class.java).setup().get()
        stroke(create.findViewById(R.id.addgestureGestureOverlayView), zigzag)
        clickRow(ShadowAlertDialog.getLatestAlertDialog(), 0)
        clickRow(ShadowAlertDialog.getLatestAlertDialog(), AppSettings.apps!!.indexOfFirst { it.folderId == notes })
        assertTrue(notesKey in libraryKeys())
        assertTrue(create.isFinishing)
    }

    private fun clickRow(dialog: AlertDialog, position: Int) {
        // The row view is built through adapter.getView, so the dialog's list need not be laid
        // out. The position also serves as the id.
        val list = dialog.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    /** Opens the gesture list and the menu of its entry at [position]. */
    private fun openEntryMenu(position: Int): AlertDialog {
        // Each call builds a new list activity, which reads the library file as it stands.
        val list = Robolectric.buildActivity(GestureHomeList::class.java).setup().get()
        val grid = list.findViewById<GridView>(R.id.gesListView)
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun gestureListDeletesAnEntryFromTheLibraryFile() {
        saveGesture(notesKey)
        saveGesture("news")
        // The list is sorted by key: the app entry, whose key starts with a space, comes first.
        clickRow(openEntryMenu(0), 3)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.yes_no_alert_ok).performClick()
        assertEquals(setOf("news"), libraryKeys())
    }

    @Test
    fun anEmptySearchKeyIsRefused() {
        saveGesture("news")
        // Row 0 of the menu opens the key editor for the entry.
        clickRow(openEntryMenu(0), 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.name_input_text).setText("")
        dialog.findViewById<View>(R.id.name_input_ok).performClick()
        // An empty key shows the cant_be_empty error, the dialog stays open, and the library keeps
        // "news".
        assertEquals(context.getString(R.string.cant_be_empty), dialog.findViewById<EditText>(R.id.name_input_text).error.toString())
        assertTrue(dialog.isShowing)
        assertEquals(setOf("news"), libraryKeys())
    }
}
