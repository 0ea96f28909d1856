/*
 * Shows a two-layer chooser inside a host RelativeLayout. The first layer is a grid of apps that
 * offer widgets or shortcuts. Tapping an app adds a second grid on top, built from the same
 * layout, listing that app's widgets and shortcuts. A long tap on one of those entries hands it to
 * WidgetPickListener. Construction runs initialize, which copies the locked package list and then
 * builds and adds the app grid. previewView and pickerView hold the two layers; dismissTopView and
 * removeViews take them off the host again, picker first.
 */
package app.gl.dialogs

import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.bitmap.IconLoader
import java.util.Collections

/**
 * showAnimation and hideAnimation may be null, and every show or remove step then simply skips the
 * animation.
 */
class WidgetPreview(
    private val context: Context,
    private val host: RelativeLayout,
    private val listener: WidgetPickListener,
    private val showAnimation: Animation?,
    private val hideAnimation: Animation?
) {
    interface WidgetPickListener {
        /**
         * infoHost is the long-tapped grid item's widget_item_host view, not the whole row.
         */
        fun onWidgetPicked(widget: PickerEntry, infoHost: View)
    }

    /**
     * Layer holding the app grid, set by showPreview.
     */
    private var previewView: View? = null
    /**
     * Layer holding one app's widget grid, drawn above previewView; showWidgetPicker removes the
     * old one first, so at most one is attached.
     */
    private var pickerView: View? = null
    /**
     * Package names copied from AppSettings.lockedPackages; showPreview drops these apps from the
     * grid while AppSettings.locked is false.
     */
    private var hiddenApps: MutableList<String>? = null

    /**
     * Takes both layers off the host and nulls both fields. The hide animation is started on a
     * view just before it is removed, and any exception is logged, not thrown.
     */
    fun removeViews() {
        try {
            if (previewView != null) {
                if (hideAnimation != null)
                    previewView?.startAnimation(hideAnimation)
                host.removeView(previewView)
                previewView = null
            }
            if (pickerView != null) {
                if (hideAnimation != null)
                    pickerView?.startAnimation(hideAnimation)
                host.removeView(pickerView)
                pickerView = null
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }

    }

    /**
     * Removes only the topmost layer. It returns false when the picker was closed, so the app grid
     * is still showing. It returns true when the app grid itself was removed; previewView is not
     * nulled on that path. An exception is logged and also yields true.
     */
    fun dismissTopView(): Boolean {
        try {
            if (pickerView != null) {
                if (hideAnimation != null)
                    pickerView!!.startAnimation(hideAnimation)
                host.removeView(pickerView)
                pickerView = null
                return false
            } else {
                if (hideAnimation != null)
                    previewView!!.startAnimation(hideAnimation)
                host.removeView(previewView)
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }

        return true
    }

    init {
        initialize()
    }

    /**
     * hiddenApps must be filled before showPreview, which reads it with !!. showPreview does not
     * remove an earlier previewView.
     */
    fun initialize() {
        loadHiddenApps()
        showPreview()
    }

    /**
     * Builds a fresh list on each call, so later changes to AppSettings.lockedPackages are not
     * seen until this runs again.
     */
    private fun loadHiddenApps() {
        hiddenApps = ArrayList()
        hiddenApps!!.addAll(AppSettings.lockedPackages!!)
    }

    /**
     * Same removal as removeViews, for the picker layer only; used before a new picker is shown.
     */
    private fun removePicker() {
        try {
            if (pickerView != null) {
                if (hideAnimation != null)
                    pickerView?.startAnimation(hideAnimation)
                host.removeView(pickerView)
                pickerView = null
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    /**
     * Builds the app grid's list: known apps first, then packages only known as widget or shortcut
     * providers. The list is sorted by title, and this app's own entry is put at the head.
     */
    private fun loadAppDetails(context: Context): MutableList<AppItem> {
        val pm = context.packageManager
        val widgetSet = WidgetProviders.instance.providerPackages
        val shortcutSet = ShortcutPackages.instance.listShortcutPackages(pm)
        val apps = ArrayList<AppItem>()
        // This app's own package is taken already: its entry is added first, below.
        val uniquePackages = arrayListOf(context.packageName)
        // Pinned or visible apps are listed once per package. Any other app is listed only if its
        // package offers widgets or shortcuts, and is then marked visible or pinned. Each listed
        // package is struck from widgetSet and shortcutSet, so the two loops below do not add it
        // again.
        for (ai in AppSettings.apps!!) {
            if (ai.isPinned || ai.isVisible) {
                if (ai.folderId in uniquePackages) continue
                apps.add(ai)
                uniquePackages.add(ai.folderId!!)
                widgetSet.remove(ai.folderId!!)
                shortcutSet.remove(ai.folderId!!)
            } else {
                // A package matched here is removed from both sets, so the shortcut check below
                // cannot match it as well. For example, a hidden app in both sets ends with
                // isVisible true and isPinned unchanged.
                if (ai.folderId in widgetSet) {
                    ai.isVisible = true
                    widgetSet.remove(ai.folderId)
                    shortcutSet.remove(ai.folderId)
                    if (ai.folderId in uniquePackages) continue
                    apps.add(ai)
                    uniquePackages.add(ai.folderId!!)
                }
                if (ai.folderId in shortcutSet) {
                    ai.isPinned = true
                    widgetSet.remove(ai.folderId)
                    shortcutSet.remove(ai.folderId)
                    if (ai.folderId in uniquePackages) continue
                    apps.add(ai)
                    uniquePackages.add(ai.folderId!!)
                }
            }
        }
        // Widget packages with no AppItem get one built from PackageManager. A package that is not
        // installed is skipped. Any other failure keeps the item with a fallback icon, and the
        // title becomes "App" when the label was not loaded.
        for (pkg in widgetSet) {
            if (pkg in uniquePackages) continue
            val ai = AppItem()
            var appLabel: String? = null
            var icon: Drawable? = null
            try {
                val pi = pm.getPackageInfo(pkg, 0)
                val appInfo = pi.applicationInfo
                appLabel = appInfo.loadLabel(pm).toString()
                icon = pm.getDrawable(pkg, appInfo.icon, appInfo)
            } catch (nnfe: PackageManager.NameNotFoundException) {
                continue
            } catch (e: Exception) {
                try {
                    icon = pm.getApplicationIcon(pkg)
                } catch (e: Exception) {
                    icon = pm.defaultActivityIcon
                }
            }

            if (icon == null) {
                icon = pm.defaultActivityIcon
            }
            ai.title = appLabel ?: "App"
            ai.iconDrawable = icon
            ai.folderId = pkg
            apps.add(ai)
            uniquePackages.add(pkg)
        }
        // Same as the widget loop, except that a NameNotFoundException from either getPackageInfo
        // or getDrawable skips the package.
        for (pkg in shortcutSet) {
            if (pkg in uniquePackages) continue
            val ai = AppItem()
            var appLabel: String? = null
            var icon: Drawable? = null
            try {
                val pi = pm.getPackageInfo(pkg, 0)
                val appInfo = pi.applicationInfo
                appLabel = appInfo.loadLabel(pm).toString()
                try {
                    icon = pm.getDrawable(pkg, appInfo.icon, appInfo)
                } catch (nnfe: PackageManager.NameNotFoundException) {
                    continue
                }

            } catch (nnfe: PackageManager.NameNotFoundException) {
                continue
            } catch (e: Exception) {
                try {
                    icon = pm.getApplicationIcon(pkg)
                } catch (e: Exception) {
                    icon = pm.defaultActivityIcon
                }
            }

            if (icon == null) {
                icon = pm.defaultActivityIcon
            }
            ai.title = appLabel ?: "App"
            ai.iconDrawable = icon
            ai.folderId = pkg
            apps.add(ai)
            uniquePackages.add(pkg)
        }
        // Sorting by title ignoring case happens before this app's entry is inserted at index 0,
        // so that entry stays first whatever its title. Every title must be non-null here.
        Collections.sort(apps) { o1, o2 -> compareAppDetails(o1, o2) }
        val ai = AppItem()
        ai.folderId = context.packageName
        ai.className = "Widgets"
        ai.iconDrawable = IconLoader.loadDrawable(context, R.mipmap.ic_launcher)
        ai.title = context.getString(R.string.app_name)
        apps.add(0, ai)
        return apps
    }

    /**
     * Lists the activities that answer the CREATE_SHORTCUT action and belong to packageName, each
     * as a 1 by 1 entry with isWidget false. The icon comes from iconResource; if that throws or
     * gives null, loadIcon is used instead.
     */
    private fun loadShortcuts(pm: PackageManager, packageName: String): MutableList<PickerEntry> {
        val result = ArrayList<PickerEntry>()
        val mainIntent = Intent("android.intent.action.CREATE_SHORTCUT")
        val shortcuts = pm.queryIntentActivities(mainIntent, 0)
        for (info in shortcuts) {
            val ai = info.activityInfo
            if (packageName == ai.packageName) {
                val appItem = PickerEntry()
                appItem.label = ai.loadLabel(pm).toString()
                appItem.component = ComponentName(ai.packageName, ai.name)
                try {
                    appItem.icon = pm.getDrawable(ai.packageName, ai.iconResource, null)
                } catch (e: Exception) {
                }

                if (appItem.icon == null)
                    appItem.icon = ai.loadIcon(pm)
                appItem.isWidget = false
                appItem.columnSpan = 1
                appItem.rowSpan = 1
                result.add(appItem)
            }
        }
        return result
    }

    /**
     * Returns [rows, columns]; loadWidgets reads index 0 as rowSpan and index 1 as columnSpan.
     */
    private fun getWidgetSize(widget: AppWidgetProviderInfo, context: Context): IntArray {
        val sizes = IntArray(2)
        // Pixels per dp, fractions kept. Example at density 2: minHeight 220 px gives 110 dp,
        // which is 2 rows. minWidth 500 px gives 250 dp, which is 4 columns.
        val pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
        // Calculate row span
        val r = widget.minHeight / pxPerDp
        // column span
        val c = widget.minWidth / pxPerDp
        // Each axis maps dp to a span of 1 to 4: under 110 gives 1, 110 up to 180 gives 2, 180 up
        // to 250 gives 3, and 250 or more gives 4. So a 400 dp wide widget still gets 4 columns.
        if (r >= 250)
            sizes[0] = 4
        else if (r >= 180)
            sizes[0] = 3
        else if (r >= 110)
            sizes[0] = 2
        else
            sizes[0] = 1
        if (c >= 250)
            sizes[1] = 4
        else if (c >= 180)
            sizes[1] = 3
        else if (c >= 110)
            sizes[1] = 2
        else
            sizes[1] = 1
        return sizes
    }

    /**
     * For this app's own package, returns three fixed entries without asking the system. For any
     * other package, it collects that package's widget providers, then its shortcut activities,
     * and sorts them all by label ignoring case.
     */
    private fun loadWidgets(app: AppItem, context: Context): MutableList<PickerEntry> {
        val widgets = ArrayList<PickerEntry>()
        if (app.folderId == context.packageName) {
            // This app's own widgets and shortcut
            var t: PickerEntry
            // SideClock
            t = PickerEntry()
            t.icon = IconLoader.loadDrawable(context, R.mipmap.ic_launcher)
            t.label = context.getString(R.string.side_clock)
            t.component = ComponentName(context.packageName, "g.app.gl.widgets.SideClockWidget")
            // Spans are set by hand here rather than through getWidgetSize: 4 columns by 2 rows.
            t.columnSpan = 4
            t.rowSpan = 2
            t.isWidget = true
            widgets.add(t)
            // Roundclock
            t = PickerEntry()
            t.icon = IconLoader.loadDrawable(context, R.mipmap.ic_launcher)
            t.label = context.getString(R.string.round_clock)
            t.component = ComponentName(context.packageName, "g.app.gl.widgets.CenterClockWidget")
            t.columnSpan = 2
            t.rowSpan = 2
            t.isWidget = true
            widgets.add(t)
            // Shortcut
            t = PickerEntry()
            t.icon = IconLoader.loadDrawable(context, R.drawable.sh_appdrawer)
            t.label = context.getString(R.string.aug_shortcut)
            t.component = ComponentName(context.packageName, "g.app.gl.al.Shortcuts")
            t.columnSpan = 1
            t.rowSpan = 1
            // widget is false for shortcut entries and true for widget entries, matching
            // loadShortcuts.
            t.isWidget = false
            widgets.add(t)
            return widgets
        }
        val packageName = app.folderId
        val pm = context.packageManager
        val isNewSdk = Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT
        var providers: List<AppWidgetProviderInfo>? = null
        // If the widget manager throws or reports no providers, the list is returned empty and the
        // package's shortcuts are not added either.
        try {
            providers = AUGApplication.appWidgetManager.installedProviders
        } catch (e: Exception) {
            return widgets
        }

        if (providers!!.size < 1) {
            return widgets
        }
        var appItem: PickerEntry
        for (info in providers) {
            val providerPackage = info.provider.packageName
            if (packageName == providerPackage) {
                appItem = PickerEntry()
                var icon: Drawable? = null
                // previewImage is a resource id, and 0 means none. Then, or when loading fails,
                // the app's own icon is used.
                if (info.previewImage > 0) {
                    try {
                        icon = pm.getDrawable(providerPackage, info.previewImage, null)
                    } catch (e: Exception) {
                    }

                }
                if (icon == null) icon = app.iconDrawable
                appItem.icon = icon
                // AppWidgetProviderInfo.loadLabel exists only from Lollipop on; older versions
                // read the label field.
                appItem.label = if (isNewSdk) info.loadLabel(pm).toString() else info.label
                appItem.component = info.provider
                appItem.isWidget = true
                // Example at density 3: minWidth 330 px is 110 dp, giving 2 columns, and minHeight
                // 150 px is 50 dp, giving 1 row. So s is [1, 2], with columnSpan 2 and rowSpan 1.
                val s = getWidgetSize(info, context)
                appItem.columnSpan = s[1]
                appItem.rowSpan = s[0]
                widgets.add(appItem)
            }
        }
        val shortcuts = loadShortcuts(context.packageManager, packageName!!)
        widgets.addAll(shortcuts)
        Collections.sort(widgets) { o1, o2 -> compareInfoLabels(o1, o2) }
        return widgets
    }

    /**
     * Replaces any open picker with a new layer for app. The layer is added and animated before
     * its grid is filled. If the app has no entries, the layer stays with its title and a grid
     * without an adapter.
     */
    private fun showWidgetPicker(app: AppItem) {
        removePicker()
        pickerView = LayoutInflater.from(context).inflate(R.layout.widget_prev_original, null, false)
        // Set title
        val itemText = pickerView!!.findViewById<View>(R.id.widget_prev_original_title) as TextView
        itemText.setText(R.string.long_tap_to_pick_widget)
        val param = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        host.addView(pickerView, param)
        if (showAnimation != null)
            pickerView!!.startAnimation(showAnimation)
        // Top and bottom padding come from the prefs keys STATUSHEIGHT and NAVHEIGHT, with
        // defaults 25 and 0.
        pickerView!!.findViewById<View>(R.id.widget_prev_original_host).setPadding(0, AppSettings.prefs.getInt("STATUSHEIGHT", 25), 0,
                AppSettings.prefs.getInt("NAVHEIGHT", 0))
        val gridView = pickerView!!.findViewById<GridView>(R.id.widget_prev_img_gridView)
        val widgets = loadWidgets(app, context)
        // Applies the same case-insensitive label order that loadWidgets has already applied.
        Collections.sort(widgets) { o1, o2 -> compareWidgetLabels(o1, o2) }
        if (widgets.size < 1) return
        gridView.setAdapter(WidgetItemAdapter(widgets, this, context))
        // Returning true consumes the long press, so the grid does not treat it as a click too.
        gridView.setOnItemLongClickListener { parent, view, position, id ->
            val item = parent.getAdapter().getItem(position) as PickerEntry
            val host = view.findViewById<View>(R.id.widget_item_host)
            listener.onWidgetPicked(item, host)
            true
        }
    }

    /**
     * Builds the app layer and adds it to the host. Tapping an app opens its picker above this
     * grid.
     */
    private fun showPreview() {
        previewView = LayoutInflater.from(context).inflate(R.layout.widget_prev_original, null, false)
        val param = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        host.addView(previewView, param)
        if (showAnimation != null)
            previewView!!.startAnimation(showAnimation)
        previewView!!.findViewById<View>(R.id.widget_prev_original_host).setPadding(0, AppSettings.prefs.getInt("STATUSHEIGHT", 25), 0,
                AppSettings.prefs.getInt("NAVHEIGHT", 0))
        val gridView = previewView!!.findViewById<GridView>(R.id.widget_prev_img_gridView)
        var appList = loadAppDetails(context)
        // Hidden packages are filtered out only while AppSettings.locked is false. They are
        // collected first and removed after the loop, since removing during the for loop would
        // throw ConcurrentModificationException.
        if (!AppSettings.locked) {
            val hiddenItems = ArrayList<AppItem>()
            for (ai in appList) {
                if (ai.folderId in hiddenApps!!)
                    hiddenItems.add(ai)
            }
            appList.removeAll(hiddenItems)
        }
        gridView.setAdapter(AppDetailAdapter(appList, this, context))
        gridView.setOnItemClickListener { parent, view, position, id ->
            val item = parent.getAdapter().getItem(position) as AppItem
            showWidgetPicker(item)
        }
    }

    /**
     * Binds each AppItem's icon and title to a widgetitem row.
     */
    private class AppDetailAdapter(private val items: List<AppItem>, private val preview: WidgetPreview, context: Context) : ArrayAdapter<AppItem>(context, R.layout.widgetitem, items) {

        /**
         * Each position is its own view type, so the grid only hands back a recycled view that was
         * built for that same position.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getViewTypeCount(): Int {
            return count
        }

        /**
         * Inflating with a null parent drops the layout params of widgetitem's root, and the grid
         * supplies its own.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(preview.context).inflate(R.layout.widgetitem, null, false)
            }
            val icon = convertView!!.findViewById<ImageView>(R.id.wimview)
            val text = convertView.findViewById<TextView>(R.id.wtxtview)
            icon.setImageDrawable(items[position].iconDrawable)
            text.text = items[position].title
            return convertView
        }
    }

    /**
     * Same binding as AppDetailAdapter, but for PickerEntry icons and labels.
     */
    private class WidgetItemAdapter(private val items: List<PickerEntry>, private val preview: WidgetPreview, context: Context) : ArrayAdapter<PickerEntry>(context, R.layout.widgetitem, items) {

        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getViewTypeCount(): Int {
            return count
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = LayoutInflater.from(preview.context).inflate(R.layout.widgetitem, null, false)
            }
            val icon = convertView!!.findViewById<ImageView>(R.id.wimview)
            val text = convertView.findViewById<TextView>(R.id.wtxtview)
            icon.setImageDrawable(items[position].icon)
            text.text = items[position].label
            return convertView
        }
    }

    /**
     * All three comparators order text ignoring case, and they throw on a null label or title.
     */
    companion object {
        private fun compareInfoLabels(o1: PickerEntry, o2: PickerEntry): Int {
            return o1.label!!.compareTo(o2.label!!, true)
        }

        private fun compareWidgetLabels(o1: PickerEntry, o2: PickerEntry): Int {
            return o1.label!!.compareTo(o2.label!!, true)
        }

        private fun compareAppDetails(o1: AppItem, o2: AppItem): Int {
            return o1.title!!.compareTo(o2.title!!, true)
        }
    }
}
