/*
 * Tests the settings screens against a running home. GLsettings opens the preference screen named
 * by the "which" extra. Each change must land in AppSettings.prefs or in the swipe database, under
 * the key the home reads. The home is started through a controller in each test. Tests can then
 * pause it, change a setting, resume it and check that the home applied the change on its way
 * back. Dialogs are reached as the latest AlertDialog, list rows are tapped by their text, and
 * colour pickers are driven by touches at fractions of each picker view.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.LinearLayoutManager
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import g.app.gl.al.numberpicker.HorizontalNumberPicker
import g.app.gl.al.numberpicker.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val notes = "com.example.notes"
    /**
     * A getter, so it reads the current AppSettings.prefs on every use.
     */
    private val prefs get() = AppSettings.prefs
    private lateinit var homeController: ActivityController<HomeActivity>
    private val home get() = homeController.get()

    @Before
    fun startTheHome() {
        installApp(notes, "$notes.Main", "Notes")
        homeController = startHomeController()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a fresh GLsettings on each call, with "which" choosing the screen.
     */
    private fun settings(which: String) = Robolectric.buildActivity(GLsettings::class.java, Intent().putExtra("which", which)).setup()

    /**
     * The preference fragment is the one placed in the content container.
     */
    private fun fragment(activity: GLsettings) = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat

    /**
     * The !! fails the test at once if the screen has no preference with that key.
     */
    private fun <T : Preference> pref(activity: GLsettings, key: String): T = fragment(activity).findPreference(key)!!

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Taps the row of the shown MultiListDialog whose text is [title]. */
    private fun clickRow(title: String) {
        val list = dialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == title }
        // performItemClick needs a row view, so the row view is taken from the adapter itself. The
        // position doubles as the id.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    /** Touches [view] at the given fractions of its width and height. */
    private fun touch(view: View, x: Float, y: Float) {
        // The coordinates are fractions of the view's size: 0,0 is its top left corner and 1,1 its
        // bottom right. The tests expect a single ACTION_DOWN to pick the value under the touch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * view.width, y * view.height, 0))
    }

    /**
     * Returns the stored package and class for the gesture type, or null when no row exists.
     */
    private fun swipeRow(type: String) = DatabaseManager.instance.swipeDb.rawQuery("SELECT pname,cname FROM swipe WHERE type=?", arrayOf(type)).use {
        if (it.moveToNext()) it.getString(0) to it.getString(1) else null
    }

    @Test
    fun eachScreenOpensAndStoresAChangeUnderTheKeyTheHomeReads() {
        // Pairs each screen with one switch on it. Clicking the switch must flip the stored
        // boolean.
        val switches = mapOf("home_gest" to "HOMEGESONMAINHONLY", "home_drawer" to "HOMEPAGEINDICATOR", "dock" to "DOCK",
            "swipe" to "SWIPE", "app_drawer" to "FASTSCROLLVERTICAL", "look_feel" to "ANIMATION")
        for ((which, key) in switches) {
            val switch = pref<TwoStatePreference>(settings(which).get(), key)
            val was = switch.isChecked
            switch.performClick()
            // The screen name is the failure message. The old value is also the read default, so a
            // key that was never written fails the check.
            assertEquals(which, !was, prefs.getBoolean(key, was))
        }
        val folder = settings("folder").get()
        assertEquals(getString(R.string.folder), folder.title)
        pref<Preference>(folder, "FOLDERPOS").performClick()
        clickRow("Bottom")
        // Picking "Bottom" must store 3, and the summary must show the picked row's text.
        assertEquals(3, prefs.getInt("FOLDERPOS", 1))
        assertEquals("Bottom", pref<Preference>(folder, "FOLDERPOS").summary)
    }

    private fun getString(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun theDockSwitchHidesTheDockWhenTheHomeComesBack() {
        // The home is paused first, so that resume() below is what brings the change into the
        // home.
        homeController.pause()
        val dock = settings("dock").get()
        pref<TwoStatePreference>(dock, "DOCK").performClick()
        homeController.resume()
        assertEquals(View.GONE, home.findViewById<View>(R.id.dock_host).visibility)
        // The pages keep the screen, down to their dots at the bottom.
        idle()
        // The idle() above runs the layout pass that this height check depends on.
        assertTrue(home.findViewById<View>(R.id.home_pager).height > 0)
    }

    @Test
    fun eachDarkIconSwitchReachesTheHomesWindowWhenItComesBack() {
        val look = settings("look_feel").get()
        // Only the two light-bar bits are compared, so other flags on the decor view do not affect
        // the result.
        val flags = { home.window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) }
        // The switches are turned on in turn and never back off. The second case therefore expects
        // both flags, because the status flag from the first pass stays set.
        for ((key, expected) in listOf("BLACKSYSTEMDECORSTATUS" to View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                "BLACKSYSTEMDECORNAV" to (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))) {
            homeController.pause()
            pref<TwoStatePreference>(look, key).performClick()
            homeController.resume()
            assertEquals(key, expected, flags())
        }
    }

    @Test
    fun whileTheHomeIsLockedTheDockOptionsAreOffWithANote() {
        // commit() writes at once, so the dock screen built next already reads HOMELOCKED.
        prefs.edit().putBoolean("HOMELOCKED", true).commit()
        val dock = settings("dock").get()
        assertFalse(pref<Preference>(dock, "DOCK").isEnabled)
        assertFalse(pref<Preference>(dock, "dock_size_pref").isEnabled)
        val screen = fragment(dock).preferenceScreen
        // The note is one of the screen's own preferences, identified by the
        // home_locked_unlock_for_dock title.
        assertTrue((0 until screen.preferenceCount).any { screen.getPreference(it).title == getString(R.string.home_locked_unlock_for_dock) })
    }

    @Test
    fun homeDrawerOpensScrolledToTheHomeScreenItems() {
        // Opens the screen, idles so the list can lay out and scroll, then reads the first visible
        // row.
        val first = { which: String ->
            val activity = settings(which).get()
            idle()
            (fragment(activity).listView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
        assertEquals(0, first("home_gest"))
        // home_gest starts at the top, while home_drawer opens scrolled past its first rows.
        assertTrue(first("home_drawer") > 0)
    }

    @Test
    fun swipePrefStoresAnAppAsAGestureActionThatTheHomeRuns() {
        val swipe = settings("swipe").get()
        pref<Preference>(swipe, "swipedown").performClick()
        clickRow("Notes")
        // A chosen app is stored in two places. The swipe table gets its package and class. Prefs
        // get its label under the key and its class under the key plus "cna".
        assertEquals(notes to "$notes.Main", swipeRow("swipedown"))
        assertEquals("Notes", prefs.getString("swipedown", null))
        assertEquals("$notes.Main", prefs.getString("swipedowncna", null))
        assertEquals("Notes", pref<Preference>(swipe, "swipedown").summary)

        // Calling onSwipe with the gesture key must start the stored app.
        home.onSwipe("", "swipedown")
        assertEquals("$notes.Main", shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun swipePrefTakesAShortcutThroughGLsettingsAndNothingClearsIt() {
        val maker = ComponentName("com.example.dialer", "com.example.dialer.MakeShortcut")
        installApp(maker.packageName, maker.className, "Dialer")
        // The ACTION_CREATE_SHORTCUT filter makes the app appear in the list a second time, as its
        // name followed by the shortcut string.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addIntentFilterForActivity(maker, IntentFilter(Intent.ACTION_CREATE_SHORTCUT))
        val swipe = settings("swipe").get()
        pref<Preference>(swipe, "doubletap").performClick()
        clickRow("Dialer" + getString(R.string.shortcut))
        // Picking a shortcut maker starts it for a result instead of storing anything at once.
        val request = shadowOf(swipe).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.action)
        assertEquals(maker, request.intent.component)

        val call = Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"))
        // The result carries the shortcut's intent and name in the platform's shortcut extras.
        shadowOf(swipe).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, call).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Bob"))
        // A shortcut's swipe row keeps the maker's package and, in the class column,
        // AppSettings.plusMarker followed by the intent URI. Prefs get the name plus the shortcut
        // string, and the cna key gets the maker's class.
        assertEquals(maker.packageName to AppSettings.plusMarker + call.toUri(0), swipeRow("doubletap"))
        assertEquals("Call Bob" + getString(R.string.shortcut), prefs.getString("doubletap", null))
        assertEquals(maker.className, prefs.getString("doubletapcna", null))

        pref<Preference>(swipe, "doubletap").performClick()
        // The swipe_none row deletes the swipe row and the cna key, and swipe_none becomes the
        // summary.
        clickRow(getString(R.string.swipe_none))
        assertNull(swipeRow("doubletap"))
        assertNull(prefs.getString("doubletapcna", null))
        assertEquals(getString(R.string.swipe_none), pref<Preference>(swipe, "doubletap").summary)
    }

    @Test
    fun sizeSettingsWritesTheNewGridFromGridPickerDialog() {
        // Reads the current grid, falling back to 4 columns and 5 rows if unset. Each value is
        // expected to grow by one.
        val columns = prefs.getInt("HOMECOLUMNNO", 4)
        val rows = prefs.getInt("HOMEROWNO", 5)
        val size = Robolectric.buildActivity(SizeSettings::class.java, Intent().putExtra("TYPE", "home")).setup().get()
        // screengrid is called with a plain view, as a click listener would call it.
        size.screengrid(View(size))
        idle()
        val grid = dialog()
        // A slow drag of most of a cell to the left moves the columns picker to the next value.
        val picker = grid.findViewById<HorizontalNumberPicker>(R.id.nocolumns)
        val y = picker.height / 2f
        val x = picker.width / 2f
        // The three events share down time 0, so they form one gesture. They arrive a second
        // apart, and the finger moves left by a quarter of the picker's width.
        for ((time, action, at) in listOf(Triple(0L, MotionEvent.ACTION_DOWN, x), Triple(1000L, MotionEvent.ACTION_MOVE, x - picker.width / 4f),
                Triple(2000L, MotionEvent.ACTION_UP, x - picker.width / 4f)))
            picker.dispatchTouchEvent(MotionEvent.obtain(0, time, action, at, y, 0))
        // The rows picker is set directly rather than dragged.
        grid.findViewById<NumberPicker>(R.id.norows).value = rows + 1
        grid.findViewById<View>(R.id.grid_picker_ok).performClick()
        idle()
        assertEquals(columns + 1, prefs.getInt("HOMECOLUMNNO", 0))
        assertEquals(rows + 1, prefs.getInt("HOMEROWNO", 0))
        // The grid text puts rows first, then columns.
        assertEquals(String.format(getString(R.string.n_rows_n_columns), rows + 1, columns + 1), size.findViewById<TextView>(R.id.grid_txt).text)
    }

    @Test
    fun aColourPickedInDockBackgroundIsStoredAndTheHomeDockShowsIt() {
        val controller = Robolectric.buildActivity(DockBackground::class.java).setup()
        val screen = controller.get()
        screen.backgroundClr(View(screen))
        idle()
        val picker = dialog()
        // These three touches, on the hue bar, the colour square and the alpha bar, are expected
        // to give Color.CYAN.
        touch(picker.findViewById(R.id.colour_picker_hue), 0f, 0.5f)
        touch(picker.findViewById(R.id.colour_picker_square), 1f, 0f)
        touch(picker.findViewById(R.id.colour_picker_alpha), 0f, 0f)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The dock's background is expected to be an InsetDrawable wrapping a GradientDrawable
        // filled with the stored colour.
        controller.pause().stop()
        assertEquals(Color.CYAN, prefs.getInt("DOCKBKbkclr", 0))
        val dock = home.findViewById<ViewGroup>(R.id.dock_host).getChildAt(0)
        assertEquals(Color.CYAN, ((dock.background as InsetDrawable).drawable as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun aDarkDrawerTurnsBlackLabelsWhiteAndTheHomeDrawerTakesTheColour() {
        // Labels start out black, so the test can see the dark drawer turn them white.
        prefs.edit().putInt("APPSCOLR", Color.BLACK).commit()
        val controller = Robolectric.buildActivity(AppDrawerBackground::class.java).setup()
        val screen = controller.get()
        screen.gridbackground(View(screen))
        idle()
        val picker = dialog()
        // The square's bottom left corner with the alpha bar's top end is expected to give opaque
        // black.
        touch(picker.findViewById(R.id.colour_picker_square), 0f, 1f)
        touch(picker.findViewById(R.id.colour_picker_alpha), 0f, 0f)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Color.BLACK, prefs.getInt("DRAWERCLR", 0))
        assertEquals(Color.WHITE, prefs.getInt("APPSCOLR", 0))
        // The home's drawer grid takes the new colour once the picker screen has been destroyed.
        controller.destroy()
        assertEquals(Color.BLACK, (home.findViewById<View>(R.id.grid).background as ColorDrawable).color)
    }

    @Test
    fun theDrawerCardColourKeepsAnAlphaOfAtLeast80() {
        val drawer = settings("app_drawer").get()
        pref<TwoStatePreference>(drawer, "CARDBKGRND").isChecked = true
        pref<Preference>(drawer, "CARDBKGRNDCLR").performClick()
        idle()
        val picker = dialog()
        touch(picker.findViewById(R.id.colour_picker_square), 0f, 1f)
        // Touching the alpha bar's far end asks for less alpha than the card allows. The stored
        // colour must come out as black with alpha 80.
        touch(picker.findViewById(R.id.colour_picker_alpha), 0f, 1f)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Color.argb(80, 0, 0, 0), prefs.getInt("CARDBKGRNDCLR", 0))
    }

    @Test
    fun themePrefSwitchesThemeAndTheScreenComesBackDark() {
        val controller = settings("look_feel")
        pref<Preference>(controller.get(), "THEME").performClick()
        // Choosing "Dark" must store THEME 1 and send the THEME_CHANGED broadcast.
        clickRow("Dark")
        idle()
        assertEquals(1, prefs.getInt("THEME", 0))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == "g.app.gl.al.THEME_CHANGED" })
        // isLightTheme is read with a default of true, so a missing attribute fails the check.
        // recycle() releases the typed array after the read.
        val light = controller.get().theme.obtainStyledAttributes(intArrayOf(R.attr.isLightTheme)).run { getBoolean(0, true).also { recycle() } }
        assertFalse(light)
    }
}
