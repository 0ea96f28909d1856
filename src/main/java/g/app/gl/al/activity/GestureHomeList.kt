/*
 * Lists the saved home-screen gestures in a grid and lets the user rebind each one to an app, a
 * service, a shortcut, a search key or a system event, or redraw or delete it. Each gesture is
 * stored in a GestureLibrary under a string key whose marker substrings encode the action. The key
 * is parsed again wherever a menu, a label or a filter has to be chosen. Every edit follows the
 * same path: a grid tap sets selectedIndex and opens a tagged MultiListDialog; the chosen option
 * builds a new key; ensureStorageAndDelete removes the old entry; addGestureEntry saves the new
 * key with the same gesture shape; and the grid is refreshed with its scroll position kept.
 * onResume reloads the library from file and drops app and shortcut entries whose targets are
 * hidden.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import app.gl.dialogs.AppPickerDialog
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ConfirmDialog
import app.gl.dialogs.HomeGestureOverlay
import app.gl.dialogs.InfoBanner
import app.gl.dialogs.MultiListDialog
import app.gl.dialogs.NameInputDialog
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.UpgradeDialog
import app.gl.dialogs.WidgetPicker
import app.gl.dialogs.logException
import app.home.drag.ItemInfo
import app.launcher.pin.LauncherPinHelper
import app.bitmap.DatabaseManager
import app.bitmap.StoragePaths

/**
 * The activity is itself the ConfirmDialog listener for delete confirmations, the MultiListDialog
 * listener for the per-entry menus built in onGridItemClicked, and the AppPickerDialog listener
 * for app picks started by showGestureInputDialog.
 */
class GestureHomeList : AppCompatActivity(), ConfirmDialog.ResultListener, MultiListDialog.Listener, AppPickerDialog.OnPickListener {
    /**
     * One slot shared by the event list, the event action list and the rebuild options menu; each
     * of them dismisses the previous dialog first, so at most one of these is open at a time.
     */
    private var activeListDialog: MultiListDialog? = null
    /**
     * Holds the redraw overlay dialog; onSaveOkClicked cancels it together with saveGestureDialog
     * once a new stroke is accepted.
     */
    private var addGestureDialog: AlertDialog? = null
    private var gestureLibrary: GestureLibrary? = null
    /**
     * An in-memory mirror of the library entries, sorted by key. Its indices are the grid
     * positions because the adapter wraps this same list. It stays null until reloadGestures runs.
     */
    private var gestures: MutableList<GestureItem>? = null
    /**
     * Column 0 of the hide table; isShortcutAllowed compares shortcut package names against it.
     */
    private var hiddenKeys: MutableList<String>? = null
    /**
     * Column 1 of the hide table; isAppAllowed compares app class names against it.
     */
    private var hiddenNames: MutableList<String>? = null
    private var infoPanel: InfoBanner? = null
    /**
     * Sent with the create-shortcut request and compared in onActivityResult, so that only that
     * result reaches handleShortcutResult.
     */
    private val requestCode = 112
    private var saveGestureDialog: AlertDialog? = null
    private var searchKeyDialog: NameInputDialog? = null
    /**
     * Set to -1 until a grid item is tapped. onResult checks for -1, but the other edit paths
     * index gestures with it directly, so they rely on a tap having happened first.
     */
    private var selectedIndex = -1
    /**
     * Saved when the create-shortcut activity is launched and read back in handleShortcutResult,
     * because the returned intent is not used to supply the package for the key.
     */
    private var shortcutPackage: String? = null
    private var gridView: GridView? = null
    /**
     * Set in onCreate from checkLicense. When it is false, every gated option calls pickApp
     * instead.
     */
    private var isPremium = false

    /**
     * WidgetPicker chooses a component that offers shortcuts; that component is launched with
     * CREATE_SHORTCUT for a result, and the reply comes back through onActivityResult to
     * handleShortcutResult.
     */
    private fun addShortcut() {
        WidgetPicker(this, object : WidgetPicker.PickListener {
            override fun onSelected(componentName: ComponentName, which: String) {
                val intent = Intent("android.intent.action.CREATE_SHORTCUT")
                shortcutPackage = componentName.packageName
                intent.component = componentName
                startActivityForResult(intent, requestCode)
            }
        }, "shortcut_geshome")
    }

    private fun applyTitleColor() {
        findViewById<View>(R.id.gestadd_title_holder).setBackgroundColor(ThemeHelper.titleColor)
    }

    private fun showGestureInputDialog() {
        AppPickerDialog(this, this, "gesture", true).show()
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_generate_gesture) {
            showGenerateDialog()
            true
        } else {
            false
        }
    }

    /**
     * Only constructs an UpgradeDialog for this activity. Each premium-gated menu option routes
     * here when isPremium is false.
     */
    private fun pickApp() {
        UpgradeDialog(this)
    }

    /**
     * Keeps gestures ordered by key, ignoring case. A leading space sorts before '/' and '/' sorts
     * before letters, so " /OnApp?!/ ..." entries come first, then the "/OnAUG?!/", "/EvnT?!/" and
     * "/OnShortcut?!" entries, then plain search keys such as "maps".
     */
    private fun sortGestures() {
        gestures!!.sortWith(Comparator { item, other -> compareByName(item, other) })
    }

    /**
     * Both keys must be non-null; every GestureItem built in this class gets its text set before
     * it is added.
     */
    private fun compareByName(item: GestureItem, other: GestureItem): Int {
        return item.text!!.compareTo(other.text!!, ignoreCase = true)
    }

    /**
     * All user feedback goes through the banner; infoPanel is created in onCreate, so this must
     * not run earlier.
     */
    private fun showMessage(s: String) {
        infoPanel!!.show(s, null)
    }

    private fun saveEventString(text: String, fromScratch: Boolean) {
        // The item and its key are read before ensureStorageAndDelete, which removes the item from
        // gestures; after that, selectedIndex may point at a different entry, while the item
        // object itself still carries the gesture shape.
        val item = gestures!![selectedIndex]
        val oldKey = item.text
        if (!ensureStorageAndDelete()) return
        var key = text
        // keep the app part that follows the old event
        if (!fromScratch && oldKey!!.contains(" /OnApp?!/ ")) {
            // "/Evntend!/" is 10 characters, so the tail starts just past it. For
            // "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/ /OnApp?!/ p[!na]n[!cln]c" the part " /OnApp?!/
            // p[!na]n[!cln]c" is appended to the new event. This only happens when fromScratch is false.
            key += oldKey.substring(oldKey.indexOf("/Evntend!/") + 10)
        }
        // The old entry is already gone, so this adds a single new entry that carries the new key
        // and the unchanged stroke.
        addGestureEntry(key, item)
        refreshGridPreservingScroll()
    }

    /**
     * Some events skip the on/off/toggle choice and are saved with one fixed action. These are
     * data from API 21, wifi from 29, hotspot from 26, and torch on every version. fromScratch is
     * passed on as the flag that decides whether an existing app part is kept.
     */
    private fun showEventActionPicker(event: String, fromScratch: Boolean) {
        // The when has no else branch. Bluetooth, and data, wifi or hotspot on a version below
        // their limit, fall through to the on/off/toggle chooser. For example, wifi on API 28 gets
        // the chooser, while wifi on API 29 is saved as toggle at once.
        when {
            event == "data" && Build.VERSION.SDK_INT >= 21 -> {
                showMessage(getString(R.string.data_event_from_l))
                saveEventString("/EvnT?!/" + event + "/EvnTAct?!/on/Evntend!/", fromScratch)
                return
            }
            event == "wifi" && Build.VERSION.SDK_INT >= 29 -> {
                showMessage(getString(R.string.wifi_event_from_q))
                saveEventString("/EvnT?!/wifi/EvnTAct?!/toggle/Evntend!/", fromScratch)
                return
            }
            event == "torch" -> {
                saveEventString("/EvnT?!/torch/EvnTAct?!/toggle/Evntend!/", fromScratch)
                return
            }
            event == "hotspot" && Build.VERSION.SDK_INT >= 26 -> {
                showMessage(getString(R.string.hotspot_event_from_o))
                saveEventString("/EvnT?!/hotspot/EvnTAct?!/toggle/Evntend!/", fromScratch)
                return
            }
        }
        // The positions in this array are the indices that the listener below maps to on, off and
        // toggle.
        val labels = arrayOf(
            getString(R.string.on),
            getString(R.string.off),
            getString(R.string.toggle)
        )
        // Closes whichever list is already showing before this slot is reused.
        if (activeListDialog != null) activeListDialog!!.dismiss()
        activeListDialog = MultiListDialog(this, object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                // An index outside 0 to 2 returns from the callback without saving, so the entry
                // is left as it was.
                this@GestureHomeList.saveEventString(when (index) {
                    0 -> "/EvnT?!/$event/EvnTAct?!/on/Evntend!/"
                    1 -> "/EvnT?!/$event/EvnTAct?!/off/Evntend!/"
                    2 -> "/EvnT?!/$event/EvnTAct?!/toggle/Evntend!/"
                    else -> return
                }, fromScratch)
            }
            override fun onDismissRequested(dialog: MultiListDialog) {}
        }, labels, 0, "events_action")
        activeListDialog!!.show()
    }

    /**
     * The torch label is added only when the device reports a camera flash. Because torch is last,
     * indices 0 to 3 mean the same thing in both arrays, and index 4 can only be chosen when torch
     * is present.
     */
    private fun showEventsDialog(fromScratch: Boolean) {
        val labels = if (packageManager.hasSystemFeature("android.hardware.camera.flash")) {
            arrayOf(
                getString(R.string.wifi),
                getString(R.string.hotspot),
                getString(R.string.data),
                getString(R.string.bluetooth),
                getString(R.string.torch)
            )
        } else {
            arrayOf(
                getString(R.string.wifi),
                getString(R.string.hotspot),
                getString(R.string.data),
                getString(R.string.bluetooth)
            )
        }
        if (activeListDialog != null) activeListDialog!!.dismiss()
        activeListDialog = MultiListDialog(this, object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                // Turns the list position back into the event word that is embedded in the key;
                // wifi, hotspot, data and torch get special handling in showEventActionPicker.
                this@GestureHomeList.showEventActionPicker(when (index) {
                    0 -> "wifi"
                    1 -> "hotspot"
                    2 -> "data"
                    3 -> "bluetooth"
                    4 -> "torch"
                    else -> return
                }, fromScratch)
            }
            override fun onDismissRequested(dialog: MultiListDialog) {}
        }, labels, 0, "events")
        activeListDialog!!.show()
    }

    /**
     * A fresh GestureItem is built instead of reusing the passed one, which only supplies the
     * stroke. The caller must already have deleted the old entry, or the library and the list
     * would hold both the old key and the new one.
     */
    private fun addGestureEntry(s: String, item: GestureItem) {
        val gesture = item.gesture
        val newItem = GestureItem()
        newItem.text = s
        newItem.gesture = gesture
        // The library stores the stroke under the key s, and save writes the whole library back to
        // its file.
        gestureLibrary!!.addGesture(s, gesture)
        gestureLibrary!!.save()
        // The new item is added at the end, and the sort below moves it into key order so that it
        // lines up with the grid after the refresh.
        gestures!!.add(newItem)
        showMessage(getString(R.string.updated_gesture))
        sortGestures()
    }

    private fun checkLicense(): Boolean {
        AppSettings.prefs.getBoolean("ISPRO", false)
        return true || !AppSettings.prefs.getBoolean("BECOMEFREE", false)
    }

    private fun showEventsPicker(fromScratch: Boolean) {
        showEventsDialog(fromScratch)
    }

    /**
     * Keeps the key and replaces only the stroke. A null gesture (no usable drawing) shows a retry
     * message and changes nothing.
     */
    private fun updateGesture(gesture: Gesture?) {
        if (gesture == null) {
            showMessage(getString(R.string.try_again_please))
            return
        }
        val item = gestures!![selectedIndex]
        if (!ensureStorageAndDelete()) return
        // Assigned after the delete, so deleteSelectedGesture removed the old stroke and the
        // library now receives the new one under the same key.
        item.gesture = gesture
        addGestureEntry(item.text!!, item)
        refreshGridPreservingScroll()
    }

    private fun showSearchKeyDialog() {
        showSearchKeyInput(getString(R.string.chnge_search_key), false)
    }

    /**
     * Opens a drawing overlay. A finished stroke goes to showSaveGestureDialog for preview and
     * confirmation, so nothing is saved until OK is pressed.
     */
    private fun showAddGestureDialog() {
        if (addGestureDialog != null) addGestureDialog!!.cancel()
        // A THEME preference of 1 picks the device dark dialog theme; any other value picks the
        // light theme.
        val builder = AlertDialog.Builder(this, if (AppSettings.prefs.getInt("THEME", 0) == 1) AlertDialog.THEME_DEVICE_DEFAULT_DARK else AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        val layoutInflater = layoutInflater
        val view = layoutInflater.inflate(R.layout.chnge_ges, null, false)
        view.findViewById<View>(R.id.chnge_ges_cancel).setOnClickListener { view2 ->
            onAddCancelClicked(
                view2
            )
        }
        view.findViewById<HomeGestureOverlay>(R.id.addgestureGestureOverlayView).gestureColor = Color.YELLOW
        // Each completed stroke opens the save dialog, and showSaveGestureDialog cancels any
        // earlier save dialog first.
        view.findViewById<HomeGestureOverlay>(R.id.addgestureGestureOverlayView).setGestureListener(object : HomeGestureOverlay.GestureListener {
            override fun onGestureDone(overlay: HomeGestureOverlay, gesture: Gesture?) {
                this@GestureHomeList.showSaveGestureDialog(gesture)
            }
        })
        builder.setView(view)
        addGestureDialog = builder.create()
        addGestureDialog!!.show()
    }

    private fun onAddCancelClicked(view: View) {
        addGestureDialog!!.cancel()
    }

    /**
     * Shows a preview of the drawn stroke with OK and Cancel. OK leads to onSaveOkClicked and
     * updateGesture; Cancel closes only this dialog, so the user can draw again on the overlay.
     */
    private fun showSaveGestureDialog(gesture: Gesture?) {
        if (gesture == null) {
            showMessage(getString(R.string.try_again_please))
            return
        }
        if (saveGestureDialog != null) saveGestureDialog!!.cancel()
        val builder = AlertDialog.Builder(this, if (AppSettings.prefs.getInt("THEME", 0) == 1) AlertDialog.THEME_DEVICE_DEFAULT_DARK else AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        val layoutInflater = layoutInflater
        val view = layoutInflater.inflate(R.layout.save_chnge_ges, null, false)
        view.findViewById<View>(R.id.save_gesture_ok).setOnClickListener { view2 ->
            onSaveOkClicked(
                gesture,
                view2
            )
        }
        view.findViewById<View>(R.id.save_gesture_cancel).setOnClickListener { view2 ->
            onSaveCancelClicked(
                view2
            )
        }
        val imageView = view.findViewById<ImageView>(R.id.save_gesture_img)
        // Gesture.toBitmap takes width, height, inset and color: a 100 by 100 preview with a
        // 10-pixel inset, drawn in yellow to match the overlay.
        imageView.setImageBitmap(gesture.toBitmap(100, 100, 10, Color.YELLOW))
        builder.setView(view)
        saveGestureDialog = builder.create()
        saveGestureDialog!!.show()
    }

    /**
     * Both dialogs are closed before updateGesture runs, so the save dialog and the drawing
     * overlay are gone whether or not the update succeeds.
     */
    private fun onSaveOkClicked(gesture: Gesture?, view: View) {
        try {
            if (saveGestureDialog != null) {
                saveGestureDialog!!.cancel()
            }
            addGestureDialog!!.cancel()
            updateGesture(gesture)
        } catch (unused: Exception) {
        }
    }

    private fun onSaveCancelClicked(view: View) {
        saveGestureDialog!!.cancel()
    }

    /**
     * The answer comes back through this activity's onResult, which deletes the selected entry.
     */
    private fun showDeleteDialog() {
        ConfirmDialog(this, this, "delete_gest", AppSettings.prefs).show()
    }

    /**
     * A null intent returns with no change. Any exception thrown along the way ends in the
     * cant_select_sh message.
     */
    private fun handleShortcutResult(intent: Intent?) {
        if (intent == null) return
        try {
            // From API 26 the result is read through LauncherPinHelper first. If it yields no
            // shortcut info, or on older versions, the code falls back to the legacy shortcut
            // extras below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val itemInfo = ItemInfo()
                val shortcutInfo = LauncherPinHelper(this).fillShortcutInfo(itemInfo, intent)
                if (shortcutInfo != null) {
                    // The key has the form "/OnShortcut?!" + label + "[!na]" + package + "[!cln]"
                    // + AppSettings.doublePlus + URI. reloadGestures later takes the text between
                    // "[!na]" and "[!cln]" as the package to check against the hidden list.
                    val key = "/OnShortcut?!" + shortcutInfo.label + "[!na]" + shortcutPackage + "[!cln]" + AppSettings.doublePlus + shortcutInfo.intentUri
                    val item = gestures!![selectedIndex]
                    if (!ensureStorageAndDelete()) return
                    addGestureEntry(key, item)
                    refreshGridPreservingScroll()
                    return
                }
            }
            // A result with no extras throws here and goes to the catch block.
            val extras = intent.extras!!
            // Without the legacy shortcut intent there is nothing to run, so the entry is left
            // unchanged.
            val shortcutIntent = extras.get("android.intent.extra.shortcut.INTENT") as Intent?
            if (shortcutIntent == null) {
                showMessage(getString(R.string.cant_select_sh))
                return
            }
            // The intent is stored as its URI form, built with flags 0; here the label comes from
            // the NAME extra, which must be present.
            val key = "/OnShortcut?!" + extras.get("android.intent.extra.shortcut.NAME")!!.toString() + "[!na]" + shortcutPackage + "[!cln]" + shortcutIntent.toUri(0)
            val item = gestures!![selectedIndex]
            if (!ensureStorageAndDelete()) return
            addGestureEntry(key, item)
            refreshGridPreservingScroll()
        } catch (unused: Exception) {
            showMessage(getString(R.string.cant_select_sh))
        }
    }

    /**
     * Drops the app part of an event entry. For example,
     * "/EvnT?!/bluetooth/EvnTAct?!/off/Evntend!/ /OnApp?!/ p[!na]n[!cln]c" is cut at the index of
     * "/Evntend!/" plus 10, which leaves "/EvnT?!/bluetooth/EvnTAct?!/off/Evntend!/".
     */
    private fun saveEventOnly() {
        val item = gestures!![selectedIndex]
        val key = item.text
        if (!ensureStorageAndDelete()) return
        // The key is read before the delete, so the substring comes from the old entry, not from
        // whatever selectedIndex points to afterwards.
        addGestureEntry(key!!.substring(0, key.indexOf("/Evntend!/") + 10), item)
        refreshGridPreservingScroll()
    }

    /**
     * Regenerates the default gestures after a storage check, then runs the same load, rebuild,
     * adapter and click-binding sequence as onResume.
     */
    private fun loadGestureLibrary() {
        if (!checkStorage()) return
        // Default gestures are added through HomeActivity before the library is opened, so the
        // load below picks them up.
        HomeActivity.addDefaultGestures(this)
        gestureLibrary = GestureLibraries.fromFile(filesDir.toString() + StoragePaths.instance.gestureLibraryPath)
        gestureLibrary!!.load()
        reloadGestures()
        refreshGridAdapter()
        bindGridClicks()
    }

    /**
     * Generation only runs after the user confirms; a negative answer does nothing.
     */
    private fun showGenerateDialog() {
        ConfirmDialog(this, object : ConfirmDialog.ResultListener {
            override fun onResult(dialog: ConfirmDialog, confirmed: Boolean, whichone: String) {
                if (confirmed) loadGestureLibrary()
            }
        }, getString(R.string.menu_generate_gesture), getString(R.string.auto_generate_ges_desc), "generate_gest", AppSettings.prefs).show()
    }

    /**
     * fromScratch is true for a new search key chosen from the rebuild menu. When it is false, the current
     * key (the text before " / ") prefills the input and the app part is kept on save.
     */
    private fun showSearchKeyInput(hint: String, fromScratch: Boolean) {
        // Only one search key dialog is kept; a new request replaces any previous one.
        if (searchKeyDialog != null) searchKeyDialog!!.dismiss()
        var currentKey = ""
        if (!fromScratch) {
            currentKey = gestures!![selectedIndex].text!!
            if (currentKey.contains(" / ")) {
                // For example, the key "maps / p[!na]n[!cln]c" prefills the input as "maps".
                currentKey = currentKey.substring(0, currentKey.indexOf(" / "))
            }
        }
        searchKeyDialog = NameInputDialog(this, object : NameInputDialog.NameInputListener {
            override fun onNameConfirmed(input: String): Boolean {
                var input = input
                // Returning false rejects the input with an error set on the dialog. true is
                // returned once the input is handled, even when the storage check below fails.
                if (input == "") {
                    searchKeyDialog!!.setInputError(getString(R.string.search_key_cant_be_empty))
                    return false
                }
                // The markers "?!" and " / " are what the parsers in this class look for, so a key
                // containing them would be read as an app, event, service or shortcut entry.
                if (containsSearchSyntax(input)) {
                    searchKeyDialog!!.setInputError(getString(R.string.search_key_cant_be_used))
                    return false
                }
                val item = gestures!![selectedIndex]
                val oldKey = item.text
                // Storage is checked and the old entry deleted only after the input has passed
                // validation, so a rejected key leaves the entry in place.
                if (!ensureStorageAndDelete()) return true
                // keep the app part of an existing search entry
                if (!fromScratch && oldKey!!.contains(" / ")) {
                    input += oldKey.substring(oldKey.indexOf(" / "))
                }
                addGestureEntry(input, item)
                refreshGridPreservingScroll()
                return true
            }
        }, currentKey, getString(R.string.search_key), hint, getString(R.string.cant_be_empty))
        // Without premium the key is limited to 2 characters by an InputFilter length filter.
        if (!isPremium) {
            searchKeyDialog!!.setInputFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(2)))
        }
        searchKeyDialog!!.show()
    }

    /**
     * Loads every row of the hide table into two parallel lists. On an error the exception is
     * logged and the lists keep whatever rows were read, possibly none, so fewer entries get
     * filtered.
     */
    private fun loadHiddenKeys() {
        hiddenNames = ArrayList()
        hiddenKeys = ArrayList()
        try {
            // The hide table's columns are read by position, 0 and 1, not by name.
            val cursor = DatabaseManager.instance.hideDb.rawQuery("SELECT * FROM hide", null)
            while (cursor.moveToNext()) {
                hiddenKeys!!.add(cursor.getString(0))
                hiddenNames!!.add(cursor.getString(1))
            }
            cursor.close()
        } catch (e: Exception) {
            e.logException()
        }
    }

    /**
     * Must run after each reload, because the listener reads gestures by position.
     */
    private fun bindGridClicks() {
        gridView!!.setOnItemClickListener { adapterView, view, i, j -> onGridItemClicked(adapterView, view, i, j) }
    }

    /**
     * The tapped position is both the grid index and the gestures index. The key's kind picks a
     * menu whose labels, in order, are the indices that onItemSelected handles for that tag.
     */
    private fun onGridItemClicked(adapterView: AdapterView<*>, view: View, i: Int, j: Long) {
        selectedIndex = i
        val s = gestures!![i].text!!
        val o: MultiListDialog
        // The checks run in this order because an event entry with an app contains " /OnApp?!/ "
        // without starting with it. The final " / " test therefore only sees search keys that
        // carry an app part, since a key may hold a plain "/". The last constructor argument is
        // the tag that selects the branch in onItemSelected.
        if (s.startsWith(" /OnApp?!/ ")) {
            // This menu and the service and shortcut menus below share one layout: replace the
            // target, redraw the stroke, rebuild everything, delete.
            o = MultiListDialog(this, this, getString(R.string.modify), false, 0, arrayOf(getString(R.string.open_another_app_or_folder), getString(R.string.chnge_ges), getString(R.string.chnge_ges_total), getString(R.string.delete)), intArrayOf(R.drawable.ic_adb_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp), "open_only")
        } else if (gestures!![i].text!!.startsWith("/OnAUG?!/")) {
            o = MultiListDialog(this, this, getString(R.string.modify), false, 0, arrayOf(getString(R.string.run_another_aug_service), getString(R.string.chnge_ges), getString(R.string.chnge_ges_total), getString(R.string.delete)), intArrayOf(R.drawable.gl_icon_small_transparent, R.drawable.ic_gesture_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp), "aug_service_only")
        } else if (gestures!![i].text!!.startsWith("/OnShortcut?!")) {
            o = MultiListDialog(this, this, getString(R.string.modify), false, 0, arrayOf(getString(R.string.run_another_shortcut), getString(R.string.chnge_ges), getString(R.string.chnge_ges_total), getString(R.string.delete)), intArrayOf(R.drawable.shortcut_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp), "shortcut_only")
        } else if (gestures!![i].text!!.contains("/EvnT?!/")) {
            // An event that carries an app gets a "make event only" option at index 3, which moves
            // rebuild and delete to indices 4 and 5 in onItemSelected.
            o = if (gestures!![i].text!!.contains(" /OnApp?!/ ")) {
                MultiListDialog(this, this, getString(R.string.modify), false, 0, arrayOf(getString(R.string.chnge_evnt), getString(R.string.chnge_ges), getString(R.string.open_another_app_or_folder), getString(R.string.make_evnt_only), getString(R.string.chnge_ges_total), getString(R.string.delete)), intArrayOf(R.drawable.ic_widgets_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.ic_adb_black_24dp, R.drawable.ic_widgets_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp), "event_open")
            } else {
                MultiListDialog(this, this, getString(R.string.modify), false, 0, arrayOf(getString(R.string.chnge_evnt), getString(R.string.chnge_ges), getString(R.string.open_app_or_folder), getString(R.string.chnge_ges_total), getString(R.string.delete)), intArrayOf(R.drawable.ic_widgets_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.ic_adb_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp), "event_only")
            }
        } else if (gestures!![i].text!!.contains(" / ")) {
            o = MultiListDialog(this, this, getString(R.string.modify), false, 0, arrayOf(getString(R.string.chnge_search_key), getString(R.string.chnge_ges), getString(R.string.open_another_app_or_folder), getString(R.string.make_search_only), getString(R.string.chnge_ges_total), getString(R.string.delete)), intArrayOf(R.drawable.ic_search_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.ic_adb_black_24dp, R.drawable.ic_search_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp), "search_open")
        } else {
            o = MultiListDialog(this, this, getString(R.string.modify), false, 0, arrayOf(getString(R.string.chnge_search_key), getString(R.string.chnge_ges), getString(R.string.open_app_or_folder), getString(R.string.chnge_ges_total), getString(R.string.delete)), intArrayOf(R.drawable.ic_search_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.ic_adb_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp), "search_only")
        }
        o.show()
    }

    private fun setupActionBar() {
        supportActionBar?.hide()
    }

    /**
     * Guards a new search key against the markers that the other entry kinds depend on.
     */
    private fun containsSearchSyntax(key: String): Boolean {
        return key.contains("?!") || key.contains(" / ")
    }

    /**
     * When AppSettings.locked is true, every app counts as allowed; otherwise a class name listed
     * in hiddenNames is blocked.
     */
    private fun isAppAllowed(className: String): Boolean {
        return AppSettings.locked || !hiddenNames!!.contains(className)
    }

    /**
     * When AppSettings.locked is true, every shortcut counts as allowed; otherwise a package
     * listed in hiddenKeys is blocked.
     */
    private fun isShortcutAllowed(packageName: String): Boolean {
        return AppSettings.locked || !hiddenKeys!!.contains(packageName)
    }

    /**
     * Rebuilds the list from the library. One key can hold several strokes, and each stroke
     * becomes its own GestureItem with that key. A load error shows a message but keeps the items
     * gathered so far.
     */
    private fun reloadGestures() {
        try {
            gestures = null
            gestures = ArrayList()
            // Iterates the library's entry names; every stroke under each name becomes its own
            // item.
            for (gestureKey: String in gestureLibrary!!.gestureEntries) {
                for (gesture in gestureLibrary!!.getGestures(gestureKey)) {
                    val item = GestureItem()
                    item.gesture = gesture
                    item.text = gestureKey
                    gestures!!.add(item)
                }
            }
        } catch (unused: Exception) {
            showMessage(getString(R.string.cant_load_saved_gesture))
        }
        sortGestures()
        // Removals are collected and applied after the loop, because removing from gestures while
        // iterating it would throw ConcurrentModificationException.
        val pendingRemovals = ArrayList<GestureItem>()
        for (item in gestures!!) {
            val key = item.text!!
            if (key.startsWith(" /OnApp?!/ ")) {
                // The class name is everything after "[!cln]": for " /OnApp?!/ p[!na]n[!cln]c"
                // that is "c". A hidden class name means the entry falls through to removal.
                if (isAppAllowed(key.substring(key.indexOf("[!cln]") + 6))) continue
            } else if (key.startsWith("/OnShortcut?!")) {
                // The package sits between "[!na]" plus 5 and "[!cln]": for
                // "/OnShortcut?!L[!na]pkg[!cln]uri" that is "pkg".
                if (isShortcutAllowed(key.substring(
                        key.indexOf("[!na]") + 5,
                        key.indexOf("[!cln]")
                    ))
                ) continue
            } else {
                // Events, services and search keys are never filtered, even when they carry an app
                // part.
                continue
            }
            pendingRemovals.add(item)
        }
        // Entries removed here only leave the in-memory list; the library file still holds them.
        gestures!!.removeAll(pendingRemovals)
    }

    /**
     * Requires free space before any write. AppSettings.checkFreeSpace answers with a string:
     * "true" passes, "false" asks the user to free memory, and any other value asks the user to
     * mount internal storage.
     */
    private fun checkStorage(): Boolean {
        // 51200 is the amount of free space requested from AppSettings.checkFreeSpace.
        val availableSpace = AppSettings.checkFreeSpace(this, 51200)
        if (availableSpace == "true") {
            return true
        }
        showMessage(if (availableSpace == "false")
            getString(R.string.free_memory_and_try_again)
            else getString(R.string.mount_internal_if_not_mounted))
        return false
    }

    /**
     * Used from the rebuild menu: the new key is built from scratch, so any search key or event
     * the entry had is dropped.
     */
    private fun showAppChooser() {
        AppPickerDialog(this, object : AppPickerDialog.OnPickListener {
            override fun onAppPicked(dialog: AppPickerDialog, packageName: String?, appName: String?, className: String?, whichone: String) {
                try {
                    // An app-only key has the form " /OnApp?!/ " + package + "[!na]" + name +
                    // "[!cln]" + class; the leading space is part of the marker that startsWith
                    // checks rely on.
                    val key = " /OnApp?!/ " + packageName + "[!na]" + appName + "[!cln]" + className
                    val item = gestures!![selectedIndex]
                    if (!ensureStorageAndDelete()) return
                    addGestureEntry(key, item)
                    refreshGridPreservingScroll()
                } catch (unused: Exception) {
                    showMessage(getString(R.string.cant_select_sh))
                }
            }
        }, "gesture", true).show()
    }

    /**
     * Removes the exact stroke under its key. The item leaves the in-memory list only if the save
     * succeeds, which keeps the list in step with the file.
     */
    private fun deleteSelectedGesture(): Boolean {
        val item = gestures!![selectedIndex]
        gestureLibrary!!.removeGesture(item.text, item.gesture)
        if (gestureLibrary!!.save()) {
            gestures!!.remove(item)
            return true
        }
        return false
    }

    /**
     * Short-circuit evaluation means nothing is deleted when storage is short. Every edit path
     * calls this before addGestureEntry and stops on false.
     */
    private fun ensureStorageAndDelete(): Boolean {
        return checkStorage() && deleteSelectedGesture()
    }

    /**
     * Like showAppChooser, but the key uses the "/OnAUG?!/" prefix, and the dialog is opened with
     * the "run_augl_service_seges" tag and false.
     */
    private fun showAugServiceDialog() {
        AppPickerDialog(this, object : AppPickerDialog.OnPickListener {
            override fun onAppPicked(dialog: AppPickerDialog, packageName: String?, appName: String?, className: String?, whichone: String) {
                try {
                    // Built from scratch with the same package, [!na], name, [!cln] and class
                    // layout as an app key, so the grid label can cut out the package after 9
                    // characters.
                    val key = "/OnAUG?!/" + packageName + "[!na]" + appName + "[!cln]" + className
                    val item = gestures!![selectedIndex]
                    if (!ensureStorageAndDelete()) return
                    addGestureEntry(key, item)
                    refreshGridPreservingScroll()
                } catch (unused: Exception) {
                    showMessage(getString(R.string.cant_select_sh))
                }
            }
        }, "run_augl_service_seges", false).show()
    }

    /**
     * The rebuild menu: whatever option is picked replaces the entry's whole action. Its header
     * shows the stroke as a 60 by 60 bitmap with a 6-pixel inset.
     */
    private fun showGestureOptions() {
        val item = gestures!![selectedIndex]
        val labels = arrayOf(
            getString(R.string.open_app_or_folder),
            getString(R.string.run_aug_service),
            getString(R.string.run_shortcut),
            getString(R.string.search_and_or_open),
            getString(R.string.evnt_and_or_open)
        )
        val icons = intArrayOf(
            R.drawable.ic_adb_black_24dp,
            R.drawable.gl_icon_small_transparent,
            R.drawable.shortcut_24dp,
            R.drawable.ic_search_black_24dp,
            R.drawable.ic_widgets_black_24dp
        )
        if (activeListDialog != null) activeListDialog!!.dismiss()
        activeListDialog = MultiListDialog(this, object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                // Indices follow the label array above. Every option except the search key needs
                // premium; without it, pickApp runs instead.
                when (index) {
                    0 -> {
                        if (isPremium) this@GestureHomeList.showAppChooser()
                        else this@GestureHomeList.pickApp()
                    }
                    1 -> {
                        if (isPremium) this@GestureHomeList.showAugServiceDialog()
                        else this@GestureHomeList.pickApp()
                    }
                    2 -> {
                        if (isPremium) this@GestureHomeList.addShortcut()
                        else this@GestureHomeList.pickApp()
                    }
                    // true starts an empty search key, and any existing app part is discarded on
                    // save.
                    3 -> this@GestureHomeList.showSearchKeyInput(this@GestureHomeList.getString(R.string.enter_search_key), true)
                    4 -> if (isPremium) this@GestureHomeList.showEventsPicker(true)
                    else this@GestureHomeList.pickApp()
                }
            }
            override fun onDismissRequested(dialog: MultiListDialog) {}
        }, labels, icons, item.gesture!!.toBitmap(60, 60, 6, Color.YELLOW), "save_ges")
        activeListDialog!!.show()
    }

    /**
     * The GridView state is saved before the adapter is replaced and restored after, so the list
     * does not jump back to the top after an edit.
     */
    private fun refreshGridPreservingScroll() {
        gridView = findViewById(R.id.gesListView)
        // The state is taken from the view before refreshGridAdapter replaces its adapter.
        val scrollState = gridView!!.onSaveInstanceState()
        refreshGridAdapter()
        gridView!!.onRestoreInstanceState(scrollState)
    }

    /**
     * Receives app picks from showGestureInputDialog. The picked app replaces or joins the
     * existing key according to its kind, as traced in the branches below.
     */
    override fun onAppPicked(dialog: AppPickerDialog, packageName: String?, appName: String?, className: String?, whichone: String) {
        try {
            val item = gestures!![selectedIndex]
            val key: String
            // An app-only entry gets its whole key replaced with the new app.
            if (item.text!!.startsWith(" /OnApp?!/ ")) {
                if (!ensureStorageAndDelete()) return
                key = " /OnApp?!/ " + packageName + "[!na]" + appName + "[!cln]" + className
            } else if (!item.text!!.contains("/EvnT?!/")) {
                // item.text is still readable after the delete, because only the list and the
                // library lose the entry, not the item object.
                if (item.text!!.contains(" / ")) {
                    if (!ensureStorageAndDelete()) return
                    key = item.text!!.substring(0, item.text!!.indexOf(" / ")) + " / " + packageName + "[!na]" + appName + "[!cln]" + className
                } else {
                    if (!ensureStorageAndDelete()) return
                    key = item.text.toString() + " / " + packageName + "[!na]" + appName + "[!cln]" + className
                }
            } else {
                // Keeps the event prefix through "/Evntend!/" and adds the app behind " /OnApp?!/
                // ", which is the form saveEventString and saveEventOnly split on.
                if (!ensureStorageAndDelete()) return
                key = item.text!!.substring(0, item.text!!.indexOf("/Evntend!/") + 10) + " /OnApp?!/ " + packageName + "[!na]" + appName + "[!cln]" + className
            }
            addGestureEntry(key, item)
            refreshGridPreservingScroll()
        } catch (unused: Exception) {
            showMessage(getString(R.string.cant_select_app))
        }
    }

    /**
     * Deletion is confirmed here; the -1 check covers a confirmation that arrives before any grid
     * item was tapped.
     */
    override fun onResult(dialog: ConfirmDialog, confirmed: Boolean, whichone: String) {
        if (confirmed) {
            // selectedIndex is -1 only before the first grid tap.
            if (selectedIndex == -1) {
                showMessage(getString(R.string.cant_delete_try_again))
            } else {
                deleteSelectedGesture()
                refreshGridPreservingScroll()
            }
        }
    }

    /**
     * Opens CreateNewGesture. The new gesture shows up because onResume reloads the library when
     * this activity comes back to the front.
     */
    fun gestureadd(v: View) {
        startActivity(Intent(this, CreateNewGesture::class.java))
        // With animations turned off in AppSettings, both transitions are set to 0, meaning no
        // animation.
        if (AppSettings.isAnimationEnabled()) overridePendingTransition(R.anim.from_top, R.anim.exit_to_bottom)
        else overridePendingTransition(0, 0)
    }

    /**
     * Routes by the tag that onGridItemClicked gave the menu. Each index matches the label order
     * in that menu, and unknown tags or indices are ignored.
     */
    override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
        when (whichone) {
            "open_only" -> {
                when (index) {
                    0 -> if (isPremium) showGestureInputDialog()
                         else pickApp()
                    1 -> showAddGestureDialog()
                    2 -> showGestureOptions()
                    3 -> showDeleteDialog()
                }
            }
            "aug_service_only" -> {
                when (index) {
                    0 -> if (isPremium) showAugServiceDialog()
                         else pickApp()
                    1 -> showAddGestureDialog()
                    2 -> showGestureOptions()
                    3 -> showDeleteDialog()
                }
            }
            "shortcut_only" -> {
                when (index) {
                    0 -> if (isPremium) addShortcut()
                         else pickApp()
                    1 -> showAddGestureDialog()
                    2 -> showGestureOptions()
                    3 -> showDeleteDialog()
                }
            }
            "search_only" -> {
                when (index) {
                    0 -> showSearchKeyDialog()
                    1 -> showAddGestureDialog()
                    2 -> if (isPremium) showGestureInputDialog()
                         else pickApp()
                    3 -> showGestureOptions()
                    4 -> showDeleteDialog()
                }
            }
            "event_only" -> {
                when (index) {
                    0 -> if (isPremium) showEventsPicker(false)
                         else pickApp()
                    1 -> showAddGestureDialog()
                    2 -> if (isPremium) showGestureInputDialog()
                         else pickApp()
                    3 -> showGestureOptions()
                    4 -> showDeleteDialog()
                }
            }
            "event_open" -> {
                when (index) {
                    0 -> if (isPremium) showEventsPicker(false)
                         else pickApp()
                    1 -> showAddGestureDialog()
                    2 -> if (isPremium) showGestureInputDialog()
                         else pickApp()
                    3 -> saveEventOnly()
                    4 -> showGestureOptions()
                    5 -> showDeleteDialog()
                }
            }
            "search_open" -> {
                when (index) {
                    0 -> showSearchKeyDialog()
                    1 -> showAddGestureDialog()
                    2 -> if (isPremium) showGestureInputDialog()
                         else pickApp()
                    3 -> {
                        val item = gestures!![selectedIndex]
                        val key = item.text
                        if (!ensureStorageAndDelete()) return
                        // This turns "key / pkg[!na]name[!cln]class" into "key": the cut falls at
                        // the " / " separator.
                        addGestureEntry(key!!.substring(0, key.indexOf(" / ")), item)
                        refreshGridPreservingScroll()
                    }
                    4 -> showGestureOptions()
                    5 -> showDeleteDialog()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // this.requestCode ties this result to the create-shortcut request made in addShortcut.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            handleShortcutResult(data)
        }
    }

    /**
     * The theme is set before super.onCreate so that it applies to the window. The banner exists
     * before the first showMessage, and the hidden lists are filled before onResume calls
     * reloadGestures.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // ThemeHelper supplies the theme resource, and it must be applied before any view is
        // inflated.
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        setupActionBar()
        setContentView(R.layout.gesture_list_main)
        applyTitleColor()
        val relativeLayout = findViewById<RelativeLayout>(R.id.gesture_host)
        val flowPanel = layoutInflater.inflate(R.layout.info_alert_dialog, null, false) as ViewGroup
        // The banner is attached to the gesture_host layout, so setContentView has to run first.
        infoPanel = InfoBanner(this, relativeLayout, flowPanel)
        showMessage(getString(R.string.clk_to_modify_ges))
        // Loaded only here, so changes to the hide table while the activity exists are not seen
        // until it is created again.
        loadHiddenKeys()
        isPremium = checkLicense()
        // The flag is written only the first time, and only its true value is ever stored here.
        if (!AppSettings.prefs.getBoolean("GESTUREINITIALIZED", false)) {
            AppSettings.prefs.edit().putBoolean("GESTUREINITIALIZED", true).apply()
        }
    }

    /**
     * Tells the home screen to pick up the edited gestures before the activity is torn down.
     */
    override fun onDestroy() {
        AppSettings.homeScreen!!.onGesturesChanged()
        super.onDestroy()
    }

    /**
     * Reloads on every return to the front, for example after CreateNewGesture, and rebuilds the
     * list, adapter and click listener in that order.
     */
    override fun onResume() {
        super.onResume()
        gestureLibrary = GestureLibraries.fromFile(filesDir.toString() + "/geshome")
        gestureLibrary!!.load()
        reloadGestures()
        refreshGridAdapter()
        bindGridClicks()
    }

    override fun onDismissRequested(dialog: MultiListDialog) {}

    /**
     * Only the menu_generate_gesture item is handled; onMenuItemSelected returns false for any
     * other item.
     */
    fun showMenu(v: View) {
        val popupMenu = PopupMenu(this, v)
        popupMenu.inflate(R.menu.geshomemenu)
        // The listener's return value tells PopupMenu whether the click was handled.
        popupMenu.setOnMenuItemClickListener { item -> onMenuItemSelected(item) }
        popupMenu.show()
    }

    /**
     * A new adapter is created on each refresh because reloadGestures may have replaced the list
     * object that the old adapter wrapped.
     */
    fun refreshGridAdapter() {
        gridView = findViewById<View>(R.id.gesListView) as GridView
        // A null or empty list clears the grid and shows the add-gesture hint instead.
        if (gestures != null && gestures!!.size > 0) {
            gridView!!.adapter = GestureListAdapter(this)
            return
        }
        gridView!!.adapter = null
        showMessage(getString(R.string.add_new_ges))
    }

    /**
     * Pairs one stroke with the key it is stored under; entries that share a key are separate
     * items.
     */
    private inner class GestureItem {
        var gesture: Gesture? = null
        var text: String? = null
    }

    /**
     * Wraps the gestures list itself, so grid positions and list indices always match for the
     * adapter's lifetime.
     */
    private inner class GestureListAdapter(context: Context) : ArrayAdapter<GestureItem>(context, R.layout.gesture_list_item, gestures!!) {
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * The top line shows the search key, event or target; the second line shows what opens.
         * Entries whose app is hidden keep only the top line.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // An existing row view is reused when one is passed in; otherwise a new one is
            // inflated from gesture_list_item.
            val itemView = if (convertView == null) {
                this@GestureHomeList.layoutInflater.inflate(R.layout.gesture_list_item, null, false)
            } else {
                convertView
            }
            val imageView = itemView.findViewById<ImageView>(R.id.mImageView)
            val textView = itemView.findViewById<TextView>(R.id.mTextView)
            val textView2 = itemView.findViewById<TextView>(R.id.mTextViewOpen)
            // Each row shows its stroke as a 60 by 60 bitmap with a 6-pixel inset in yellow.
            imageView.setImageBitmap(gestures!![position].gesture!!.toBitmap(60, 60, 6, Color.YELLOW))
            val openText: String
            val key = gestures!![position].text!!
            if (key.contains("/EvnT?!/")) {
                // Cuts out the event word and the action word:
                // "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/" reads as "wifi : on", taken from after 8
                // and 11 marker characters, up to the next marker.
                textView.text = key.substring(key.indexOf("/EvnT?!/") + 8, key.indexOf("/EvnTAct?!/")) + " : " + key.substring(key.indexOf("/EvnTAct?!/") + 11, key.indexOf("/Evntend!/"))
                if (!key.contains(" /OnApp?!/ ")) {
                    return itemView
                }
                // An event whose app is hidden shows only the event line.
                if (!isAppAllowed(key.substring(key.indexOf("[!cln]") + 6))) {
                    return itemView
                }
                val openForGes = this@GestureHomeList.getString(R.string.open_for_ges)
                // The text between " /OnApp?!/ " plus 11 and "[!na]" is the package name, which
                // fills in open_for_ges.
                openText = String.format(openForGes, key.substring(key.indexOf(" /OnApp?!/ ") + 11, key.indexOf("[!na]")))
            } else {
                if (key.contains(" /OnApp?!/ ")) {
                    // App-only keys start with the 11-character marker, so the package runs from
                    // index 11 up to "[!na]".
                    textView.text = key.substring(11, key.indexOf("[!na]"))
                    textView2.setText(R.string.open_only)
                    return itemView
                }
                if (key.contains("/OnShortcut?!")) {
                    // "/OnShortcut?!" is 13 characters, so the shortcut label runs from index 13
                    // up to "[!na]".
                    textView.text = key.substring(13, key.indexOf("[!na]"))
                    textView2.setText(R.string.shortcut)
                    return itemView
                }
                if (key.contains("/OnAUG?!/")) {
                    // "/OnAUG?!/" is 9 characters, so the package runs from index 9 up to "[!na]".
                    textView.text = key.substring(9, key.indexOf("[!na]"))
                    textView2.setText(R.string.service)
                    return itemView
                }
                // A key without " / " is a plain search key and is shown whole in the
                // search_for_ges format.
                if (!key.contains(" / ")) {
                    val searchForGes = this@GestureHomeList.getString(R.string.search_for_ges)
                    textView.text = String.format(searchForGes, gestures!![position].text!!)
                    return itemView
                }
                val searchForGes = this@GestureHomeList.getString(R.string.search_for_ges)
                textView.text = String.format(searchForGes, key.substring(0, key.indexOf(" / ")))
                // A search key whose app is hidden shows only the search line.
                if (!isAppAllowed(key.substring(key.indexOf("[!cln]") + 6))) {
                    return itemView
                }
                val openForGes = this@GestureHomeList.getString(R.string.open_for_ges)
                // The package starts 3 characters after " / ", just past the separator, and ends
                // at "[!na]".
                openText = String.format(openForGes, key.substring(key.indexOf(" / ") + 3, key.indexOf("[!na]")))
            }
            textView2.text = openText
            return itemView
        }

        override fun getViewTypeCount(): Int {
            return count
        }
    }
}
