/*
 * Builds the choice rows fresh on each click in a fixed order, and onItemSelected turns the picked
 * index back into none, an action, an app or a shortcut maker by subtracting the size of each
 * earlier group. save keeps the SwipeDB table and the two preference keys in step and updates the
 * summary. The stored class under key + "cna" is also what marks the current row when the dialog
 * opens.
 */
package g.app.gl.al.preference

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.bitmap.DatabaseManager
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.MultiListDialog
import app.gl.dialogs.R
import g.app.gl.al.activity.GLsettings

/**
 * The action of one swipe or tap on home; the key is its SwipeDB type (swipeup, doubletap, ...).
 * A click lists "none", the launcher's own actions, the apps, then the apps that make shortcuts. A
 * pick writes the SwipeDB row, the name under the key and the class under key + "cna", and shows
 * the name as the summary; "none" removes them. A shortcut maker is started through
 * GLsettings.launchShortcut, which stores its shortcut the same way.
 */
class Swipe_pref(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
        super.onAttachedToHierarchy(preferenceManager)
        // The summary is the stored name, or the "none" text when nothing is stored.
        summary = AppSettings.prefs.getString(key, null) ?: context.getString(R.string.swipe_none)
    }

    override fun onClick() {
        val pm = context.packageManager
        val actions = listOf(R.string.show_option to "g.app.gl.al.OPTIONS", R.string.app_drawer to "g.app.gl.al.HomeActivity.AllApps",
            R.string.page_left to "g.app.gl.al.SWIPEPAGETOLEFT", R.string.page_right to "g.app.gl.al.SWIPEPAGETORIGHT",
            R.string.contact_mode_small to "g.app.gl.al.CONTACT")
        // The folder action is left out of the app rows.
        val apps = AppSettings.apps.orEmpty().filter { it.className != AppSettings.folderAction }
        val makers = pm.queryIntentActivities(Intent(Intent.ACTION_CREATE_SHORTCUT), 0)
        val ownIcon = context.getDrawable(R.mipmap.ic_launcher)
        val rows = ArrayList<AppItem>()
        // onItemSelected and the selected row below both rely on this order: none, then the
        // actions, the apps and the makers.
        rows += row(context.getString(R.string.swipe_none), null)
        actions.forEach { rows += row(context.getString(it.first), ownIcon) }
        apps.forEach { rows += row(it.title, it.iconDrawable) }
        makers.forEach { rows += row(it.loadLabel(pm).toString() + context.getString(R.string.shortcut), it.loadIcon(pm)) }
        val listener = object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                // Example with 5 actions and 10 apps: index 3 gives app = -3, which is action 2;
                // index 8 gives app = 2 and maker = -8, which is apps[2]; index 17 gives maker =
                // 1.
                val app = index - 1 - actions.size
                val maker = app - apps.size
                when {
                    index == 0 -> save(null, null, context.getString(R.string.swipe_none))
                    // An action is stored with the launcher's own package and the action string as
                    // its class.
                    app < 0 -> save(context.packageName, actions[index - 1].second, rows[index].title!!)
                    maker < 0 -> save(apps[app].folderId, apps[app].className, rows[index].title!!)
                    else -> makers[maker].activityInfo.let {
                        GLsettings.getCallback()!!.launchShortcut(ComponentName(it.packageName, it.name), key, this@Swipe_pref)
                    }
                }
            }

            override fun onDismissRequested(dialog: MultiListDialog) {}
        }
        // The row of the stored action is marked: none, an action or an app (a shortcut is not).
        val current = AppSettings.prefs.getString(key + "cna", null)
        val action = actions.indexOfFirst { it.second == current }
        val app = apps.indexOfFirst { it.className == current }
        // An action's row is 1 plus its index, an app's comes after all the actions, and -1 marks
        // no row.
        val selected = if (current == null) 0 else if (action >= 0) action + 1 else if (app >= 0) 1 + actions.size + app else -1
        MultiListDialog(context, listener, rows, selected, key).show()
    }

    private fun row(title: String?, icon: Drawable?) = AppItem().apply {
        this.title = title
        iconDrawable = icon
    }

    /** A null class removes the action. */
    private fun save(pkg: String?, cls: String?, name: String) {
        val db = DatabaseManager.instance.swipeDb
        // The old row goes first, so a key has at most one row, and "none" ends right after this
        // delete.
        db.execSQL("DELETE FROM swipe WHERE type=?", arrayOf<Any>(key))
        // Both keys are removed, and they are written again only when there is a class.
        val prefs = AppSettings.prefs.edit().remove(key).remove(key + "cna")
        if (cls != null) {
            // The values go in as type, package and class.
            db.execSQL("INSERT INTO swipe VALUES(?,?,?)", arrayOf<Any?>(key, pkg, cls))
            prefs.putString(key + "cna", cls).putString(key, name)
        }
        prefs.apply()
        summary = name
    }
}
