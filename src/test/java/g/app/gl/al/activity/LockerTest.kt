/*
 * Tests the app locker. LockActivity is where apps are chosen and the locker is switched on.
 * Passwordservice watches usage stats and lays a lock view over other windows when a locked app
 * comes to the front. setUp seeds 2580 into passwordhide and 1397 into password. The tests show
 * that 2580 lifts the lock over LockActivity, while only 1397 lifts the lock over a locked app.
 * Locks are found as views added to the shadow window manager, foreground changes are faked as
 * usage records, and timers are driven by idling the main looper.
 */
package g.app.gl.al.activity

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.ListView
import android.widget.Switch
import app.bitmap.DatabaseManager
import app.bitmap.installApp
import app.gl.dialogs.AppItem
import app.gl.dialogs.R
import g.app.gl.al.activity.locker.FakeLock
import g.app.gl.locker.Passwordservice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockerTest {
    private val notes = "com.example.notes"
    private val maps = "com.example.maps"
    /**
     * A getter, so every use reads the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val db = DatabaseManager.instance
    /**
     * The last faked usage time, kept strictly increasing by bringToFront.
     */
    private var time = 0L

    @Before
    fun setUp() {
        installApp(notes, "$notes.Main", "Notes")
        installApp(maps, "$maps.Main", "Maps")
        startHome()
        // The passwordhide secret, which the tests show opens LockActivity but leaves an app's
        // lock in place.
        db.passwordDb.execSQL("INSERT INTO passwordhide VALUES(0,'2580')")
        // The password secret, which lifts the lock over a locked app.
        db.passwordDb.execSQL("INSERT INTO password VALUES(0,'1397')")
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The lock layouts laid over other windows. */
    private fun locks() = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views
        .filter { it.id == R.id.password_view }

    private fun typePin(root: View, pin: String) {
        // Each key is found by its tag: a digit's own text, or the alert_dia_name_ok string for
        // OK. For example, "2580" clicks 2, 5, 8 and 0, then OK.
        for (key in pin.map { it.toString() } + context.getString(R.string.alert_dia_name_ok)) root.findViewWithTag<View>(key).performClick()
    }

    /** The usage stats report [pkg] moved to the front. */
    private fun bringToFront(pkg: String) {
        // Adding one keeps timestamps increasing even when two calls fall in the same millisecond.
        // If time is 1000 and the clock still reads 1000, the next event gets 1001.
        time = maxOf(time + 1, System.currentTimeMillis())
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // Both a daily usage stats entry and a MOVE_TO_FOREGROUND event carry the same time, so
        // the package appears in front through either record.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName(pkg).setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build())
        usage.addEvent(pkg, time, UsageEvents.Event.MOVE_TO_FOREGROUND)
        // Advances the main looper by 300 ms so the service's timed work runs before the test
        // looks at the windows.
        idle(300)
    }

    /**
     * Collects the name of every row in lockedapps, stopping when the cursor runs out.
     */
    private fun lockedApps() = db.lockDb.rawQuery("SELECT name FROM lockedapps", null).use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }

    /**
     * The locker is on when the single row of locked has no = 1, as the other tests set it.
     */
    private fun lockerSwitch() = db.lockDb.rawQuery("SELECT no FROM locked", null).use { it.moveToNext(); it.getInt(0) }

    @Test
    fun lockingAnAppBehindThePasswordWritesItsRowAndTurnsTheLockerOn() {
        // Grants the usage-stats app op and the overlay permission before LockActivity starts. The
        // test then expects exactly one lock laid over other windows.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        val locker = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        typePin(locks().single(), "2580")
        assertTrue(locks().isEmpty())

        val list = locker.findViewById<ListView>(R.id.locklist)
        // The Notes row is found by its title rather than assumed to sit at a fixed position.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as AppItem).title == "Notes" }
        list.performItemClick(list.getChildAt(row), row, 0)
        // Turning the switch on must store the chosen app, write no = 1 and start Passwordservice,
        // as the asserts below check.
        locker.findViewById<Switch>(R.id.lockswitch).performClick()
        assertEquals(listOf(notes), lockedApps())
        assertEquals(1, lockerSwitch())
        assertEquals(Passwordservice::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }

    @Test
    fun aLockedAppInFrontIsLockedUntilTheLockerSecretIsEntered() {
        // The locker is switched on directly in the database, without going through LockActivity.
        db.lockDb.execSQL("UPDATE locked SET no=1")
        db.lockDb.execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf(notes))
        Robolectric.buildService(Passwordservice::class.java).create()
        // Maps is not locked, so bringing it to the front first must add no lock.
        bringToFront(maps)
        assertTrue(locks().isEmpty())

        bringToFront(notes)
        val lock = locks().single()
        // 2580 is the other table's secret. After 600 ms the same lock is still there, so only
        // 1397 unlocks an app.
        typePin(lock, "2580")
        idle(600)
        assertEquals(listOf(lock), locks())
        typePin(lock, "1397")
        idle(600)
        assertTrue(locks().isEmpty())
        // Idling once more checks that no lock comes back while the unlocked app is still in
        // front.
        idle(600)
        assertTrue(locks().isEmpty())
    }

    @Test
    fun aSecondLockedAppOpenedWhileTheFirstUnlockFadesStaysLocked() {
        db.lockDb.execSQL("UPDATE locked SET no=1")
        for (app in listOf(notes, maps)) db.lockDb.execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf(app))
        Robolectric.buildService(Passwordservice::class.java).create()
        bringToFront(notes)
        // Notes is unlocked, and maps comes to the front while that unlock is still fading. Maps
        // must still end up under a lock of its own.
        typePin(locks().single(), "1397")
        bringToFront(maps)
        idle(600)
        assertEquals(1, locks().size)
    }

    @Test
    fun withFingerprintOnTheLockAlsoComesAsFakeLockAndItsUnlockLiftsBoth() {
        db.lockDb.execSQL("UPDATE locked SET no=1")
        db.lockDb.execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf(notes))
        // Setting the augutils row "finger" to 'true' turns fingerprint on for the lock.
        db.passwordDb.execSQL("UPDATE augutils SET value='true' WHERE name='finger'")
        Robolectric.buildService(Passwordservice::class.java).create()
        bringToFront(maps)
        bringToFront(notes)
        // With fingerprint on, the service starts FakeLock as an activity in addition to the
        // overlay lock. The test builds FakeLock by hand from that started intent.
        val started = shadowOf(context).nextStartedActivity
        assertEquals(FakeLock::class.java.name, started.component!!.className)
        val fake = Robolectric.buildActivity(FakeLock::class.java, started).setup().get()
        assertEquals(1, locks().size)

        // The secret is typed into FakeLock's own password view. That finishes the activity and
        // removes the overlay as well.
        typePin(fake.findViewById(R.id.password_view), "1397")
        idle(600)
        assertTrue(fake.isFinishing)
        assertTrue(locks().isEmpty())
    }

    @Test
    fun withTheLockerOffNothingIsLocked() {
        // locked.no keeps its starting value here, so the locker is off.
        db.lockDb.execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf(notes))
        val service = Robolectric.buildService(Passwordservice::class.java).create().get()
        // With the locker off, the service stops itself on create, and a locked app in front gets
        // no lock.
        assertTrue(shadowOf(service).isStoppedBySelf)
        bringToFront(notes)
        assertTrue(locks().isEmpty())
    }
}
