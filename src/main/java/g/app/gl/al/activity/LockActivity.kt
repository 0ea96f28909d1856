/*
 * Lets the user pick which launcher apps are locked, and hides that list behind a PIN or pattern
 * overlay added through WindowManager. onCreate opens the password and lock databases. onStart
 * reads the stored password, then checks usage access and then overlay permission. When both pass,
 * showLockScreen builds the app list and puts the lock view over it, and onUnlocked removes that
 * view. Tapping a row toggles the package in the lockedapps table and in the in-memory
 * lockedPackages list. The switch writes the flag in the locked table and starts or stops
 * Passwordservice, and a side index of first letters with a bubble gives fast scrolling.
 */
package g.app.gl.al.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.gl.dialogs.AppItem
import app.gl.dialogs.ConfirmDialog
import app.gl.dialogs.ForgotPasswordDialog
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.LayoutPrefs
import app.gl.dialogs.MultiListDialog
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import g.app.gl.locker.Passwordservice
import app.bitmap.DatabaseManager
import app.bitmap.isEmpty
import app.bitmap.isNotEmpty
import password.LockCallback
import password.PatternView
import password.PinView
import java.util.Collections
import java.util.Locale

/**
 * Acts as the touch listener for every side-index letter view, and as the LockCallback that
 * receives unlock and forgot-password events from the lock view.
 */
class LockActivity : AppCompatActivity(), OnTouchListener, LockCallback {

    private var passwordLayout: LinearLayout? = null
    private var listView: ListView? = null
    /**
     * Backs AppAdapter by position, and is replaced on each initLockList call, so the adapter and
     * the letter lists must be rebuilt together with it.
     */
    private var apps: MutableList<AppItem>? = null
    private var itemTextView: TextView? = null
    /**
     * Becomes true after the first showLockScreen; from then on, onStart only re-adds the overlay
     * and onStop removes it.
     */
    private var started = false
    /**
     * Set once a permission prompt is shown, so a later onStart does not start the permission
     * checks again while onActivityResult is driving the flow.
     */
    private var permissionRequested = false
    /**
     * Maps a first letter to the list position of the first app with that letter; being a
     * LinkedHashMap, its key order follows the sorted list.
     */
    private var indexMap: HashMap<String, Int>? = null
    private var sideIndex: LinearLayout? = null
    /**
     * The keys of indexMap in order, so entry i matches child i of sideIndex.
     */
    private var indexLetters: MutableList<String>? = null
    /**
     * First letter of each app, parallel to apps, so itemLetters[i] is the letter of row i.
     */
    private var itemLetters: MutableList<String>? = null
    private var bubbleView: TextView? = null
    private var bubbleAnimator: ObjectAnimator? = null
    private var usePattern: Boolean = false
    private var lockSwitch: Switch? = null
    private var forgotPasswordDialog: ForgotPasswordDialog? = null
    private var indexViews: MutableList<View>? = null
    /**
     * The letter touched on ACTION_DOWN, used as the starting point for scrollIndex searches.
     */
    private var selectedIndex = 0
    private var dialog: AlertDialog? = null
    private var helpDialog: MultiListDialog? = null
    private var permissionDialog: ConfirmDialog? = null
    /**
     * Mirrors the lockedapps table and always holds the settings package as well, so that package
     * shows as locked.
     */
    private var lockedPackages: MutableList<String>? = null
    private var windowManager: WindowManager? = null
    private val passwordViewId = R.id.PASSWORD_VIEW_ID
    private var password: String = ""
    /**
     * Reused by isTouchOverView on every move event instead of allocating per event.
     */
    private val rect = Rect()
    private val location = IntArray(2)
    /**
     * Default text colour, replaced from the theme in initLockList.
     */
    private var textColor = -0x1000000
    private var highlightColor = 0x704B4B4B
    /**
     * Stays empty when no activity answers the settings intent.
     */
    private var settingsPackage: String = ""
    /**
     * One entry per inflated row, so updateLockIcon can change a row's icon without rebinding the
     * list.
     */
    private val lockImages = ArrayList<LockImage>()

    private inner class LockImage {
        var packageName: String? = null
        var icon: ImageView? = null
    }

    /**
     * Wraps the same apps list as its backing array and reads it directly by index.
     */
    private inner class AppAdapter(context: Context) :
        ArrayAdapter<AppItem>(context, R.layout.list_itemlock, apps!!) {

        private var iconView: ImageView? = null

        override fun getItem(i: Int): AppItem = apps!![i]
        override fun getCount(): Int = apps!!.size
        override fun getItemId(i: Int): Long = i.toLong()
        /**
         * Each position is its own view type, so ListView only recycles a view into the position
         * it was built for. For example, the row built for position 3 is only ever handed back for
         * position 3, which is why getView can return convertView unchanged.
         */
        override fun getItemViewType(i: Int): Int = i
        override fun getViewTypeCount(): Int = count

        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view != null) return view
            // A row is built only the first time its position is shown; later calls return the
            // cached view at the check above.
            view = layoutInflater.inflate(R.layout.list_itemlock, null, false)
            val imageView = view.findViewById<ImageView>(R.id.list_itemlockCheckBox)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
            // Records the row's lock icon by package, so a later tap can update it in place
            // through updateLockIcon.
            val lockImage = LockImage()
            lockImage.packageName = apps!![i].folderId
            lockImage.icon = imageView
            lockImages.add(lockImage)
            // Only locked packages get the lock image; other rows keep whatever the layout sets.
            if (isPackageLocked(apps!![i].folderId)) {
                imageView.setImageResource(R.drawable.ic_lock_black_24dp)
            }
            // If loading the app's icon throws, the default Android icon is shown instead.
            try {
                iconView = view.findViewById(R.id.list_itemlockImageView)
                iconView!!.setImageDrawable(apps!![i].iconDrawable)
            } catch (e: Exception) {
                iconView!!.setImageResource(R.drawable.android_icon)
            }
            // If setting the title throws, a generic app label is shown in its place.
            try {
                itemTextView = view.findViewById(R.id.list_itemlockTextView)
                itemTextView!!.text = apps!![i].title
                itemTextView!!.setTextColor(textColor)
            } catch (e: Exception) {
                itemTextView!!.setText(R.string.app)
            }
            return view
        }
    }

    /**
     * On Android O and later the service is started as a foreground service, which the platform
     * requires to call startForeground soon after starting.
     */
    private fun startLockService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this@LockActivity, Passwordservice::class.java))
        } else {
            startService(Intent(this@LockActivity, Passwordservice::class.java))
        }
    }

    /**
     * Releases the PatternView or PinView inside the overlay, picking the cast by usePattern; it
     * does nothing if no overlay layout has been built.
     */
    private fun refreshPasswordView() {
        val layout = passwordLayout ?: return
        val patternContainer = layout.findViewById<View>(R.id.password_view)
        if (usePattern) {
            val patternView = patternContainer.findViewById<View>(passwordViewId) as PatternView
            patternView.release()
        } else {
            val pinView = patternContainer.findViewById<View>(passwordViewId) as PinView
            pinView.release()
        }
    }

    private fun showPermissionPromptRes(messageRes: Int) {
        showPermissionPrompt(getString(messageRes))
    }

    /**
     * Chooses the dialog title and action key by comparing the message with known resource
     * strings. For example, the usage-access message gets the action "allow_usage_stats", and a
     * message that matches none returns without showing anything. The action key is later routed
     * by handlePermissionChoice.
     */
    fun showPermissionPrompt(message: String) {
        val overlayMessage = getString(R.string.allow_permission_draw_overlay)
        val usageMessage = getString(R.string.allow_permission_usage_access)
        val noOverlayPermission = getString(R.string.without_draw_overlay_locker_not_work)
        val noUsagePermission = getString(R.string.without_usage_access_locker_not_work)
        val missingPasswords = getString(R.string.set_both_passwords)

        val title: String
        val action: String
        if (message == noOverlayPermission) {
            title = getString(R.string.no_permission)
            action = "no_draw_overlay"
        } else if (message == noUsagePermission) {
            title = getString(R.string.no_permission)
            action = "no_usage_stats"
        } else if (message == missingPasswords) {
            title = getString(R.string.set_passwords)
            action = "set_passwords"
        } else if (message == overlayMessage) {
            title = getString(R.string.allow_the_permissions)
            action = "allow_draw_overlay"
        } else {
            if (message != usageMessage) {
                return
            }
            title = getString(R.string.allow_the_permissions)
            action = "allow_usage_stats"
        }
        showPermissionRequest(message, title, action)
    }

    /**
     * Updates every registered row whose package matches; unlocking clears the image rather than
     * setting an unlocked icon.
     */
    private fun updateLockIcon(packageName: String?, locked: Boolean) {
        for (lockImage in lockImages) {
            if (lockImage.packageName == packageName) {
                val icon = lockImage.icon !!
                if (locked) {
                    icon.setImageResource(R.drawable.ic_lock_black_24dp)
                } else {
                    icon.setImageDrawable(null)
                }
            }
        }
    }

    /**
     * Below Android M there is no runtime overlay check, so the lock screen is shown directly.
     */
    private fun checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !Settings.canDrawOverlays(applicationContext)
        ) {
            permissionRequested = true
            showPermissionPromptRes(R.string.allow_permission_draw_overlay)
        } else {
            showLockScreen()
        }
    }

    /**
     * Usage access is checked before overlay permission. When usage access is missing, the lock
     * flag is cleared and the service is stopped before the user is asked, so nothing keeps
     * locking without it.
     */
    private fun checkUsagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasUsageAccess(this)) {
                permissionRequested = true
                showPermissionPromptRes(R.string.allow_permission_usage_access)
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
                stopService(Intent(this@LockActivity, Passwordservice::class.java))
            } else {
                checkOverlayPermission()
            }
        } else {
            showLockScreen()
        }
    }

    /**
     * Gives each letter an equal share of the screen height minus 70dp, capped at 25dp. For
     * example, a 1920px screen at density 3 leaves 1920 - 210 = 1710px; 20 letters give 85px each,
     * which is capped to 75px.
     */
    private fun buildSideIndex() {
        sideIndex = findViewById(R.id.side_index)
        val metrics = DisplayMetrics()
        getWindowManager().defaultDisplay.getMetrics(metrics)
        val availableHeight = metrics.heightPixels - dpToPx(70)
        val layout = sideIndex!!
        // Old letter views are cleared first, so rebuilding the list does not stack duplicate
        // letters.
        layout.removeAllViews()

        indexLetters = null
        indexLetters = ArrayList(indexMap!!.keys)

        indexViews = null
        indexViews = ArrayList()

        val letters = indexLetters!!
        // With no letters, the side index is left empty and the division below is never reached.
        if (letters.isEmpty()) return
        var itemHeight = availableHeight / letters.size
        if (itemHeight > dpToPx(25)) {
            itemHeight = dpToPx(25)
        }

        for (s in letters) {
            val indexView = layoutInflater.inflate(
                R.layout.side_index_item, null
            ) as TextView
            indexView.text = s
            // Each letter routes its touches to onTouch, which uses indexViews to find which
            // letter it is.
            indexView.setOnTouchListener(this)
            sideIndex!!.addView(indexView, LinearLayout.LayoutParams(-1, itemHeight))
            indexViews!!.add(indexView)
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current display; for example, 25dp at
     * density 2.0 gives 50px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
        ).toInt()
    }

    /**
     * Rebuilds the content view and list, removes any overlay already attached, and then adds a
     * fresh PIN or pattern overlay on top.
     */
    private fun showLockScreen() {
        initLockScreen()
        removeLockView()
        if (usePattern) {
            showPatternView()
        } else {
            showPinView()
        }
        started = true
    }

    /**
     * The overlay is removed first so the dialog can be seen. A correct answer finishes this
     * activity and opens password recovery, and cancelling puts the lock overlay back.
     */
    private fun showForgotPasswordDialog() {
        removeLockView()
        forgotPasswordDialog = ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onAnswerCorrect() {
                onBackPressed()
                openPasswordRecovery()
            }

            override fun onCancelled() {
                showLockScreen()
            }
        })
    }

    /**
     * The settings package cannot be toggled because it is always in lockedPackages; tapping it
     * shows an explanation instead.
     */
    private fun setupItemClick() {
        listView!!.setOnItemClickListener { _, _, position, _ ->
            val packageName = apps!![position].folderId
            if (packageName != settingsPackage) {
                // The row is deleted first in both branches, so unlocking leaves no row and
                // locking re-inserts exactly one.
                DatabaseManager.lockDb.execSQL(
                    "DELETE FROM lockedapps WHERE name=?", arrayOf<Any?>(packageName)
                )
                var locked: Boolean
                if (isPackageLocked(packageName)) {
                    lockedPackages!!.remove(packageName)
                    locked = false
                } else {
                    DatabaseManager.lockDb.execSQL(
                        "INSERT INTO lockedapps VALUES(?);", arrayOf<Any?>(packageName)
                    )
                    // Removing before adding keeps a single entry per package in the in-memory
                    // list.
                    lockedPackages!!.remove(packageName)
                    lockedPackages!!.add(packageName!!)
                    locked = true
                }
                updateLockIcon(packageName, locked)
            } else {
                showCantUnlockDialog()
            }
        }
    }

    /**
     * Uses the real display size, which includes system decoration areas, as the default overlay
     * size.
     */
    private fun getScreenSize(): Point {
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)
        return size
    }

    /**
     * Takes the package of the first activity that answers the system settings intent. It must run
     * before loadLockedApps, which seeds lockedPackages with it.
     */
    private fun resolveSettingsPackage() {
        val intent = Intent("android.settings.SETTINGS")
        val settingsActivities = packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        settingsPackage =
            if (settingsActivities.size == 0) ""
            else settingsActivities[0].activityInfo.packageName
    }

    /**
     * Width and height come from the WIDTH and HEIGHT prefs, falling back to the real screen size,
     * and the window sits at offset 0,0 from the top start corner. From O the overlay window type
     * is used, and the older system alert type before that.
     */
    private fun buildWindowParams(): LayoutParams {
        val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LayoutParams(
                AppSettings.prefs.getInt("WIDTH", getScreenSize().x),
                AppSettings.prefs.getInt("HEIGHT", getScreenSize().y),
                0, 0, LayoutParams.TYPE_APPLICATION_OVERLAY, 201393672, PixelFormat.TRANSLUCENT
            ).apply {
                // From Android P the window may extend into the display cutout on the short edges.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        } else {
            LayoutParams(
                AppSettings.prefs.getInt("WIDTH", getScreenSize().x),
                AppSettings.prefs.getInt("HEIGHT", getScreenSize().y),
                0, 0, LayoutParams.TYPE_SYSTEM_ALERT, 201393672, PixelFormat.TRANSLUCENT
            )
        }
        params.gravity = Gravity.START or Gravity.TOP
        return params
    }

    /**
     * Declining an "allow_*" prompt escalates to the matching "no_*" prompt that warns the locker
     * will not work; declining a "no_*" or "set_passwords" prompt leaves the activity. Accepting
     * opens the matching settings screen, whose result returns through onActivityResult.
     */
    private fun handlePermissionChoice(allowed: Boolean, action: String) {
        if (! allowed) {
            when (action) {
                "allow_draw_overlay" -> {
                    val message = getString(R.string.without_draw_overlay_locker_not_work)
                    showPermissionRequest(
                        message, getString(R.string.no_permission), "no_draw_overlay"
                    )
                }
                "allow_usage_stats" -> {
                    val message = getString(R.string.without_usage_access_locker_not_work)
                    showPermissionRequest(
                        message, getString(R.string.no_permission), "no_usage_stats"
                    )
                }
                "no_draw_overlay", "no_usage_stats", "set_passwords" -> onBackPressed()
            }
            return
        }

        when (action) {
            "allow_usage_stats", "no_usage_stats" -> {
                startActivityForResult(
                    Intent("android.settings.USAGE_ACCESS_SETTINGS"),
                    REQUEST_USAGE_ACCESS
                )
            }
            "set_passwords" -> {
                // This activity's intent is replaced before PasswordActivity is started.
                val intent = Intent(applicationContext, PasswordActivity::class.java)
                setIntent(intent)
                startActivity(intent)
            }
            "no_draw_overlay", "allow_draw_overlay" -> {
                val intent = Intent(
                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:$packageName")
                )
                startActivityForResult(intent, REQUEST_OVERLAY)
            }
        }
    }

    /**
     * Fades the bubble out over FADE_DURATION; both the end and cancel paths hide it and clear the
     * animator field.
     */
    private fun hideBubble() {
        val bubble = bubbleView
        if (bubble != null) {
            bubbleAnimator?.cancel()
            bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1.0f, 0.0f)
                .setDuration(FADE_DURATION)
            bubbleAnimator!!.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    bubbleView!!.visibility = View.INVISIBLE
                    bubbleAnimator = null
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    bubbleView!!.visibility = View.INVISIBLE
                    bubbleAnimator = null
                }
            })
            bubbleAnimator!!.start()
        }
    }

    /**
     * Moves the view's drawing rectangle into screen coordinates and tests it at its own
     * horizontal centre, so only the vertical position of the touch counts. For example, a view at
     * screen y 400 with height 75 spans 400 to 475, so a rawY of 430 matches.
     */
    private fun isTouchOverView(view: View, rawY: Int): Boolean {
        view.getDrawingRect(rect)
        view.getLocationOnScreen(location)
        rect.offset(location[0], location[1])
        return rect.contains(rect.centerX(), rawY)
    }

    /**
     * The order matters: resolveSettingsPackage seeds loadLockedApps, loadLockedApps must finish
     * before the adapter calls isPackageLocked, and setupItemClick needs the listView assigned in
     * initLockList.
     */
    private fun initLockScreen() {
        setContentView(R.layout.lockmain)
        setupTitleColor()
        initLockSwitch()
        resolveSettingsPackage()
        loadLockedApps()
        initLockList()
        setupItemClick()
    }

    private fun restartLockService() {
        stopService(Intent(this@LockActivity, Passwordservice::class.java))
        startLockService()
    }

    /**
     * Sets the switch from the first column of the first row in the locked table, where 1 means
     * on. The listener is attached afterwards, so this initial state does not write to the
     * database or start the service.
     */
    private fun initLockSwitch() {
        lockSwitch = findViewById(R.id.lockswitch)
        val cursor = DatabaseManager.lockDb.rawQuery("SELECT * FROM locked", null)
        if (cursor.isNotEmpty && cursor.moveToNext()) {
            lockSwitch!!.isChecked = cursor.getInt(0) == 1
        }
        cursor.close()
        lockSwitch!!.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=1")
                startLockService()
            } else {
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
                stopService(Intent(this@LockActivity, Passwordservice::class.java))
            }
        }
    }

    /**
     * Collects launcher activities and skips this app's own package. Each icon is loaded from the
     * activity's icon resource, falling back to loadIcon when that yields null. Any exception ends
     * the loop and keeps the apps already added.
     */
    private fun loadInstalledApps() {
        try {
            val packageManager = packageManager
            apps?.clear()
            val intent = Intent("android.intent.action.MAIN")
            intent.addCategory("android.intent.category.LAUNCHER")
            for (info in packageManager.queryIntentActivities(intent, 0)) {
                val appItem = AppItem()
                val activityInfo = info.activityInfo
                appItem.folderId = activityInfo.packageName
                if (appItem.folderId == packageName) {
                    continue
                }
                appItem.title = activityInfo.loadLabel(packageManager).toString()
                appItem.className = activityInfo.name
                val drawable = packageManager.getDrawable(
                    appItem.folderId!!,
                    activityInfo.iconResource,
                    packageManager.getApplicationInfo(appItem.folderId!!, 0)
                )
                appItem.iconDrawable = drawable
                if (appItem.iconDrawable == null) {
                    appItem.iconDrawable = activityInfo.loadIcon(packageManager)
                }
                apps!!.add(appItem)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Opens PasswordActivity with a "forgotted" extra set to "opened".
     */
    private fun openPasswordRecovery() {
        val intent = Intent(this, PasswordActivity::class.java).apply {
            putExtras(Bundle().apply { putString("forgotted", "opened") })
        }
        startActivity(intent)
    }

    /**
     * Builds a PatternView configured from theme, vibration, hide-pattern and finger-lock prefs,
     * places it in the password layout, activates it, and adds the layout as an overlay window. If
     * adding the window throws, the lock flag is cleared and the activity finishes.
     */
    private fun showPatternView() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        passwordLayout = null
        val inflatedLayout = LayoutInflater.from(applicationContext)
            .inflate(R.layout.password_view, null, false) as LinearLayout
        passwordLayout = inflatedLayout
        val patternView = PatternView(this)
        patternView.id = passwordViewId

        patternView.setup(
            this, password,
            AppSettings.prefs.getInt("THEME", 0),
            AppSettings.prefs.getBoolean("VIBRATEPATTERN", false),
            AppSettings.prefs.getBoolean("HIDEPATTERN", false),
            AppSettings.prefs.getBoolean("FINGER_LOCK", true),
            AppSettings.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        patternView.applyLayout(this, HomeActivity.lockViewOffset(), LayoutPrefs.getLockBottom())

        val patternContainer = passwordLayout!!.findViewById<LinearLayout>(R.id.password_view)
        patternContainer.addView(
            patternView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        patternView.activate()

        try {
            windowManager!!.addView(passwordLayout, buildWindowParams())
        } catch (e: Exception) {
            DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    /**
     * Works like showPatternView but with a PinView, and always passes false in place of the
     * hide-pattern pref.
     */
    private fun showPinView() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val inflatedLayout = LayoutInflater.from(applicationContext)
            .inflate(R.layout.password_view, null, false) as LinearLayout
        passwordLayout = inflatedLayout
        val pinView = PinView(this)
        pinView.id = passwordViewId

        pinView.setup(
            this, password,
            AppSettings.prefs.getInt("THEME", 0),
            AppSettings.prefs.getBoolean("VIBRATEPATTERN", false),
            false,
            AppSettings.prefs.getBoolean("FINGER_LOCK", true),
            AppSettings.prefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        pinView.applyLayout(this, HomeActivity.lockViewOffset(), LayoutPrefs.getLockBottom())

        val patternContainer = passwordLayout!!.findViewById<LinearLayout>(R.id.password_view)
        patternContainer.addView(
            pinView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        pinView.activate()

        try {
            windowManager!!.addView(passwordLayout, buildWindowParams())
        } catch (e: Exception) {
            DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    /**
     * Exceptions are swallowed, so calling this when no overlay is attached, or before
     * windowManager is set, does nothing.
     */
    private fun removeLockView() {
        try {
            windowManager!!.removeView(passwordLayout)
            refreshPasswordView()
        } catch (ignored: Exception) {
        }
    }

    /**
     * On every scroll, all letters are first dimmed and then the letters of visible rows are given
     * the full text colour. For example, if rows 10 to 14 are visible with letters C, C, D, D, E,
     * only C, D and E stand out.
     */
    private fun setupScrollListener() {
        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val lastVisibleItem = firstVisibleItem + visibleItemCount
                for (i in indexLetters!!.indices) {
                    (sideIndex!!.getChildAt(i) as TextView).setTextColor(highlightColor)
                }
                for (i in firstVisibleItem until lastVisibleItem) {
                    // Looks up the side-index slot for row i's letter; every letter in itemLetters
                    // is also a key in indexMap, so a matching slot exists.
                    val index = indexLetters!!.indexOf(itemLetters!![i])
                    (sideIndex!!.getChildAt(index) as TextView).setTextColor(textColor)
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })
    }

    private fun setupTitleColor() {
        findViewById<View>(R.id.locker_title_holder).setBackgroundColor(ThemeHelper.titleColor)
    }

    /**
     * Compares against the in-memory list only and does not query the database.
     */
    private fun isPackageLocked(packageName: String?): Boolean =
        lockedPackages!!.contains(packageName)

    /**
     * Starts with the settings package, then adds the first column of every row in lockedapps.
     */
    private fun loadLockedApps() {
        lockedPackages = ArrayList()
        lockedPackages!!.add(settingsPackage)
        val cursor = DatabaseManager.lockDb.rawQuery("SELECT * FROM lockedapps", null)
        if (cursor.isNotEmpty) {
            while (cursor.moveToNext()) {
                lockedPackages!!.add(cursor.getString(0))
            }
        }
        cursor.close()
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    /**
     * Fades the bubble in over 100ms when a side-index letter is pressed.
     */
    private fun showBubble() {
        val bubble = bubbleView
        if (bubble != null) {
            // Any running fade is cancelled before the fade-in starts, so the two animations never
            // run on the bubble at once. Its cancel hides the bubble, so it is shown after that.
            bubbleAnimator?.cancel()
            bubble.visibility = View.VISIBLE
            bubbleAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 0.0f, 1.0f)
                .setDuration(100L)
            bubbleAnimator!!.start()
        }
    }

    /**
     * Dismisses any earlier help dialog first. Position 0 opens the notification help, and any
     * other position opens the security help.
     */
    private fun showHelpOptions() {
        val helpItems = arrayOf(
            getString(R.string.how_to_remove_notification),
            getString(R.string.why_locker_doesnt_work)
        )
        helpDialog?.dismiss()
        helpDialog = MultiListDialog(
            this,
            object : MultiListDialog.Listener {
                override fun onDismissRequested(dialog: MultiListDialog) {}

                override fun onItemSelected(dialog: MultiListDialog, position: Int, value: String) {
                    if (position == 0) showHideNotificationDialog() else showSecurityDialog()
                }
            },
            helpItems,
            0,
            "locker"
        )
        helpDialog!!.show()
    }

    /**
     * Shares the dialog field with showHideNotificationDialog and cancels whatever it holds first,
     * so only one of these dialogs is open at a time.
     */
    private fun showSecurityDialog() {
        val dialogView = layoutInflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        dialogView.setBackgroundColor(-1)
        dialogView.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(-16777216)
        dialogView.findViewById<TextView>(R.id.yes_no_alert_msg).setText(R.string.help_security_manager)
        dialogView.findViewById<TextView>(R.id.yes_no_alert_title).setText(R.string.why_locker_doesnt_work)
        dialogView.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(-16777216)
        dialogView.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(-16777216)
        dialogView.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.got_it)
        dialogView.findViewById<View>(R.id.yes_no_alert_cancel).visibility = View.INVISIBLE
        dialogView.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener {
            dialog!!.cancel()
        }
        dialog?.cancel()
        dialog = AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            .setView(dialogView)
            .create()
        dialog!!.show()
    }

    /**
     * The dialog cannot be cancelled, so the user must answer, and the action key is passed
     * unchanged to handlePermissionChoice.
     */
    private fun showPermissionRequest(message: String, title: String, action: String) {
        permissionDialog?.dismiss()
        permissionDialog = ConfirmDialog(
            this,
            object : ConfirmDialog.ResultListener {
                override fun onResult(dialog: ConfirmDialog, result: Boolean, whichone: String) {
                    handlePermissionChoice(result, action)
                }
            },
            message, title, action
        )
        permissionDialog!!.setCancelable(false)
        permissionDialog!!.show()
    }

    /**
     * The remove button opens this app's details page in system settings and closes the dialog.
     */
    private fun showHideNotificationDialog() {
        val dialogView = layoutInflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        dialogView.setBackgroundColor(-1)
        dialogView.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(-16777216)
        dialogView.findViewById<TextView>(R.id.yes_no_alert_msg).setText(R.string.hide_lock_status)
        dialogView.findViewById<TextView>(R.id.yes_no_alert_title).setText(R.string.hide_notification)
        dialogView.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(-16777216)
        val okButton = dialogView.findViewById<Button>(R.id.yes_no_alert_ok)
        okButton.setTextColor(-16777216)
        okButton.setText(R.string.remove)
        val cancelButton = dialogView.findViewById<Button>(R.id.yes_no_alert_cancel)
        cancelButton.setTextColor(-16777216)
        cancelButton.setText(R.string.alert_dia_name_cancel)
        dialogView.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener {
            val uri = Uri.parse("package:$packageName")
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
            dialog!!.cancel()
        }
        dialogView.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener {
            dialog!!.cancel()
        }
        dialog?.cancel()
        dialog = AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            .setView(dialogView)
            .create()
        dialog!!.show()
    }

    private fun showCantUnlockDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.you_cant_unlock_settings)
        builder.setNegativeButton(R.string.got_it, null)
        builder.show()
    }

    /**
     * Removes the overlay and leaves the app list underneath usable.
     */
    override fun onUnlocked() {
        removeLockView()
    }

    /**
     * When AppSettings.homeScreen is set, the list comes from AppSettings.apps, minus entries
     * whose className equals folderAction, plus the hidden apps only when AppSettings.locked is
     * false. Otherwise installed launcher apps are loaded. Apps are sorted case-insensitively by
     * title.
     */
    fun initLockList() {
        apps = ArrayList()
        itemLetters = ArrayList()
        indexMap = LinkedHashMap()

        if (AppSettings.homeScreen != null) {
            if (!AppSettings.locked) apps!!.addAll(AppSettings.hiddenApps!!)
            for (appItem in AppSettings.apps!!) {
                if (appItem.className != AppSettings.folderAction) {
                    apps!!.add(appItem)
                }
            }
        } else {
            loadInstalledApps()
        }

        Collections.sort(apps!!) { lhs, rhs -> lhs.title!!.compareTo(rhs.title!!, true) }
        listView = findViewById(R.id.locklist)
        bubbleView = findViewById(R.id.fast_index_bubble)

        // With no apps, the list is cleared and the side index and scroll listener are not set up.
        if (apps!!.size < 1) {
            listView!!.adapter = null
            return
        }
        // Records each row's first letter and keeps the first position seen for each letter. For
        // example, the titles Camera, chrome, Drive give the letters C, C, D and the map C→0, D→2.
        for (index in apps!!.indices) {
            val title = apps!![index].title!!.substring(0, 1).uppercase(Locale.getDefault())
            itemLetters!!.add(title)
            if (indexMap!![title] == null) {
                indexMap!![title] = index
            }
        }

        textColor = ThemeHelper.getTextColorForTheme(AppSettings.prefs.getInt("THEME", 0))
        // The highlight is the text colour at alpha 100 of 255, used for letters whose rows are
        // off screen.
        highlightColor = Color.argb(100,
            Color.red(textColor), Color.green(textColor), Color.blue(textColor)
        )
        listView!!.adapter = AppAdapter(this)
        buildSideIndex()
        setupScrollListener()
        listView!!.smoothScrollToPosition(0)
    }

    /**
     * From Android M only the notification help is shown; before that, the user picks from both
     * help topics.
     */
    fun helpinLock(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showHideNotificationDialog()
        } else {
            showHelpOptions()
        }
    }

    /**
     * Overlay result: if permission was granted, the lock screen is shown, otherwise the lock flag
     * is cleared and the activity closes. Usage result: if access is still missing, the
     * "no_usage_stats" warning is shown, otherwise the overlay check follows.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_OVERLAY) {
            if (Settings.canDrawOverlays(applicationContext)) {
                showLockScreen()
            } else {
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
                finish()
            }
        } else if (requestCode == REQUEST_USAGE_ACCESS) {
            if (! hasUsageAccess(this)) {
                showPermissionPromptRes(R.string.without_usage_access_locker_not_work)
            } else {
                checkOverlayPermission()
            }
        }
    }

    /**
     * Dismisses the permission dialog and finishes the activity; the forgot-password and
     * permission flows call this directly.
     */
    override fun onBackPressed() {
        permissionDialog?.dismiss()
        finish()
    }

    /**
     * Prefs and theme are set up before super.onCreate so the theme is applied when the activity's
     * views are created. Both databases opened here are released in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppSettings.initPrefs(this)
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        DatabaseManager.instance.openPasswordDb(this)
        DatabaseManager.instance.openLockDb(this)
        setContentView(R.layout.plain)
        hideActionBar()
    }

    /**
     * The overlay is removed before the databases are released.
     */
    override fun onDestroy() {
        removeLockView()
        DatabaseManager.instance.releaseLock()
        DatabaseManager.instance.releasePassword()
        super.onDestroy()
    }

    /**
     * After the first show, each return to the foreground re-adds the overlay, so the list is
     * locked again.
     */
    override fun onStart() {
        super.onStart()
        if (started) {
            removeLockView()
            if (usePattern) {
                showPatternView()
            } else {
                showPinView()
            }
        } else {
            // Column 0 of passwordhide selects pattern (nonzero) or PIN, and column 1 holds the
            // password. The password table must also have a row; otherwise the user is asked to
            // set passwords and the lock flag is cleared.
            var cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM passwordhide", null)
            if (cursor.isEmpty) {
                password = ""
                showPermissionPromptRes(R.string.set_both_passwords)
                DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
            } else {
                if (cursor.moveToNext()) {
                    usePattern = cursor.getInt(0) != 0
                    password = cursor.getString(1)
                }
                cursor.close()
                cursor = DatabaseManager.passwordDb.rawQuery("SELECT * FROM password", null)
                if (cursor.count <= 0) {
                    password = ""
                    showPermissionPromptRes(R.string.set_both_passwords)
                    DatabaseManager.lockDb.execSQL("UPDATE locked SET no=0")
                    cursor.close()
                } else if (! permissionRequested) {
                    checkUsagePermission()
                }
            }
            cursor.close()
        }
    }

    /**
     * Removes the overlay when the activity leaves the foreground. If the switch is on, the
     * service is stopped and started again, and any failure doing so is ignored.
     */
    override fun onStop() {
        if (started) {
            removeLockView()
        }
        try {
            val lockSwitch = lockSwitch
            if (lockSwitch != null && lockSwitch.isChecked) {
                restartLockService()
            }
        } catch (ignored: Exception) {
        }
        super.onStop()
    }

    /**
     * Returns true for every event so the same letter view keeps getting move and up events.
     */
    override fun onTouch(view: View, event: MotionEvent?): Boolean {
        if (event == null) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The pressed letter shows in the bubble, and the list jumps to the first app with
                // that letter.
                selectedIndex = indexViews!!.indexOf(view)
                val title = (view as TextView).text.toString()
                bubbleView?.let {
                    it.text = title
                    showBubble()
                }
                listView!!.smoothScrollToPositionFromTop(indexMap!![title]!!, 0, 0)
            }
            MotionEvent.ACTION_MOVE -> {
                // event.y is relative to the pressed letter view, so a negative value means the
                // finger is above it and the search runs upward.
                if (event.y < 0.0f) {
                    scrollIndex(true, event.rawY.toInt())
                } else {
                    scrollIndex(false, event.rawY.toInt())
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> hideBubble()
        }
        return true
    }

    // Finds the index letter under the finger, searching up or down from the touched one.
    private fun scrollIndex(scrollUp: Boolean, rawY: Int) {
        val views = indexViews!!
        // For example, with selectedIndex 5, an upward search checks 5, 4, … 0, and a downward one
        // checks 5 up to the last letter; the first letter under the finger wins.
        val range = if (scrollUp) selectedIndex downTo 0 else selectedIndex until views.size
        for (i in range) {
            if (isTouchOverView(views[i], rawY)) {
                val title = (views[i] as TextView).text.toString()
                bubbleView?.text = title
                val position = indexMap!![title]!!
                listView!!.smoothScrollToPositionFromTop(position, 0, 0)
                return
            }
        }
    }

    override fun onForgotPassword() { showForgotPasswordDialog() }

    /**
     * Request codes let onActivityResult tell the usage-access result from the overlay result.
     */
    companion object {
        private const val REQUEST_USAGE_ACCESS = 100
        private const val FADE_DURATION = 200L
        private const val REQUEST_OVERLAY = 300

        // Returns true if usage access is granted, or if it cannot be checked.
        private fun hasUsageAccess(context: Context): Boolean {
            try {
                val packageManager = context.packageManager
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
                val appOpsManager = context.getSystemService(APP_OPS_SERVICE) as AppOpsManager
                // A result of 0 is AppOpsManager.MODE_ALLOWED, so any other mode, including
                // default, counts as no access.
                return appOpsManager.checkOpNoThrow(
                    "android:get_usage_stats",
                    applicationInfo.uid,
                    applicationInfo .packageName
                ) == 0
            } catch (e: Exception) {
                return true
            }
        }
    }
}
