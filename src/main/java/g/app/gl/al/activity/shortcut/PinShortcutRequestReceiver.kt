/*
 * Handles a launcher pin-shortcut request. On API 26 and up it reads the PinItemRequest from the
 * intent, fills an ItemInfo from its ShortcutInfo and previews the icon and label.
 * onPlaceAutomaticallyClick stores the item through ItemDao and accepts the request, then either
 * shows the item on the home screen or deletes the stored item when accept fails. A missing
 * request or an older API finishes the activity at once.
 */
package g.app.gl.al.activity.shortcut

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import base.BaseActivity
import app.home.drag.ItemDao
import app.home.drag.ItemInfo
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper

class PinShortcutRequestReceiver : BaseActivity() {

    private var pinRequest: LauncherApps.PinItemRequest? = null
    /**
     * Starts as an empty ItemInfo filled in onCreate; replaced by addItem's result, which is null
     * when storing fails.
     */
    private var shortcutItem: ItemInfo? = ItemInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LauncherApps.PinItemRequest exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish()
            return
        }
        val intent = intent
        pinRequest = parsePinRequest(intent)
        if (pinRequest == null) {
            finish()
            return
        }
        setContentView(R.layout.add_new_pinned_item)
        val imageView = findViewById<ImageView>(R.id.wimview)
        val txtView = findViewById<TextView>(R.id.wtxtview)
        val launcherApps = applicationContext.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val sci = pinRequest!!.shortcutInfo
        // A density of 0 asks LauncherApps for the icon at the default density.
        val icon = launcherApps.getShortcutIconDrawable(sci!!, 0)
        shortcutItem!!.icon = icon
        // The icon is kept both as a drawable for display and as PNG bytes.
        shortcutItem!!.iconBytes = ThemeHelper.drawableToPngBytes(shortcutItem!!.icon)
        // intentUri receives the shortcut id, and className is the id prefixed with
        // AppSettings.doublePlus.
        shortcutItem!!.intentUri = sci.id
        // shortLabel!! throws when the shortcut has no short label.
        shortcutItem!!.label = sci.shortLabel!!.toString()
        shortcutItem!!.packageName = sci.getPackage()
        shortcutItem!!.spanX = 1
        shortcutItem!!.spanY = 1
        shortcutItem!!.className = AppSettings.doublePlus + sci.id
        imageView.setImageDrawable(shortcutItem!!.icon)
        txtView.text = shortcutItem!!.label
        shortcutItem!!.label = txtView.text.toString()
    }

    private fun parsePinRequest(intent: Intent): LauncherApps.PinItemRequest? {
        val extra = intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST)
        return if (extra is LauncherApps.PinItemRequest) {
            extra
        } else null
    }

    fun onCancelClick(view: View) {
        finish()
    }

    fun onPlaceAutomaticallyClick(view: View) {
        // The DAO and the preferences are initialised before addItem and homeScreen are used.
        ItemDao.INSTANCE.initDatabase(applicationContext)
        AppSettings.initPrefs(application)
        shortcutItem = ItemDao.INSTANCE.addItem(shortcutItem!!)
        if (shortcutItem == null) {
            Toast.makeText(applicationContext, R.string.cant_add_shortcut, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // accept is called only after the item is stored; if it returns false, the stored item is
        // deleted so no unused entry remains.
        val success = pinRequest!!.accept()
        if (success) {
            val home = AppSettings.homeScreen
            // When homeScreen is null, nothing is shown, but the item stays stored.
            home?.showAddedItem(shortcutItem!!)
        }
        else {
            ItemDao.INSTANCE.deleteItem(shortcutItem!!)
        }
        finish()
    }
}
