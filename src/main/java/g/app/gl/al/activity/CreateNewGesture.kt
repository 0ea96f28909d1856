/*
 * Waits for one drawn stroke and then offers a menu of five kinds; each kind leads through a
 * further picker to a text key that encodes the action. save loads the library file, adds the kept
 * stroke under that key, writes the file and finishes. The stroke is held in gesture between these
 * steps, so every path to save has to start from onGestureDone. A failed write leaves the screen
 * open so the user can try again.
 */
package g.app.gl.al.activity

import android.content.ComponentName
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import app.bitmap.StoragePaths
import app.gl.dialogs.AppPickerDialog
import app.gl.dialogs.AppSettings
import app.gl.dialogs.HomeGestureOverlay
import app.gl.dialogs.MultiListDialog
import app.gl.dialogs.NameInputDialog
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.WidgetPicker
import app.home.drag.ItemInfo
import app.launcher.pin.LauncherPinHelper
import base.BaseActivity

/**
 * Draws a new home gesture, asks what it runs, and adds it to the gesture library under a key of
 * GestureHomeList's forms; GestureHomeList reloads the library when it comes back.
 */
class CreateNewGesture : BaseActivity(), HomeGestureOverlay.GestureListener, AppPickerDialog.OnPickListener {
    /**
     * Set by onGestureDone before any picker opens; every saved key is stored with it.
     */
    private var gesture: Gesture? = null
    /**
     * The shortcut activity's package, kept across startActivityForResult so onActivityResult can
     * put it in the key.
     */
    private var shortcutPackage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chnge_ges)
        setTitle(R.string.create_gesture_title)
        ThemeHelper.setupTitleView(this)
        findViewById<HomeGestureOverlay>(R.id.addgestureGestureOverlayView).apply {
            gestureColor = Color.YELLOW
            setGestureListener(this@CreateNewGesture)
        }
        findViewById<android.view.View>(R.id.chnge_ges_cancel).setOnClickListener { finish() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** The kinds of GestureHomeList's rebuild menu, in its order. */
    override fun onGestureDone(overlay: HomeGestureOverlay, gesture: Gesture?) {
        // A null gesture returns before the assignment, so no menu opens and any earlier stroke
        // stays.
        this.gesture = gesture ?: return
        // The positions in kinds and icons must match the when branches below, one index per kind.
        val kinds = arrayOf(R.string.open_app_or_folder, R.string.run_aug_service, R.string.run_shortcut, R.string.search_and_or_open, R.string.evnt_and_or_open)
        val icons = intArrayOf(R.drawable.ic_adb_black_24dp, R.drawable.gl_icon_small_transparent, R.drawable.shortcut_24dp, R.drawable.ic_search_black_24dp, R.drawable.ic_widgets_black_24dp)
        MultiListDialog(this, object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                when (index) {
                    // The whichone tag, gesture or run_augl_service_seges, comes back in
                    // onAppPicked and chooses the marker.
                    0 -> AppPickerDialog(this@CreateNewGesture, this@CreateNewGesture, "gesture", true).show()
                    1 -> AppPickerDialog(this@CreateNewGesture, this@CreateNewGesture, "run_augl_service_seges", false).show()
                    2 -> WidgetPicker(this@CreateNewGesture, object : WidgetPicker.PickListener {
                        override fun onSelected(component: ComponentName, which: String) {
                            shortcutPackage = component.packageName
                            // The result arrives in onActivityResult under SHORTCUT_REQUEST.
                            startActivityForResult(Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(component), SHORTCUT_REQUEST)
                        }
                    }, "shortcut_geshome")
                    3 -> askSearchKey()
                    4 -> pickEvent()
                }
            }

            override fun onDismissRequested(dialog: MultiListDialog) {}
        }, kinds.map { getString(it) }.toTypedArray(), icons, gesture.toBitmap(60, 60, 6, Color.YELLOW), "save_ges").show()
    }

    override fun onAppPicked(dialog: AppPickerDialog, packageName: String?, appName: String?, className: String?, whichone: String) {
        // Any tag other than gesture gets the service marker. For package p, name N and class c,
        // an app gives " /OnApp?!/ p[!na]N[!cln]c". A null part is written as the text null by
        // string concatenation.
        val marker = if (whichone == "gesture") " /OnApp?!/ " else "/OnAUG?!/"
        save(marker + packageName + "[!na]" + appName + "[!cln]" + className)
    }

    /** A search key holds neither "?!" nor " / ", which mark the other kinds. */
    private fun askSearchKey() {
        var dialog: NameInputDialog? = null
        dialog = NameInputDialog(this, object : NameInputDialog.NameInputListener {
            override fun onNameConfirmed(text: String): Boolean {
                // Returning false keeps the dialog open, with the error shown under the input.
                if (text.contains("?!") || text.contains(" / ")) {
                    // dialog is assigned before show, so it is set by the time the listener runs.
                    dialog!!.setInputError(getString(R.string.search_key_cant_be_used))
                    return false
                }
                save(text)
                return true
            }
        }, "", getString(R.string.search_key), getString(R.string.enter_search_key), getString(R.string.search_key_cant_be_empty))
        dialog.show()
    }

    /**
     * As in GestureHomeList, some events have one fixed action: mobile data from API 21, Wi-Fi
     * from 29 and the hotspot from 26 only open their settings, and the torch toggles.
     */
    private fun pickEvent() {
        val events = mutableListOf("wifi" to R.string.wifi, "hotspot" to R.string.hotspot, "data" to R.string.data, "bluetooth" to R.string.bluetooth)
        // The torch is offered only on devices that report a camera flash.
        if (packageManager.hasSystemFeature("android.hardware.camera.flash")) events.add("torch" to R.string.torch)
        list(events.map { getString(it.second) }, "events") { index ->
            val event = events[index].first
            // On API 29, for example, Wi-Fi skips the action list and is saved as toggle. On API
            // 28 the user picks on, off or toggle.
            val fixed = when {
                event == "data" && Build.VERSION.SDK_INT >= 21 -> "on"
                event == "wifi" && Build.VERSION.SDK_INT >= 29 -> "toggle"
                event == "hotspot" && Build.VERSION.SDK_INT >= 26 -> "toggle"
                event == "torch" -> "toggle"
                else -> null
            }
            // In the same order as the labels shown, so the picked index maps straight to the
            // stored word.
            val actions = listOf("on", "off", "toggle")
            if (fixed != null) saveEvent(event, fixed)
            else list(listOf(getString(R.string.on), getString(R.string.off), getString(R.string.toggle)), "events_action") { saveEvent(event, actions[it]) }
        }
    }

    /**
     * Shows the items and passes the chosen index to picked; a dismissal does nothing.
     */
    private fun list(items: List<String>, which: String, picked: (Int) -> Unit) {
        MultiListDialog(this, object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) = picked(index)
            override fun onDismissRequested(dialog: MultiListDialog) {}
        }, items.toTypedArray(), 0, which).show()
    }

    /**
     * Wi-Fi with toggle, for example, is stored as /EvnT?!/wifi/EvnTAct?!/toggle/Evntend!/.
     */
    private fun saveEvent(event: String, action: String) = save("/EvnT?!/$event/EvnTAct?!/$action/Evntend!/")

    /** A pinned shortcut (O and later) is kept by its id after the double plus, any other by its intent URI. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty result saves nothing and leaves the screen open.
        if (requestCode != SHORTCUT_REQUEST || resultCode != RESULT_OK || data == null) return
        try {
            // Below O the pin helper is not tried, and the key is built from the legacy extras.
            val pinned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) LauncherPinHelper(this).fillShortcutInfo(ItemInfo(), data) else null
            if (pinned != null) {
                save("/OnShortcut?!" + pinned.label + "[!na]" + shortcutPackage + "[!cln]" + AppSettings.doublePlus + pinned.intentUri)
            } else {
                // A missing extra or a missing intent throws into the catch, which shows a toast
                // instead of saving.
                val extras = data.extras!!
                val intent = extras.get(Intent.EXTRA_SHORTCUT_INTENT) as Intent
                save("/OnShortcut?!" + extras.get(Intent.EXTRA_SHORTCUT_NAME) + "[!na]" + shortcutPackage + "[!cln]" + intent.toUri(0))
            }
        } catch (e: Exception) {
            Toast.makeText(this, R.string.cant_select_sh, Toast.LENGTH_SHORT).show()
        }
    }

    private fun save(key: String) {
        // The file is loaded before the add, so gestures already in it are written back along with
        // the new one.
        val library = GestureLibraries.fromFile(filesDir.toString() + StoragePaths.instance.gestureLibraryPath)
        library.load()
        // Adding under an existing key appends another gesture to that entry; it does not replace
        // the old one.
        library.addGesture(key, gesture)
        if (!library.save()) {
            Toast.makeText(this, R.string.try_again_please, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, R.string.updated_gesture, Toast.LENGTH_SHORT).show()
        finish()
    }

    private companion object {
        /**
         * Only compared inside this activity's onActivityResult.
         */
        const val SHORTCUT_REQUEST = 112
    }
}
