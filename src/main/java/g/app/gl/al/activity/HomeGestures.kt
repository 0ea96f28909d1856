/*
 * Turns a shape drawn on the home into an action. The overlay reports each finished gesture, and
 * the best match from the loaded library counts only above a score set by the sensitivity setting.
 * run() then dispatches its key by prefix. Search keys fill found, which ResultsAdapter draws in
 * the results grid. Device events go to DeviceController, whose messages and permission requests
 * come back through the EventListener methods. loadSettings and loadLibrary can run again after
 * the settings change, and contact mode lasts for a single run.
 */
package g.app.gl.al.activity

import android.Manifest
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import app.bitmap.StoragePaths
import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.DeviceController
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.HomeGestureOverlay
import app.gl.dialogs.MessageBox
import app.gl.dialogs.R
import app.launcher.pin.LauncherPinHelper

/**
 * The drawn gestures of the home screen. A gesture drawn on [overlay] is recognised from the
 * library `<filesDir>/geshome`, and its key runs as GestureHomeList writes it: an app or a drawer
 * folder, one of the launcher's own actions, a shortcut, a device event (then maybe an app), or a
 * search key, whose apps show in [results] (then maybe an app). In contact mode a search key
 * calls the contact whose name starts with it.
 */
class HomeGestures(
    private val home: HomeActivity, private val overlay: HomeGestureOverlay, private val results: GridView,
    touchOwnedByItem: () -> Boolean
) : HomeGestureOverlay.GestureListener, DeviceController.EventListener {
    /**
     * Null when the file fails to load; onGestureDone then points the user to the gesture list.
     */
    private var library: GestureLibrary? = null
    private val device = DeviceController(home, this)
    /**
     * Set by startContactMode and used up by the next run.
     */
    private var contactMode = false
    /**
     * Backs both the adapter and the click listener; each search replaces it.
     */
    private var found: List<AppItem> = emptyList()
    private val adapter = ResultsAdapter()

    /** Opens a drawer folder by its id; the home's folders set it, and until then a folder gesture does nothing. */
    var folderOpener: ((String) -> Unit)? = null

    /** True while the touch under way is drawn as a gesture; it is then no swipe. */
    val isDrawing get() = overlay.isGesturing

    init {
        overlay.setGestureListener(this)
        overlay.touchOwnedByItem = touchOwnedByItem
        results.adapter = adapter
        // A tap launches the found app at that position, then closes the grid if GESCLOSEONLAUNCH
        // is set.
        results.setOnItemClickListener { _, view, position, _ ->
            home.onAppClicked(found[position], view)
            if (AppSettings.prefs.getBoolean("GESCLOSEONLAUNCH", false)) closeResults()
        }
        // The grid owns its touches, as an item or a scrolling widget of the pages does.
        results.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                HomeActivity.setItemTouched(true)
                HomeActivity.onScrollableWidgetTouched()
            }
            // Returning false leaves scrolling and clicks to the grid itself.
            false
        }
        loadSettings()
        loadLibrary()
    }

    /** Reads the overlay's region and look, and the look of the results grid. */
    fun loadSettings() {
        overlay.loadHomeSettings()
        // The default is 2 columns. The adapter is told of the change so that each row re-reads
        // its sizes in getView.
        results.numColumns = AppSettings.prefs.getInt("GESCOLUMNNO", 2)
        results.setBackgroundColor(AppSettings.prefs.getInt("HOMEGESBACK", 0x30000000))
        adapter.notifyDataSetChanged()
    }

    fun loadLibrary() {
        val file = GestureLibraries.fromFile(home.filesDir.toString() + StoragePaths.instance.gestureLibraryPath)
        // A stroke's direction counts: it matches turned by less than 45 degrees, so a line down is
        // no line up or sideways turned round (4 is GestureStore's hidden ORIENTATION_SENSITIVE_4).
        file.orientationStyle = 4
        // A failed load leaves library null, so a later gesture reports an empty library.
        library = if (file.load()) file else null
    }

    /** Hides the results grid; false when it was not shown. */
    fun closeResults(): Boolean {
        // Does nothing when the grid is already hidden.
        if (results.visibility != View.VISIBLE) return false
        results.visibility = View.GONE
        return true
    }

    fun startContactMode() {
        contactMode = true
        toast(home.getString(R.string.contact_mode_on))
    }

    /** Turns the torch off when the home goes away. */
    fun release() = device.releaseIfFinished()

    override fun onGestureDone(overlay: HomeGestureOverlay, gesture: Gesture?) {
        val library = library
        // A missing or empty library shows a message whose button opens GestureHomeList, and no
        // match is tried.
        if (library == null || library.gestureEntries.isEmpty()) {
            MessageBox(home, R.mipmap.ic_launcher, R.string.no_ges_detected_file_empty, R.string.goto_gesture_list, object : MessageBox.ResultListener {
                override fun onResult(msgResId: Int) = home.startActivity(Intent(home, GestureHomeList::class.java))
            }, null, 0)
            return
        }
        // A null gesture ends quietly. recognize lists predictions best score first, so only the
        // top one is tested.
        val best = library.recognize(gesture ?: return).firstOrNull()
        // The sensitivity (0 to 10, 5 by default) lowers the score a match needs: 1.0 at 5.
        val threshold = (10 - AppSettings.prefs.getInt("HOMEGESSENSITIVITY", 5)) / 5.0
        if (best == null || best.score < threshold) toast(home.getString(R.string.try_again_please)) else run(best.name)
    }

    /** Runs a gesture's key; see GestureHomeList for its forms. */
    fun run(key: String) {
        // Earlier results are hidden first, even when this key does not search.
        closeResults()
        val contact = contactMode
        // Cleared before running, so contact mode covers one key even if that run throws.
        contactMode = false
        try {
            // Prefixed keys are matched before contact mode, so an app, action, shortcut or event
            // key still runs as usual in contact mode. Only a plain key places a call.
            when {
                key.startsWith(" /OnApp?!/ ") -> openApp(key)
                key.startsWith("/OnAUG?!/") -> home.runAction(packageOf(key), classOf(key))
                key.startsWith("/OnShortcut?!") -> startShortcut(packageOf(key), classOf(key))
                key.startsWith("/EvnT?!/") -> {
                    // The event is the text between /EvnT?!/ and /EvnTAct?!/, and its action is
                    // the text between /EvnTAct?!/ and /Evntend!/. If the key also holds an app
                    // part, that app opens afterwards.
                    device.execute(key.substringAfter("/EvnT?!/").substringBefore("/EvnTAct?!/"),
                        key.substringAfter("/EvnTAct?!/").substringBefore("/Evntend!/"))
                    if (key.contains(" /OnApp?!/ ")) openApp(key)
                }
                // Only the text before ' / ' goes to the call; a key without ' / ' is passed
                // whole.
                contact -> device.execute("call", key.substringBefore(" / "))
                else -> {
                    // substringBefore returns the whole key when ' / ' is absent, so such a key
                    // only searches. When ' / ' is present, the app part after it also opens.
                    search(key.substringBefore(" / "))
                    if (key.contains(" / ")) openApp(key)
                }
            }
        } catch (e: Exception) {
            // A failure in any branch is logged and shown as a toast, never passed up.
            ErrorLogger.instance.logError(e)
            toast(home.getString(R.string.cant_open_app))
        }
    }

    /** The package or folder id between "[!na]" and "[!cln]" of the key's last target. */
    private fun packageOf(key: String) = key.substringAfterLast("[!na]").substringBeforeLast("[!cln]")

    /**
     * The text after the last [!cln], or the whole key when there is none. For example,
     * '...[!na]p[!cln]c' gives package p and class c.
     */
    private fun classOf(key: String) = key.substringAfterLast("[!cln]")

    private fun openApp(key: String) {
        val pkg = packageOf(key)
        val cls = classOf(key)
        // A folderAction class marks a drawer folder whose id is pkg; with no folderOpener set,
        // nothing happens.
        if (cls == AppSettings.folderAction) folderOpener?.invoke(pkg)
        else home.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** A pinned shortcut's id follows the double plus; any other target is an intent URI. */
    private fun startShortcut(pkg: String, target: String) {
        // The prefix is cut off before the id reaches LauncherPinHelper.
        if (target.startsWith(AppSettings.doublePlus)) LauncherPinHelper(home).startShortcut(pkg, target.substring(AppSettings.doublePlus.length))
        else home.startActivity(Intent.parseUri(target, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Shows the apps whose label starts with the key. */
    private fun search(key: String) {
        // Matches a case-insensitive prefix of the title. An empty key matches every app, and an
        // app with no title matches only an empty key.
        found = AppSettings.apps.orEmpty().filter { it.title.orEmpty().startsWith(key, ignoreCase = true) }
        // When nothing is found, the grid stays hidden, since run() closed it.
        if (found.isEmpty()) {
            toast(home.getString(R.string.no_apps_start_with, key))
            return
        }
        adapter.notifyDataSetChanged()
        results.visibility = View.VISIBLE
    }

    private fun toast(text: String) = Toast.makeText(home, text, Toast.LENGTH_SHORT).show()

    // DeviceController.EventListener
    override fun onMessage(message: String) = toast(message)

    /** A permission asked for again, or (for the hotspot) a message. */
    override fun onPermissionNeeded(permission: String) {
        // Strings starting with android.permission. are requested with code 0; any other text is
        // shown as a toast.
        if (permission.startsWith("android.permission.")) ActivityCompat.requestPermissions(home, arrayOf(permission), 0)
        else toast(permission)
    }

    /** The codes are DeviceController's, one for each permission that it needs. */
    override fun onErrorCode(code: Int) {
        val permission = when (code) {
            100 -> Manifest.permission.READ_CONTACTS
            200 -> Manifest.permission.CALL_PHONE
            300 -> Manifest.permission.CAMERA
            400 -> Manifest.permission.BLUETOOTH_ADMIN
            else -> Manifest.permission.CHANGE_WIFI_STATE
        }
        // The error code doubles as the request code; any code not listed asks for
        // CHANGE_WIFI_STATE.
        ActivityCompat.requestPermissions(home, arrayOf(permission), code)
    }

    /** The found apps in the look of the gesture grid settings (the GES* prefs). */
    private inner class ResultsAdapter : BaseAdapter() {
        override fun getCount() = found.size
        override fun getItem(position: Int) = found[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val prefs = AppSettings.prefs
            // Rows are reused when the grid passes convertView back, and every size and color is
            // applied again on each call.
            val view = convertView ?: LayoutInflater.from(home).inflate(R.layout.list_item, parent, false)
            // The CURRENT keys win over the base ones; 50 and 10 are used when neither is set.
            val iconHeight = prefs.getInt("GESIMGHEIGHTCURRENT", prefs.getInt("GESIMGHEIGHT", 50))
            val textSize = prefs.getInt("GESTXTSIZECURRENT", prefs.getInt("GESTXTSIZE", 10))
            val holder = view.findViewById<View>(R.id.item_app_icon_count_holder)
            holder.layoutParams.width = iconHeight
            holder.layoutParams.height = iconHeight
            // A size of 0 or less hides the icon holder; a text size of 0 or less hides the label
            // in the same way.
            holder.visibility = if (iconHeight > 0) View.VISIBLE else View.GONE
            // defaultIcon is preferred; iconDrawable is used when it is null.
            view.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(found[position].defaultIcon ?: found[position].iconDrawable)
            val label = view.findViewById<TextView>(R.id.item_app_label)
            label.text = found[position].title
            // The text size is in pixels, not scaled points.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            label.setTextColor(prefs.getInt("GESTXTCLR", -1))
            label.visibility = if (textSize > 0) View.VISIBLE else View.GONE
            // The row height is the icon size plus GESTXTHEIGHT, which gives 50 + 20 = 70 px with
            // the defaults.
            view.layoutParams.height = iconHeight + prefs.getInt("GESTXTHEIGHT", 20)
            return view
        }
    }
}
