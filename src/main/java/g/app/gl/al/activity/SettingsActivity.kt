/*
 * Shows the launcher's settings screens as a plain list of titles. Each tap starts the activity
 * named in screens, from this package, with its one string extra if it has one. The feedback entry
 * opens a dialog instead, and the action bar's up button closes the list.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import base.BaseActivity
import feedback.FeedbackDialog

/** The list of the launcher's settings screens; a tap opens one. */
class SettingsActivity : BaseActivity() {
    /** Each entry: its title, the screen's class in this package, and the extra it is opened with. */
    private val screens = listOf(
        Triple(R.string.settings_home, "GLsettings", "which" to "home_drawer"),
        Triple(R.string.settings_home_gestures, "GLsettings", "which" to "home_gest"),
        Triple(R.string.settings_dock, "GLsettings", "which" to "dock"),
        Triple(R.string.settings_swipe, "GLsettings", "which" to "swipe"),
        Triple(R.string.settings_app_drawer, "GLsettings", "which" to "app_drawer"),
        Triple(R.string.settings_folder, "GLsettings", "which" to "folder"),
        Triple(R.string.settings_look_feel, "GLsettings", "which" to "look_feel"),
        Triple(R.string.settings_home_grid, "SizeSettings", "TYPE" to "home"),
        Triple(R.string.settings_drawer_grid, "SizeSettings", "TYPE" to "view"),
        Triple(R.string.settings_dock_grid, "SizeSettings", "TYPE" to "dock"),
        Triple(R.string.settings_folder_grid, "SizeSettings", "TYPE" to "folder"),
        Triple(R.string.settings_gesture_grid, "SizeSettings", "TYPE" to "viewges"),
        Triple(R.string.settings_dock_background, "DockBackground", null),
        Triple(R.string.settings_drawer_background, "AppDrawerBackground", null),
        Triple(R.string.settings_icon_pack, "IconPack", null),
        Triple(R.string.settings_gestures, "GestureHomeList", null),
        Triple(R.string.settings_gesture_region, "GestureRegion", null),
        Triple(R.string.settings_hidden_apps, "Hidden", null),
        Triple(R.string.settings_app_locker, "LockActivity", null),
        Triple(R.string.settings_passwords, "PasswordActivity", null),
        Triple(R.string.settings_backup, "BackUpRestore", null),
        Triple(R.string.settings_help, "HelpHelper", null),
        Triple(R.string.feedback, "FeedbackDialog", null),
        Triple(R.string.settings_about, "About", null)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the list and the title view are built in
        // it.
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        setContentView(list)
        ThemeHelper.setupTitleView(this)
        // Titles are mapped in list order, so a row's position indexes screens directly.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, screens.map { getString(it.first) })
        list.setOnItemClickListener { _, _, position, _ ->
            val (_, screen, extra) = screens[position]
            // The feedback form is a dialog over this list, not a screen of its own.
            if (screen == "FeedbackDialog") {
                // Built with this activity as its host; the list stays open beneath it.
                FeedbackDialog(this, true)
                return@setOnItemClickListener
            }
            // The class is named by a string, so a name with no matching activity fails in
            // startActivity.
            val intent = Intent().setClassName(this, "g.app.gl.al.activity.$screen")
            // The GLsettings entries send 'which' and the SizeSettings entries send 'TYPE';
            // entries with a null extra send none.
            if (extra != null) intent.putExtra(extra.first, extra.second)
            startActivity(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow in the action bar finishes this screen; other items go to the base class.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
