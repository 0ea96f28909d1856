/*
 * Hosts one launcher settings screen, picked by the "which" string extra, and also lets a caller
 * choose a shortcut for a swipe gesture. A caller reaches this activity through the static
 * ShortcutCallback, which onCreate installs. launchShortcut records the component, type and
 * preference, then starts the app's shortcut picker. The result comes back through
 * onActivityResult to handleShortcutResult, which reads a name and URI and passes them to
 * saveShortcut to be stored in the swipe table and the preferences. The companion's scrollPosition
 * is written here before a fragment is created and is read by HomeGestureFragment.
 */
package g.app.gl.al.activity

import android.content.ComponentName
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.LinearLayoutManager
import app.home.drag.ItemInfo
import app.launcher.pin.LauncherPinHelper
import base.BaseActivity
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.R
import g.app.gl.al.preference.Swipe_pref
import app.bitmap.DatabaseManager

class GLsettings : BaseActivity() {
    /**
     * Set by launchShortcut and read by saveShortcut when the picker returns; null until the first
     * launch, so saveShortcut's !! relies on that call having happened.
     */
    private var component: ComponentName? = null
    /**
     * Marks the shortcut-picker request so onActivityResult can tell its result apart from others.
     */
    private val requestCode = 112
    private var swipePref: Swipe_pref? = null
    private var type: String? =null

    /**
     * Lets code without a reference to this activity start a shortcut pick or report a theme
     * change; the only implementation shown is built in setupShortcutCallback.
     */
    interface ShortcutCallback {
        fun launchShortcut(componentName: ComponentName, type: String, swipePref: Swipe_pref)
        fun onThemeChanged(themeId: Int)
    }

    /**
     * Sent before recreate() so listeners outside this activity can also react to the new theme.
     */
    private fun sendThemeChangedBroadcast() {
        sendBroadcast(Intent().apply {
            action = "g.app.gl.al.THEME_CHANGED"
        })
    }

    public override fun getTheme(): Resources.Theme {
        return super.getTheme()
    }

    /**
     * A null intent or any other request code or result (for example a cancelled pick) is ignored
     * without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent == null) return

        when {
            resultCode == RESULT_OK && requestCode == this.requestCode -> handleShortcutResult(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so that the views are inflated with it.
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        try {
            // Registered before any fragment is added, so that ThemeFragment's listener and swipe
            // preferences find a live callback.
            setupShortcutCallback()

            // Missing extras make the !! throw, which the catch below turns into a toast. A null
            // or unknown value leaves the content area empty.
            val which = intent.extras!!.getString("which")

            which?.let {
                when(it) {
                    "folder" -> {
                        title = getString(R.string.folder)
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, FolderFragment())
                            .commit()
                    }
                    "home_gest" -> {
                        // Zero keeps the gesture list at its top; see
                        // HomeGestureFragment.onResume.
                        scrollPosition = 0
                        title = getString(R.string.home_ges)
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, HomeGestureFragment())
                            .commit()
                    }
                    "home_drawer" -> {
                        title = getString(R.string.home_ges)
                        // The same gesture screen opened at item 11, so the drawer-related entries
                        // start at the top of the list.
                        scrollPosition = 11
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, HomeGestureFragment())
                            .commit()
                    }
                    "dock" -> {
                        title = getString(R.string.dock)
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, DockFragment())
                            .commit()
                    }
                    "swipe" -> {
                        title = getString(R.string.swipe)
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, SwipeFragment())
                            .commit()
                    }
                    "app_drawer" -> {
                        title = getString(R.string.app_drawer)
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, AppDrawerFragment())
                            .commit()
                    }
                    "look_feel" -> {
                        title = getString(R.string.look_and_feel)
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, ThemeFragment())
                            .commit()
                    }
                }
            }
        } catch (e: Exception) {
            // Covers missing extras and any failure while a fragment is set up; the title view
            // below is still configured.
            Toast.makeText(this, R.string.sorry, Toast.LENGTH_SHORT).show()
        }
        ThemeHelper.setupTitleView(this)
    }

    /**
     * The toolbar Up item closes this screen; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * When HOMELOCKED is true, disables the dock size and DOCK entries and adds a non-selectable
     * row explaining that the home screen must be unlocked first.
     */
    class DockFragment : PreferenceFragmentCompat() {
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                android.R.id.home -> {
                    startActivity(Intent(activity, SettingsActivity::class.java))
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_dock_pref)

            // Home Locked preference
            if (AppSettings.prefs.getBoolean("HOMELOCKED", false)) {
                // Built with the application context; the row uses a header layout without top
                // spacing.
                val infoPref = Preference(this@DockFragment.requireActivity().applicationContext).apply {
                    layoutResource = R.layout.pref_header_no_top
                    setTitle(R.string.home_locked_unlock_for_dock)
                    isSelectable = false
                }

                val dockSizePreference = findPreference<Preference>("dock_size_pref")!!.apply {
                    isEnabled = false
                }

                val dockPreference = findPreference<Preference>("DOCK")!!.apply {
                    isEnabled = false
                }

                // The key must name a PreferenceScreen in gl_dock_pref, or the cast throws.
                val dockPreferenceScreen = findPreference<Preference>("dock_pref_screen") as PreferenceScreen

                dockPreferenceScreen.addPreference(infoPref)
            }
            // Needed for this fragment's onOptionsItemSelected to be offered menu items.
            setHasOptionsMenu(true)
        }
    }

    class FolderFragment : PreferenceFragmentCompat() {
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                android.R.id.home -> {
                    startActivity(Intent(activity, SettingsActivity::class.java))
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_folder_pref)
            setHasOptionsMenu(true)
        }

    }


    /**
     * Swipe gesture settings loaded from gl_swipe_pref.
     */
    class SwipeFragment : PreferenceFragmentCompat() {
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                android.R.id.home -> {
                    startActivity(Intent(activity, SettingsActivity::class.java))
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        override fun onPause() {
            super.onPause()
        }

        override fun onStart() {
            super.onStart()
        }

        /**
         * A false flag would mark the second swipe category with a pro-feature summary.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_swipe_pref)
            setHasOptionsMenu(true)

            AppSettings.prefs.getBoolean("ISPRO", false)

            val isProReally = true

            if (!isProReally) {
                val findPreference = findPreference<PreferenceCategory>("swipe_2_preference")!!
                findPreference.setSummary(R.string.pro_feature)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
        }

    }

    /**
     * Gesture settings that scroll to the companion's scrollPosition once after the preferences
     * are built.
     */
    class HomeGestureFragment : PreferenceFragmentCompat() {
        // whether the scroll to the requested position is still pending
        private var scrollPending: Boolean = false

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                android.R.id.home -> {
                    startActivity(Intent(activity, SettingsActivity::class.java))
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        override fun onResume() {
            super.onResume()
            // The scroll runs at most once after onCreatePreferences. A nonzero position puts that
            // item at the top.
            if(scrollPending) {
                // With scrollPosition 11, scrollToPositionWithOffset(11, 0) puts adapter item 11
                // flush with the top. With 0, a plain scrollToPosition shows the start of the
                // list.
                if(scrollPosition!=0)
                (listView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(scrollPosition, 0)
                else
                listView.scrollToPosition(scrollPosition)
            }
            scrollPending = false
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

        }

        /**
         * Setting the flag here means a rebuild of the preferences, as after recreation, scrolls
         * again on the next resume.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.pref_home)
            setHasOptionsMenu(true)
            scrollPending = true
        }
    }

    /**
     * App drawer settings loaded from gl_appdrawer_pref.
     */
    class AppDrawerFragment : PreferenceFragmentCompat() {
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                android.R.id.home -> {
                    startActivity(Intent(activity, SettingsActivity::class.java))
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_appdrawer_pref)
            setHasOptionsMenu(true)
        }

    }

    /**
     * Look-and-feel settings; some system-bar options are removed by API level, and a theme change
     * restarts the host activity through the callback.
     */
    class ThemeFragment : PreferenceFragmentCompat() {
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                android.R.id.home -> {
                    // Opens the main settings screen in a new task.
                    val intent = Intent(activity, SettingsActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.gl_theme_pref)
            setHasOptionsMenu(true)
            // The status-bar option is dropped below API 23 (M).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                (findPreference<Preference>("CUSTHEMECAT") as PreferenceCategory)
                    .removePreference(findPreference<Preference>("BLACKSYSTEMDECORSTATUS")!!)
            }

            // If ISNAVINDISP is false, the whole navigation category is hidden. If it is true but
            // the API is below 26 (O), only the navigation-bar option is removed.
            if (!app.gl.dialogs.AppSettings.prefs.getBoolean("ISNAVINDISP", false))
                findPreference<Preference>("CUSTHEMECATNAV")!!.isVisible = false
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                (findPreference<Preference>("CUSTHEMECATNAV") as PreferenceCategory)
                    .removePreference(findPreference<Preference>("BLACKSYSTEMDECORNAV")!!)

            // A stored value of 0 selects AppThemeforPrefW, and any other value selects
            // AppThemeforPrefB. newValue must be an Int, and the callback must already be
            // installed by GLsettings.onCreate. Returning true lets the new value be saved.
            findPreference<Preference>("THEME")!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener {
                _, newValue ->
                GLsettings.getCallback()!!.onThemeChanged(if ((newValue as Int) == 0) R.style.AppThemeforPrefW else R.style.AppThemeforPrefB)
                true
            }
        }
    }

    /**
     * Static state shared across instances. Each onCreate replaces the callback, so it points at
     * the most recently created GLsettings.
     */
    companion object Companion {
        private var shortcutCallback: ShortcutCallback? = null
        private var scrollPosition: Int = 0

        fun getCallback(): ShortcutCallback? = shortcutCallback
    }
    private fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each call overwrites the pending component, type and preference, so only the latest pick is
     * saved when a result arrives.
     */
    private fun setupShortcutCallback() {
        shortcutCallback = object : ShortcutCallback {
            override fun launchShortcut(componentName: ComponentName, type: String, swipePref: Swipe_pref) {
                component = componentName
                this@GLsettings.type = type
                this@GLsettings.swipePref = swipePref
                // The explicit component sends ACTION_CREATE_SHORTCUT to the chosen app's shortcut
                // activity only.
                val intent = Intent(Intent.ACTION_CREATE_SHORTCUT).apply {
                    this.component = this@GLsettings.component
                }
                startActivityForResult(intent, requestCode)
            }

            override fun onThemeChanged(themeId: Int) {
                sendThemeChangedBroadcast()
                // recreate() runs onCreate again with the same intent, so the same settings screen
                // is rebuilt.
                recreate()
            }
        }
    }

    /**
     * Produces a (name, uri) pair and saves it. The early returns skip saving when no usable
     * shortcut data was returned, and any exception shows the cannot-select toast.
     */
    private fun handleShortcutResult(data: Intent) {
        try {
            // On Android O and later a pinned shortcut request is tried first
            val (name, uri) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val shortcutInfo = ItemInfo()
                val liHelper = LauncherPinHelper(this)
                val pinned = liHelper.fillShortcutInfo(shortcutInfo, data)
                if (pinned != null) {
                    // Pinned results get the doublePlus prefix and legacy ones get plusMarker, so
                    // the stored URI records which path produced it.
                    pinned.label to AppSettings.doublePlus + pinned.intentUri
                }
                else extractLegacyShortcutData(data) ?: return
            }
            else {
                extractLegacyShortcutData(data) ?: return
            }
            saveShortcut(name.toString(), uri)
        } catch (e: Exception) {
            showToast(R.string.cant_select_sh)
        }
    }

    /**
     * Returns null after a toast when the result has no EXTRA_SHORTCUT_INTENT. A missing name
     * makes the !! throw, which the caller's catch handles. toUri(0) turns the shortcut intent
     * into a string that can be stored.
     */
    private fun extractLegacyShortcutData(data: Intent): Pair<String, String>? {
        val extras = data.extras!!
        val shortcutIntent = extras.get(Intent.EXTRA_SHORTCUT_INTENT) as Intent? ?:
            run {
                showToast(R.string.cant_select_sh)
                return null
            }
        val name = extras.get(Intent.EXTRA_SHORTCUT_NAME)!!
        return name.toString() to AppSettings.plusMarker + shortcutIntent.toUri(0)
    }

    /**
     * The display name gets the localized shortcut suffix before it is stored and shown.
     */
    private fun saveShortcut(name: String, uri: String) {
        val finalName = name + getString(R.string.shortcut)

        try {
            // Deleting every row with this type before the insert leaves one swipe row per gesture
            // type after a successful save.
            DatabaseManager.instance.getSwipeDb()
                .execSQL("DELETE FROM swipe WHERE type=?", arrayOf<Any>(type.toString()))
            val statement = "INSERT INTO swipe VALUES(?,?,?);"
            DatabaseManager.instance.getSwipeDb().execSQL(statement, arrayOf<Any>(type.toString(), component!!.packageName, uri))
            // Two keys are written per type: the type followed by "cna" holds the target class
            // name, and the type itself holds the display name.
            AppSettings.prefs.edit()
                .putString(type!! + "cna", component!!.className)
                .putString(type, finalName)
                .apply()
            // Updates the preference on screen so the choice shows without reloading.
            swipePref!!.setSummary(finalName)
        } catch (e: Exception) {
            showToast(R.string.sorry)
        }
    }
}
