/*
 * Runs a foreground service that checks which package is in front every 250 ms and covers it with
 * a pattern or PIN overlay when that package is in the locked list or is the settings app.
 * onCreate reads on/off flags from the lock database and stops the service when locking is off.
 * Otherwise init loads the password, theme and locked list, builds the overlay window and views,
 * installs the LockerCallback in the companion object, picks an AppResolver for the SDK level and
 * starts polling. Each poll compares the result with prevPack, so a package is locked only when it
 * newly comes to front. Every unlock path goes through locker.onUnlock, which removes the overlay.
 */
package g.app.gl.locker

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity
import callbacks.LockerCallback
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.R
import g.app.gl.al.activity.LockActivity
import g.app.gl.al.activity.PasswordActivity
import g.app.gl.al.activity.locker.FakeLock
import g.app.gl.al.activity.locker.ForFinger
import password.LockCallback
import password.PatternView
import password.PinView
import app.bitmap.DatabaseManager
import app.bitmap.InstallerHelper
import java.lang.reflect.Field
import java.util.TreeMap

/**
 * Implements LockCallback so the pattern and PIN views can report a reset pattern or a lock
 * request back to this service; isOreo and isPie select the overlay window type and the fake-lock
 * path.
 */
class Passwordservice : Service(), LockCallback { private val isOreo: Boolean = Build.VERSION.SDK_INT >= 26
private val isPie: Boolean = Build.VERSION.SDK_INT >= 28

    /**
     * True only on API 26 and 27; shouldCheck acts only on these levels.
     */
    private val isOreoNotPie: Boolean = isOreo && !isPie

    /**
     * Assigned to whichever PinView or PatternView init builds, so removeLockView and
     * setLockCallback can find that view again inside the overlay.
     */
    private val viewId = R.id.PASSWORD_VIEW_ID
    /**
     * needToLock returns false whenever this is false; onCreate sets it from the locked and owner
     * tables.
     */
    private var isEnabled: Boolean = true
    /**
     * Delay in milliseconds between polls; pollingApps uses it both for the first run and for
     * every reschedule.
     */
    private val interval = 250

    /**
     * Container that is added to WindowManager as the overlay; showPinView and showPatternView
     * replace it with a fresh inflation each time, and a non-null parent means it is currently
     * attached.
     */
    private var frmLocked: LinearLayout? = null

    /**
     * topM comes from the augutils statusHeight row and bottomM from the theme table; both go to
     * setMargins and to FakeLock.
     */
    private var bottomM = 0
    private var topM = 0
    /**
     * Read from the augutils defaultLockerBk row; init replaces zero with a fixed default.
     */
    private var defaultBkClr: Int = 0
    /**
     * Filled from getRealSize and used as the overlay window's width and height.
     */
    private var screenW: Int = 0
    private var screenH: Int = 0
    private var receiver: BroadcastReceiver? = null
    private var hidePattern: Boolean = false
    private var useFinger: Boolean = false
    private var pattern: Boolean = false
    private var vibrate: Boolean = false
    private var adaptive: Boolean = false
    private var theme: Int = 0
    /**
     * Set to true by showFrmLocked and cleared by hideFrmLocked. While it is true, a poll that
     * finds an unlocked app fades the overlay out, and leaveHome sends the Home intent.
     */
    private var goHome: Boolean = false
    /**
     * Loaded from the password table and handed unchanged to the views and to FakeLock.
     */
    private var password: String? = null
    /**
     * Holds the first column of each lockedapps row; it stays null until init runs.
     */
    private var lockedPackages: MutableList<String>? = null
    private var handler: Handler? = null
    private var runnable: Runnable? = null
    private var pinView: PinView? = null
    private var patternView: PatternView? = null
    private var usageStatsManager: UsageStatsManager? = null

    /**
     * Binding is not supported; the service works only as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? { return null
    }

    /**
     * Goes foreground before any database work, so the notification is posted even when the checks
     * below stop the service at once.
     */
    override fun onCreate(){
        showNotification()
        // frmLocked is still null here, so this call only clears goHome.
        hideFrmLocked(false)
        try {
            var c: Cursor
            val dbManager = DatabaseManager.instance
            dbManager.openLockDb(this)
            dbManager.openPasswordDb(this)
            // Any row whose first column is not 1 stops the service before init, so no receiver is
            // registered and no polling starts; an empty table lets startup continue.
            c = dbManager.lockDb.rawQuery("SELECT * FROM locked", null)
            while (c.moveToNext()) {
                if (c.getInt(0) != 1) {
                    isEnabled = false
                    c.close()
                    dbManager.releaseLock()
                    dbManager.releasePassword()
                    stopSelf()
                    return
                } else isEnabled = true
            }
            c.close()
            // Here the opposite value stops the service: any row whose first column is 1 ends
            // startup.
            c = dbManager.lockDb.rawQuery("SELECT * FROM owner", null)
            while (c.moveToNext()) {
                if (c.getInt(0) == 1) {
                    isEnabled = false
                    c.close()
                    dbManager.releaseLock()
                    dbManager.releasePassword()
                    stopSelf()
                    return
                } else isEnabled = true
            }
            c.close()
            // Reached only when neither table stopped the service; both databases are still open
            // and init releases them.
            init()
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
            stopSelf()
        }
    }

    /**
     * Called by a lock view when the pattern is reset; it marks the state and fades the overlay
     * out.
     */
    override fun onPatternReset() {
        isLockedOrForgetted = true
        locker.onUnlock(true)
    }

    /**
     * On Oreo and later the channel is built with IMPORTANCE_MIN, but the value set last before
     * createNotificationChannel is IMPORTANCE_LOW. The builder below uses the same channel id,
     * which NotificationCompat ignores on older releases.
     */
    private fun showNotification(){
        if (isOreo) {
            val ch = NotificationChannel("noti.augl", getString(R.string.locker_noti_title), NotificationManager.IMPORTANCE_MIN)
            ch.enableLights(false)
            ch.enableVibration(false)
            ch.setSound(null, null)
            ch.lockscreenVisibility = Notification.VISIBILITY_SECRET
            ch.setShowBadge(false)
            ch.importance = NotificationManager.IMPORTANCE_LOW
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }
        val builder = NotificationCompat.Builder(this, "noti.augl")
        builder.setSmallIcon(R.drawable.gl_icon_small_transparent)
        builder.setContentTitle(getString(R.string.locker_noti_title))
        builder.setContentText(getString(R.string.locker_noti_content))
        builder.setPriority(Notification.PRIORITY_MIN)
        builder.setVisibility(Notification.VISIBILITY_SECRET)
        builder.setSound(null)
        // Id 1337 is kept apart from the 1338 used by showNoOverlayNotification, so the two
        // notifications never replace each other.
        startForeground(1337, builder.build())
    }

    /**
     * Hides the overlay at once and stops the poll loop. When onCreate stopped before init,
     * receiver and runnable were never set and these calls throw; the empty catch absorbs that.
     */
    override fun onDestroy() {
        isLockedOrForgetted = true
        hideFrmLocked(false)
        try {
            unregisterReceiver(receiver)
            handler?.removeCallbacks(runnable!!)
        } catch (ignored: Exception) { }
    }

    /**
     * START_STICKY makes the system recreate the service after killing it, and the recreated
     * service runs onCreate and its checks again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    /**
     * Raw result of the latest query; a null result is ignored, so foregroundApp keeps its
     * previous value.
     */
    private var currentApp: String? = null
    /**
     * The runnable posts itself again after every run, so it repeats every interval until
     * onDestroy removes it. appResolver must already be set, because the first run dereferences it
     * with !!.
     */
    private fun pollingApps() {
        handler = InstallerHelper.createMainHandler()
        runnable = object : Runnable {
            override fun run() {
                currentApp = appResolver!!.query()
                if (currentApp != null) {
                    foregroundApp = currentApp
                    // Trace: prevPack "a", poll returns locked "b": prevPack becomes "b" and
                    // lockForeground runs. The next poll returns "b" again and nothing happens. A
                    // later unlocked "c" while goHome is true fades the overlay out.
                    if (foregroundApp != prevPack && shouldCheck()) {
                        if (needToLock(foregroundApp)) {
                            prevPack = foregroundApp
                            lockForeground()
                        } else if (goHome) {
                            locker.onUnlock(true)
                        }
                    }
                    // Updated on every non-null result, even when shouldCheck returned false, so a
                    // skipped package is not locked on the next poll either.
                    prevPack = foregroundApp
                }
                handler!!.postDelayed(this, interval.toLong())
            }
        }
        handler!!.postDelayed(runnable!!, interval.toLong())

    }

    /**
     * Called on screen-off. It skips the prevPack comparison, so the app left in front is locked
     * again while the screen is off.
     */
    private fun handleForeground() {
        val pa = foregroundApp ?: return
        if (needToLock(pa)) {
            prevPack = foregroundApp
            lockForeground()
        }
    }

    /**
     * This app's own package is never locked. The settings package is always locked while enabled,
     * and any other package is locked only if it is in lockedPackages.
     */
    private fun needToLock(packageName: String?): Boolean {
        if (isEnabled) {
            if (this.packageName == packageName) return false
            return if (settingsPackage == packageName) true else lockedPackages!!.contains(packageName)
        }
        return false
    }

    /**
     * Used below API 21: returns the package of the top activity of the most recent task.
     */
    private fun queryTopActivity(): String {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningTasks = activityManager.getRunningTasks(1)
        val topActivity = runningTasks[0].topActivity
        return topActivity!!.packageName
    }

    /**
     * Used on API 21. It reads the hidden processState field by reflection and returns the first
     * package of the first foreground process whose reason code is 0 and whose processState reads
     * 2. If the field cannot be found, every value is null and the method returns null.
     */
    private fun queryRunningProcess(): String? {
        var foregroundApplication: String? = null
        var field: Field? = null
        try {
            field = ActivityManager.RunningAppProcessInfo::class.java.getDeclaredField("processState")
        } catch (ignored: Exception) { }
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = am.runningAppProcesses
        for (process in processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.importanceReasonCode == 0) {
                val value: Int? = if (field != null) {
                    try {
                        field.getInt(process)
                    } catch (ignored: Exception) {
                        null
                    }
                } else null
                if (value != null && value == 2) {
                    foregroundApplication = process.pkgList[0]
                    break
                }
            }
        }
        return foregroundApplication
    }

    /**
     * Used on API 26 to 28. It sorts the last ten seconds of usage stats by lastTimeUsed, so
     * lastKey gives the most recent package; stats with equal times overwrite each other. Draining
     * the event iterator leaves e holding the last event, and the package counts only when that
     * event is a move to foreground for the same package.
     */
    private fun queryForegroundEvent(): String? {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val time = System.currentTimeMillis()
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time + 1000)
        if (stats != null && !stats.isEmpty()) {
            val statsSortedMap = TreeMap<Long, UsageStats>()
            for (usageStats in stats) statsSortedMap[usageStats.lastTimeUsed] = usageStats
            if (!statsSortedMap.isEmpty()) {
                val lastUsedAppStats = statsSortedMap[statsSortedMap.lastKey()]
                val curApp = lastUsedAppStats!!.packageName
                try {
                    val event = usm.queryEvents(time - 1000 * 10, time + 30000)
                    val e = UsageEvents.Event()
                    if (event != null) {
                        while (event.hasNextEvent()) event.getNextEvent(e)
                        if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && curApp == e.packageName) {
                            // For this app's own package, ForFinger returns null so the
                            // fingerprint screen is not treated as a change of app. FakeLock arms
                            // the flags that shouldCheck reads.
                            if (curApp == packageName) {
                                if (e.className == ForFinger::class.java.name) return null
                                if (e.className == FakeLock::class.java.name) {
                                    fakeLockShowing = true
                                    fakeLockDismissed = false
                                }
                            }
                            return curApp
                        }
                    }
                } catch (ignored: Exception) { }
            }
        }
        return null
    }

    /**
     * Set when FakeLock is seen in front and, for the dismissed flag, in onDismiss; shouldCheck
     * clears both.
     */
    private var fakeLockShowing = false
    private var fakeLockDismissed = false

    /**
     * Used on API 29 and later. It caches the UsageStatsManager and returns null unless the last
     * event is a foreground move for the most recent package. FakeLock inside this app also yields
     * null, so the poll keeps the previous foregroundApp. Exceptions are logged here.
     */
    private fun queryEvent(): String? {
        if (usageStatsManager == null) usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val time = System.currentTimeMillis()
        val stats = usageStatsManager!!.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time + 1000 * 10)
        if (stats != null && !stats.isEmpty()) {
            val statsSortedMap = TreeMap<Long, UsageStats>()
            for (usageStats in stats) statsSortedMap[usageStats.lastTimeUsed] = usageStats
            val lastUsedAppStats = statsSortedMap[statsSortedMap.lastKey()]
            try {
                val curApp = lastUsedAppStats!!.packageName
                val event = usageStatsManager!!.queryEvents(time - 1000 * 10, time + 30000)
                val e = UsageEvents.Event()
                if (event != null) {
                    while (event.hasNextEvent()) event.getNextEvent(e)
                    if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && curApp == e.packageName) {
                        return if (curApp == packageName && e.className == FakeLock::class.java.name) null else curApp
                    } else return null
                }
            } catch (ex: Exception) {
                ErrorLogger.instance.logError(ex)
            }
        }
        return null
    }

    /**
     * Used on API 22 to 25. It works like queryForegroundEvent, but only ForFinger is filtered out
     * and no fake-lock state is recorded.
     */
    private fun queryUsage(): String? {
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val time = System.currentTimeMillis()
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time + 1000)
        if (stats != null && !stats.isEmpty()) {
            val statsSortedMap = TreeMap<Long, UsageStats>()
            for (usageStats in stats) statsSortedMap[usageStats.lastTimeUsed] = usageStats
            if (!statsSortedMap.isEmpty()) {
                val lastUsedAppStats = statsSortedMap[statsSortedMap.lastKey()]
                val curApp = lastUsedAppStats!!.packageName
                try {
                    val event = usm.queryEvents(time - 1000 * 10, time + 30000)
                    val e = UsageEvents.Event()
                    if (event != null) {
                        while (event.hasNextEvent()) event.getNextEvent(e) // walk to the last event
                        if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && curApp == e.packageName) {
                            if (curApp == packageName && e.className == ForFinger::class.java.name) return null
                            return curApp
                        }
                    }
                } catch (ignored: Exception) { }
            }
        }
        return null
    }

    /**
     * Set once by initResolver, which must run before pollingApps.
     */
    private var appResolver: AppResolver? = null

    /**
     * Resolver by SDK: below 21 the top task, 21 the process scan, 22–25 queryUsage, 26–28
     * queryForegroundEvent, 29 and later queryEvent.
     */
    private fun initResolver() {
        val sdk = Build.VERSION.SDK_INT
        if (sdk < 21) {
            appResolver = object: AppResolver {
                override fun query(): String? {
                    return queryTopActivity()
                }
            }}
        else if (sdk == 21){
            appResolver = object: AppResolver {
                override fun query(): String? {
                    return queryRunningProcess()
                }
            }}
        else if (sdk < 26 ){
            appResolver = object : AppResolver {
                override fun query(): String? {
                    return queryUsage()
                }
            }}
        else if (sdk <= 28){
            appResolver = object : AppResolver {
                override fun query(): String? {
                    return queryForegroundEvent()
                }
            }}
        else {
            appResolver = object : AppResolver {
                override fun query(): String? {
                    return queryEvent()
                }
            }
        }
    }

    private var wm: WindowManager? = null

    private var param: WindowManager.LayoutParams? = null

    /**
     * Order matters: locker and appResolver are assigned before pollingApps starts, because the
     * first poll can call locker.onUnlock and always dereferences appResolver.
     */
    private fun init(){
        // Only screen-off is handled; it locks the current app again through handleForeground.
        receiver =  object: BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                if (intent.action == Intent.ACTION_SCREEN_OFF){
                    handleForeground()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        registerReceiver(receiver, filter)
        // The last row wins. With no rows, disableLocker sets the stored flag to off and stops the
        // service.
        var c: Cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM password", null)
        if (c.count == 0) {
            password = ""
            disableLocker()
        } else while (c.moveToNext()) {
            // A nonzero first column selects pattern mode; the second column is the stored
            // password.
            pattern = c.getInt(0) != 0
            password = c.getString(1)
        }
        c.close()
        c = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordpattern", null)
        while (c.moveToNext()) {
            hidePattern = c.getInt(0) == 1
            vibrate = c.getInt(1) == 1
        }
        c.close()
        // Rows of key and value strings. A value that is not a number makes toInt throw, and the
        // catch in onCreate logs it and stops the service.
        c = DatabaseManager.passwordDb.rawQuery("SELECT * FROM augutils", null)
        while (c.moveToNext()) {
            if (c.getString(0) == "finger") useFinger = c.getString(1) == "true"
            else if (c.getString(0) == "statusHeight") topM = c.getString(1).toInt()
            else if (c.getString(0) == "defaultLockerBk") defaultBkClr = c.getString(1).toInt()
        }
        c.close()
        if (defaultBkClr == 0) defaultBkClr = -0x8000
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val size = Point()
        // getRealSize includes the system bars, so the overlay spans the whole physical screen.
        wm!!.defaultDisplay.getRealSize(size)
        screenW = size.x
        screenH = size.y
        // Columns in order: the adaptive-icon flag, the theme number and bottomM; the last row
        // wins.
        c = DatabaseManager.passwordDb.rawQuery("SELECT * FROM theme", null)
        while (c.moveToNext()) {
            adaptive = c.getInt(0) == 1
            theme = c.getInt(1)
            bottomM = c.getInt(2)
        }
        c.close()
        lockedPackages = ArrayList()
        c = DatabaseManager.lockDb.rawQuery("SELECT * FROM lockedapps", null)
        if (c.count != 0) while (c.moveToNext()) {
            lockedPackages!!.add(c.getString(0))
        }
        c.close()
        // All reads are done, so both databases opened in onCreate are released; disableLocker
        // reopens the lock database itself when it needs it.
        val db = DatabaseManager.instance
        db.releaseLock()
        db.releasePassword()
        // The package of the first activity that answers ACTION_SETTINGS; needToLock always locks
        // it.
        val settingsIntent = Intent(Settings.ACTION_SETTINGS)
        val pm: PackageManager = packageManager
        val resolveInfos = pm.queryIntentActivities(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY)
        settingsPackage = if (resolveInfos.size == 0) "" else resolveInfos[0].activityInfo.packageName
        fingerprintAvailable = hasFingerprintHardware()
        if (isOreo){
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays, while older
            // releases use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE lets the window take touches
            // without key focus.
            param = WindowManager.LayoutParams(  screenW, screenH, 0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, PixelFormat.TRANSLUCENT)
            // On API 28 and later the overlay also draws into short-edge display cutouts.
            if (isPie) param!!.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        else param = WindowManager.LayoutParams(screenW, screenH, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, PixelFormat.TRANSLUCENT)
        param!!.gravity = Gravity.TOP or Gravity.START
        param!!.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        frmLocked = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        // Only one of patternView and pinView is built, so every later branch must test pattern
        // the same way. The PIN view gets false in place of hidePattern.
        if (pattern) {
            patternView = PatternView(this)
            patternView!!.id = (viewId)
            patternView!!.setup(this, password!!, theme, vibrate, hidePattern, useFinger, defaultBkClr)
            patternView!!.setMargins(null, topM, bottomM)
        } else {
            pinView = PinView(this)
            pinView!!.id = (viewId)
            pinView!!.setup(this, password!!, theme, vibrate, false, useFinger, defaultBkClr)
            pinView!!.setMargins(null, topM, bottomM)
        }
        // Stored in the companion so activities can reach it; onActivityReady hands the activity
        // to the lock view only when fromPassword is true.
        locker = object : LockerCallback {
            override fun onActivityReady(activity: FragmentActivity, fromPassword: Boolean) {
                if (fromPassword) try {
                    setLockCallback(activity)
                } catch (ignored: Exception) { }
            }

            override fun onBeginLock() {
                showLockWindow()
            }

            // Removes the overlay and forwards the unlock to FakeLock's callback when one is
            // registered; all errors are swallowed.
            override fun onUnlock(instant: Boolean) {
                try {
                    isLockedOrForgetted = true
                    hideFrmLocked(instant)
                    if (FakeLock.fakeActivityCallBack != null) FakeLock.fakeActivityCallBack!!.onUnlock(instant)
                } catch (ignored: Exception) { }
            }

            // Records the dismissal first, so shouldCheck sees it on a later poll.
            override fun onDismiss(instant: Boolean) {
                fakeLockDismissed = true
                onUnlock(instant)
            }
        }
        initResolver()
        pollingApps()
    }

    /**
     * onUnlock(false) removes any current overlay at once, with no fade, before the new lock is
     * shown.
     */
    private fun lockForeground() {
        locker.onUnlock(false)
        isLockedOrForgetted = false
        if (tryFakeLock()) return
        locker.onBeginLock()
    }

    // On Pie and above, and for the settings app on Oreo, the fake lock activity is shown instead of only the overlay
    private fun tryFakeLock(): Boolean {
        // Trace on Pie: this app in front shows nothing. Another app that is not settings, with
        // fingerprint off, gets the overlay only. Settings, or any app with fingerprint on, gets
        // the overlay plus FakeLock. On 26–27 settings gets FakeLock alone. All other cases return
        // false.
        if (isPie) {
            if (foregroundApp == packageName) return true
            if (foregroundApp != settingsPackage && !useFinger) {
                locker.onBeginLock()
                return true
            }
            showFrmLocked()
            startFakeLock()
            return true
        }
        if (isOreo && foregroundApp == settingsPackage) {
            startFakeLock()
            return true
        }
        return false
    }

    // Returns false once, right after the fake lock over the settings app was dismissed
    private fun shouldCheck(): Boolean {
        // The lock is skipped only when FakeLock was seen in front, then dismissed, and settings
        // is still in front; prevPack then moves to settings, so later polls don't lock it until
        // another package comes between.
        if (isOreoNotPie && fakeLockShowing && foregroundApp == settingsPackage && fakeLockDismissed) {
            fakeLockShowing = false
            fakeLockDismissed = false
            return false
        }
        return true
    }

    /**
     * FakeLock gets every lock setting plus the target package. NEW_TASK is needed to start an
     * activity from a Service, and NO_HISTORY keeps FakeLock off the back stack.
     */
    private fun startFakeLock() {
        val i = Intent(this, FakeLock::class.java)
        i.putExtra("Adaptive", adaptive)
        i.putExtra("Hipdep", hidePattern)
        i.putExtra("theme", theme)
        i.putExtra("password", password)
        i.putExtra("pattern", pattern)
        i.putExtra("useFinger", useFinger)
        i.putExtra("defBkClr", defaultBkClr)
        i.putExtra("vibrate", vibrate)
        i.putExtra("pname", foregroundApp)
        i.putExtra("bottomM", bottomM)
        i.putExtra("topM", topM)
        i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    private fun showLockWindow() {
        isLockedOrForgetted = true
        showFrmLocked()
}

    /**
     * goHome becomes true even when addView failed. Below Pie the fingerprint activity is started
     * over the overlay.
     */
    private fun showFrmLocked() {
        if (pattern) showPatternView()
        else showPinView()

        goHome = true
        if (!isPie) {
            startFingerprintCheck()
        }
    }

    private fun startFingerprintCheck() {
        if (fingerprintAvailable) {
            val i = Intent(this, ForFinger::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
        }
    }

    private var fingerprintAvailable: Boolean = false

    /**
     * Returns true on API 28 and later without checking; on 23 to 27 it asks FingerprintManager
     * whether hardware is present.
     */
    private fun hasFingerprintHardware(): Boolean {
        return if (Build.VERSION.SDK_INT < 23) false else if (Build.VERSION.SDK_INT >= 28) true else {
            val fingerprintManager = applicationContext.getSystemService(FINGERPRINT_SERVICE) as FingerprintManager?
            fingerprintManager != null && fingerprintManager.isHardwareDetected
        }
    }

    /**
     * Posted on a high-importance channel when the overlay cannot be added; tapping it opens
     * LockActivity and dismisses the notification.
     */
    private fun showNoOverlayNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        val builder: Notification.Builder
        if (isOreo) {
            notificationManager.createNotificationChannel(NotificationChannel("aug l",getString(R.string.locker_noti_title), NotificationManager.IMPORTANCE_HIGH))
            builder = Notification.Builder(this, "aug l").setContentTitle(getString(R.string.locker_noti_title)).setContentText(getString(R.string.no_draw_notification))
        } else builder = Notification.Builder(this).setContentTitle(getString(R.string.locker_noti_title)).setContentText(getString(R.string.no_draw_notification))

        builder.setSmallIcon(R.drawable.no_draw_alert_noti)
        builder
            .setContentIntent(createLockPendingIntent())
            .setAutoCancel(true)

        notificationManager.notify(1338, builder.build())
    }

    private fun createLockPendingIntent(): PendingIntent{
        val lockIntent = Intent(this, LockActivity::class.java)
        lockIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        // Using the current time truncated to Int as the request code gives each PendingIntent its
        // own code.
        return PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), lockIntent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * After the notice is posted, the locker is switched off and the service stops.
     */
    private fun onOverlayFailed() {
        showNoOverlayNotification()
        disableLocker()
    }

    /**
     * Writes 0 to the no column of every row in locked, so the next onCreate finds the locker off
     * and stops; errors are swallowed.
     */
    private fun disableLocker() {
        try {
            val db = DatabaseManager.instance
            db.openLockDb(this)
            db.lockDb.execSQL("UPDATE locked SET no=0")
            db.releaseLock()
            stopSelf()
        } catch (ignored: Exception) { }
    }

    /**
     * Called from a lock view: goes home if an overlay is showing, then opens PasswordActivity.
     */
    override fun onLockRequested() {
        leaveLocked()
    }

    private fun leaveLocked(){
        leaveHome()
        startLockedActivity()
    }

    private fun leaveHome(){
        if (goHome) {
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(homeIntent)
        }
    }

    /**
     * Marks the start with "forgotted" set to "fromService", then removes the overlay at once;
     * hideFrmLock, unlike hideFrmLocked, leaves goHome unchanged.
     */
    private fun startLockedActivity(){
        val activity = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle();
        bundle.putString("forgotted", "fromService")
        activity.putExtras(bundle)
        activity.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(activity)
        hideFrmLock()
    }

    /**
     * goHome is cleared in every case, even when nothing is attached. instant=false removes the
     * overlay at once, and instant=true fades it first.
     */
    private fun hideFrmLocked(instant: Boolean) {
        goHome = false
        if (frmLocked != null) if (frmLocked!!.parent != null) {
            if (instant) try {
                // The fade starts after 200 ms and runs 300 ms, ending at 500 ms, when removal is
                // posted below. Both act on this overlay only: a lock shown in the meantime has a
                // new one.
                val frm = frmLocked
                InstallerHelper.createMainHandler().postDelayed( Runnable{
                    val hideAni = ObjectAnimator.ofPropertyValuesHolder(frm, PropertyValuesHolder.ofFloat("Alpha", 0f))
                    hideAni.duration = 300
                    hideAni.start()
                }, 200)
                // If postDelayed reports that the removal could not be queued, the overlay is
                // removed immediately.
                if (!InstallerHelper.createMainHandler().postDelayed( Runnable{ if (frmLocked === frm) hideFrmLock() }, 500)) hideFrmLock() // remove the overlay once the fade-out has run
            } catch (e: Exception) {
                ErrorLogger.instance.logError(e)
                hideFrmLock()
            } else hideFrmLock()
        }
    }

    /**
     * Removes the attached overlay and then lets the lock view clean up; errors are only logged.
     */
    private fun hideFrmLock(){
        try {
            if (frmLocked!= null) if (frmLocked!!.parent != null) {
                wm!!.removeView(frmLocked)
                removeLockView()
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    /**
     * Looks the view up by viewId under password_view; the cast follows the pattern flag, which
     * must match the view built in init.
     */
    private fun removeLockView(){
        if (pattern) ((frmLocked!!.findViewById<View>(R.id.password_view).findViewById<View>(viewId)) as PatternView).removeView() else ((frmLocked!!.findViewById<View>(R.id.password_view).findViewById<View>(viewId)) as PinView).removeView()
    }

    /**
     * Hands the activity to the same view that removeLockView finds.
     */
    private fun setLockCallback(activity: FragmentActivity) {
        if (pattern) ((frmLocked!!.findViewById<View>(R.id.password_view).findViewById<View>(viewId)) as PatternView).setCallback(activity) else ((frmLocked!!.findViewById<View>(R.id.password_view).findViewById<View>(viewId)) as PinView).setCallback(activity)
    }

    /**
     * Clearing the old container detaches pinView, so it can be added to the newly inflated one.
     * The icon falls back from the package's declared icon to getApplicationIcon and then to the
     * default activity icon; a null foregroundApp ends at the default.
     */
    private fun showPinView() {
        if (frmLocked != null) frmLocked!!.removeAllViews()
        frmLocked = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        val pm: PackageManager = packageManager
        val appIcon: Drawable = try {
            pm.getDrawable(foregroundApp!!, pm.getPackageInfo(foregroundApp!!, 0).applicationInfo.icon, null)
        } catch (e: Exception) {
            try {
                pm.getApplicationIcon(foregroundApp!!)
            } catch (ex: Exception) {
                pm.defaultActivityIcon
            }
        }
        pinView!!.setAppIcon(adaptive, appIcon)
        frmLocked!!.addView(pinView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pinView!!.show()
        try {
            // When addView throws, the locker is turned off through onOverlayFailed.
            wm!!.addView(frmLocked, param)
        } catch (e: Exception) {
            onOverlayFailed()
        }
    }

    /**
     * Same flow as showPinView, using patternView.
     */
    private fun showPatternView(){
        if (frmLocked != null) frmLocked!!.removeAllViews()
        frmLocked = LayoutInflater.from(applicationContext).inflate(R.layout.password_view, null, false) as LinearLayout
        val pm: PackageManager = packageManager
        val appIcon: Drawable =  try {
            pm.getDrawable(foregroundApp!!, pm.getPackageInfo(foregroundApp!!, 0).applicationInfo.icon, null)
        } catch (e: Exception){ try {
            pm.getApplicationIcon(foregroundApp!!)
            } catch (ex: Exception){ pm.defaultActivityIcon
            }
        }
        patternView!!.setAppIcon(adaptive, appIcon)
        frmLocked!!.addView(patternView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternView!!.show()
        try {
            wm!!.addView(frmLocked, param)
        } catch (e: Exception) {
            onOverlayFailed()
        }
    }

    /**
     * A null result means no decision for this poll, and the previous foregroundApp stays.
     */
    private interface AppResolver {
        fun query(): String?
    }

    /**
     * Companion state is shared with other classes: locker is lateinit and set in init, so any use
     * before init throws.
     */
    companion object {
        lateinit var locker: LockerCallback
        var isLockedOrForgetted = false
        /**
         * Starts as "old", so the first package reported is treated as a change.
         */
        private var prevPack: String? = "old"
        var foregroundApp: String? = ""
        private var settingsPackage = ""
    }
}
