/*
 * Robolectric tests for the hidden-apps screen. They cover setting a PIN or a pattern in
 * PasswordActivity and unlocking Hidden with it, hiding and unhiding apps through the hide table
 * and the drawer, fingerprint unlock and the forgot-answer path to a password reset. Three apps
 * are installed before each test. The helpers read SQLite tables through DatabaseManager.instance
 * and find controls by tag, by id or by walking the view tree. When a test changes hidden apps,
 * home is paused while Hidden runs and resumed afterwards, then the looper is idled so that the
 * drawer labels reflect the change.
 */
package g.app.gl.al.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import g.app.gl.al.drawer.DrawerGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import password.PatternView

@RunWith(RobolectricTestRunner::class)
class HiddenAppsTest {
    @Before
    fun installApps() {
        installApp("com.example.alpha", "com.example.alpha.Main", "Alpha")
        installApp("com.example.beta", "com.example.beta.Main", "Beta")
        installApp("com.example.gamma", "com.example.gamma.Main", "Gamma")
    }

    /**
     * Runs every main-looper task that is due. Most UI steps post their results, so the helpers
     * call this after each step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun drawerLabels(home: HomeActivity): List<String?> {
        // The drawer's first child is a ViewPager whose first page is a GridView. Labels are read
        // from the adapter, so items that are not laid out still count.
        val grid = (home.findViewById<DrawerGrid>(R.id.grid).getChildAt(0) as ViewPager).getChildAt(0) as GridView
        return (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppItem).title }
    }

    /**
     * Names are sorted so comparisons do not depend on insertion order. The sequence ends at the
     * first null, which is when the cursor runs out of rows.
     */
    private fun hideRows() = DatabaseManager.instance.hideDb.rawQuery("SELECT name FROM hide ORDER BY name", null).use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }

    /**
     * Returns the controller so tests can drive the lifecycle; the idle lets the lock's posted
     * setup run first.
     */
    private fun startHidden() = Robolectric.buildActivity(Hidden::class.java).setup().also { idle() }

    /**
     * The lock counts as shown while a view with the password_view id is in the hierarchy, and
     * unlocking must remove it.
     */
    private fun lockShown(hidden: Hidden) = hidden.findViewById<View>(R.id.password_view) != null

    private fun dialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun typePin(root: View, pin: String) {
        // Each key is found by a tag equal to its digit, and the OK key by the OK string; "2580"
        // clicks 2, 5, 8, 0 and then OK.
        for (key in pin.map { it.toString() } + root.context.getString(R.string.alert_dia_name_ok)) root.findViewWithTag<View>(key).performClick()
        idle()
    }

    /**
     * A depth-first search that returns the first PatternView it meets, or null when there is
     * none.
     */
    private fun patternIn(view: View): PatternView? =
        view as? PatternView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { patternIn(group.getChildAt(it)) } }

    /** Joins the pattern's dots (1 to 9, row by row) with one finger. */
    private fun draw(root: View, dots: String) {
        val grid = patternIn(root)!!.grid
        // The cells are a third of the shorter side, and the 3×3 block is centred. For a 300×360
        // grid the cell is 100 and the y offset is 30, so dot '5' (index 4, column 1, row 1) lands
        // at (150, 180).
        val cell = minOf(grid.width, grid.height) / 3f
        val points = dots.map { (grid.width - cell * 3) / 2 + cell * ((it - '1') % 3 + 0.5f) to (grid.height - cell * 3) / 2 + cell * ((it - '1') / 3 + 0.5f) }
        val time = SystemClock.uptimeMillis()
        // The first point is DOWN and the rest are MOVEs 10 ms apart, all sharing one down time.
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y, 0))
        }
        // An UP at the last point, 100 ms after the start, ends the stroke.
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))
        idle()
    }

    /** Sets the hidden-apps password in PasswordActivity: the chooser's row, then the secret twice. */
    private fun setHiddenPassword(pattern: Boolean, enter: (View) -> Unit) {
        // commit writes the flag before PasswordActivity is created and reads the prefs.
        AppSettings.prefs.edit().putBoolean("PASSWORDINITIALIZED", true).commit()
        val settings = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.hided_new_password).performClick()
        val chooser = dialogView().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // Chooser row 0 picks a pattern and row 1 a PIN. The view argument is null and only the
        // position is passed.
        chooser.performItemClick(null, if (pattern) 0 else 1, 0)
        idle()
        // The secret is entered twice, each time into the latest dialog: once to set it and once
        // to confirm it.
        enter(dialogView())
        enter(dialogView())
    }

    @Test
    fun aPinSetInTheSettingsIsStoredAndOnlyItOpensTheHiddenApps() {
        startHome()
        setHiddenPassword(false) { typePin(it, "2580") }
        // The stored row has type 0 for a PIN and the digits in the no column.
        DatabaseManager.instance.passwordDb.rawQuery("SELECT type,no FROM passwordhide", null).use {
            assertTrue(it.moveToNext())
            assertEquals(0, it.getInt(0))
            assertEquals("2580", it.getString(1))
        }

        val hidden = startHidden().get()
        assertTrue(lockShown(hidden))
        // A wrong PIN leaves the lock in place, and only the stored one removes it.
        typePin(hidden.window.decorView, "1234")
        assertTrue(lockShown(hidden))
        typePin(hidden.window.decorView, "2580")
        assertFalse(lockShown(hidden))
    }

    @Test
    fun aPatternSetInTheSettingsIsDrawnToOpenTheHiddenApps() {
        startHome()
        // "14789" runs down the left column and then along the bottom row.
        setHiddenPassword(true) { draw(it, "14789") }
        val hidden = startHidden().get()
        assertTrue(lockShown(hidden))
        draw(hidden.window.decorView, "14789")
        assertFalse(lockShown(hidden))
    }

    @Test
    fun hidingTwoAppsWritesTwoRowsAndTakesThemOffTheDrawer() {
        val controller = startHomeController()
        val home = controller.get()
        // As the assertions below show, Hidden started with TOHIDE hides the apps in drawerApps
        // and finishes. Here that list holds every app except Gamma.
        AppSettings.drawerApps = AppSettings.apps!!.filter { it.title != "Gamma" }.toMutableList()
        // Home is paused before Hidden and resumed after it is destroyed, so home's resume
        // rebuilds the drawer without the hidden apps.
        controller.pause()
        val hide = Robolectric.buildActivity(Hidden::class.java, Intent().putExtra("TOHIDE", true)).setup()
        assertTrue(hide.get().isFinishing)
        hide.destroy()
        controller.resume()
        idle()

        assertEquals(listOf("com.example.alpha", "com.example.beta"), hideRows())
        assertEquals(listOf("Gamma"), drawerLabels(home))
    }

    @Test
    fun unhidingOneOfTwoBringsItBack() {
        // HideDB is seeded directly before home starts, and the table is created if it is absent
        // so the insert works on a fresh app.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("HideDB", Context.MODE_PRIVATE, null).use {
            it.execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);")
            it.execSQL("INSERT INTO hide VALUES('com.example.alpha','com.example.alpha.Main'),('com.example.beta','com.example.beta.Main')")
        }
        val controller = startHomeController()
        controller.pause()
        val hidden = startHidden()
        val grid = hidden.get().findViewById<GridView>(R.id.hiapps_list)
        assertEquals(2, grid.adapter.count)
        // A long-click on the first item (Alpha) selects it, and hided_img then unhides it,
        // leaving one item in the grid.
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(0), 0, 0)
        hidden.get().findViewById<View>(R.id.hided_img).performClick()
        assertEquals(1, grid.adapter.count)
        hidden.pause().stop().destroy()
        controller.resume()
        idle()

        assertEquals(listOf("com.example.beta"), hideRows())
        assertEquals(listOf("Alpha", "Gamma"), drawerLabels(controller.get()))
    }

    @Test
    fun aKnownFingerprintAlsoOpensTheHiddenApps() {
        // The fingerprint shadow reports hardware and one enrolled fingerprint, set before home
        // starts so Hidden sees them.
        val fingers = Shadow.extract<ShadowFingerprintManager>(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager::class.java))
        fingers.setIsHardwareDetected(true)
        fingers.setDefaultFingerprints(1)
        startHome()
        // A PIN row gives the lock a stored password to guard.
        DatabaseManager.instance.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'2580')")
        val hidden = startHidden().get()
        // A failed scan keeps the lock, and only a successful one removes it.
        fingers.authenticationFails()
        assertTrue(lockShown(hidden))
        fingers.authenticationSucceeds()
        assertFalse(lockShown(hidden))
    }

    @Test
    fun onlyTheRightRecoveryAnswerOpensThePasswordReset() {
        shadowOf(startHome()).clearNextStartedActivities()
        DatabaseManager.instance.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'2580')")
        // One recovery question row and its stored answer 'Blue'.
        DatabaseManager.instance.lockDb.execSQL("INSERT INTO forgot VALUES(1,'')")
        DatabaseManager.instance.lockDb.execSQL("INSERT INTO forgotans VALUES('Blue')")
        val hidden = startHidden().get()
        val links = ArrayList<View>()
        // The forgot link is found by its visible text; single() fails when there are none or
        // several.
        hidden.window.decorView.findViewsWithText(links, hidden.getString(R.string.lock_forgot), View.FIND_VIEWS_WITH_TEXT)
        links.single().performClick()
        val question = dialogView()
        val answer = question.findViewById<EditText>(R.id.forgot_answer_field)

        answer.setText("red")
        question.findViewById<View>(R.id.forgot_answer_ok).performClick()
        assertNotNull(answer.error)
        assertNull(shadowOf(hidden).nextStartedActivity)
        assertFalse(hidden.isFinishing)

        // " blue " is accepted, so the comparison ignores letter case and surrounding spaces.
        answer.setText(" blue ")
        question.findViewById<View>(R.id.forgot_answer_ok).performClick()
        val reset = shadowOf(hidden).nextStartedActivity
        assertEquals(PasswordActivity::class.java.name, reset.component!!.className)
        // The reset opens PasswordActivity with the "forgotted" extra, Hidden finishes and the
        // question dialog is dismissed.
        assertEquals("opened", reset.getStringExtra("forgotted"))
        assertTrue(hidden.isFinishing)
        assertFalse((ShadowDialog.getLatestDialog() as Dialog).isShowing)
    }
}
