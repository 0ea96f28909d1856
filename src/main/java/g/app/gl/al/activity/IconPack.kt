/*
 * Lets the user choose an icon pack and an icon decode size for the launcher, and previews the
 * result as one row of app icons. onCreate applies the theme and layout, then initViews binds the
 * controls, fills their summaries from AppSettings.prefs, builds the preview grid and collects the
 * installed icon packs. Choosing an entry in a MultiListDialog shows the progress view and updates
 * the summary at once. The listener then writes the preference and calls reloadApps on a worker
 * thread. Back on the UI thread, ProgressHider refreshes the preview icons and hides the progress
 * view.
 */
package g.app.gl.al.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.gl.dialogs.AppItem
import app.gl.dialogs.MultiListDialog
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import g.app.gl.al.custom.MySwitch

import app.bitmap.AppLoader
import app.bitmap.IconLoader
import app.cache.AppFileStore
import app.gl.dialogs.FolderListLoader

class IconPack : AppCompatActivity() {
    /**
     * Filled by IconAdapter in the order cells are inflated; reloadIcons writes new drawables into
     * it by packList position.
     */
    private var iconViews = ArrayList<ImageView>()
    /**
     * Shared by every grid cell: sizeIconView builds both on the first inflated cell, and later
     * cells reuse the same objects.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    private var holderLayoutParams: FrameLayout.LayoutParams? = null
    private var packList = ArrayList<AppItem>()
    /**
     * Index into packItems of the current pack; it starts at 0, the default entry, and lets the
     * pack listener ignore a reselection of the same entry.
     */
    private var selectedIndex: Int = 0
    private lateinit var packSummary: TextView
    private lateinit var decodeSummary: TextView
    private lateinit var dynamicSwitch: MySwitch
    private lateinit var progressHost: View
    /**
     * The default entry sits at index 0, followed by installed packs sorted by title; the pack
     * dialog's `which` indexes this list directly.
     */
    private val packItems = ArrayList<AppItem>()
    // Intent categories under which icon packs expose their launcher activities
    private val themeCategories = arrayOf(
        "com.anddoes.launcher.THEME",
        "com.teslacoilsw.launcher.THEME",
        "com.gau.go.launcherex.theme",
        "org.adw.launcher.THEMES",
        "org.adw.launcher.icons.ACTION_PICK_ICON")
    /**
     * True until the first cell has been sized; setupGrid sets it again so a fresh grid recomputes
     * the layout params.
     */
    private var shouldResizeIcons = true
    private val progressHider = ProgressHider(this)

    /**
     * Appends to packItems without clearing it, so it relies on being called once per activity
     * instance, from initViews.
     */
    private fun loadIconPacks() {
        val mapOfIcons = queryThemeActivities(packageManager)
        for (item in mapOfIcons.keys) {
            val appItem = AppItem()
            val resIcon = mapOfIcons[item]
            // folderId holds the pack's package name, which is the value compared with and stored
            // under ICONPACKPACKAGE.
            appItem.folderId = resIcon!!.activityInfo.packageName
            appItem.className = resIcon.activityInfo.name
            appItem.title = resIcon.activityInfo.loadLabel(packageManager) as String
            // Looks the icon up in the pack's own package; a failure is swallowed and the
            // label-level icon below is used instead.
            try{
                appItem.iconDrawable = packageManager.getDrawable(
                    appItem.folderId!!,
                    resIcon.activityInfo.iconResource,
                    null)
            }catch (ignored:Exception){}

            if(appItem.iconDrawable == null){
                appItem.iconDrawable = resIcon.activityInfo.loadIcon(packageManager)
            }

            packItems.add(appItem)
        }

        // Sorted before the default entry is inserted, so the default stays first whatever its
        // title.
        packItems.sortWith(Comparator { first, second ->
            compareByLabel(first, second)
        })

        // The default entry uses this app's own package name, which savePackSelection treats as
        // "no icon pack" by storing ICONPACK as false.
        val defaultItem = AppItem()
        defaultItem.folderId = packageName
        defaultItem.className = HomeActivity::class.java.canonicalName
        defaultItem.title = getString(R.string.default_default)
        defaultItem.iconDrawable = IconLoader.loadDrawable(this, R.mipmap.ic_launcher)
        packItems.add(0, defaultItem)


        // The default for the key is this app's package, so with nothing stored the default entry
        // matches at index 0; if the stored pack is no longer installed, nothing matches and
        // selectedIndex keeps its earlier value.
        val selectedPackPackage = AppSettings.prefs.getString("ICONPACKPACKAGE", packageName)
        for (item in packItems) {
            if (selectedPackPackage == item.folderId) {
                selectedIndex = packItems.indexOf(item)
                break
            }
        }

    }

    /**
     * Keyed by package name, so a pack answering several categories appears once, holding the
     * ResolveInfo from the last category that matched it. For example, a pack listed under both
     * the ADW and Apex categories gives one entry. HashMap order is arbitrary, which is why
     * loadIconPacks sorts the result.
     */
    private fun queryThemeActivities(packageManager: PackageManager): HashMap<String, ResolveInfo> {
        val icons = HashMap<String, ResolveInfo>()
        for (category in themeCategories) {
            val mainIntent = Intent(Intent.ACTION_MAIN)
            mainIntent.addCategory(category)
            val resolvedIcons: List<*> = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA)
            for (resolvedIcon in resolvedIcons) {
                val ri = resolvedIcon as ResolveInfo
                val packageName = ri.activityInfo.packageName
                icons[packageName] = ri
            }
        }
        return icons
    }

    /**
     * fillPackList must run before the adapter is built, because ArrayAdapter keeps the list
     * object it receives. Later fillPackList calls replace packList with a new list the adapter
     * never sees, which is why reloadIcons updates iconViews directly.
     */
    private fun setupGrid() {
        val grid = findViewById<GridView>(R.id.icon_pack_grid)
        shouldResizeIcons = true
        grid.numColumns = AppSettings.prefs.getInt("COLUMNNO", 4)


        fillPackList(AppSettings.prefs.getInt("COLUMNNO", 4))

        grid.adapter = IconAdapter(this)

    }

    /**
     * Copies icon and title from the first columnNo apps, skipping folder entries, then pads with
     * placeholders. For example, with 4 columns and only 2 non-folder apps, the row gets 2 real
     * icons and 2 placeholder icons.
     */
    private fun fillPackList(columnNo: Int) {
        packList = ArrayList()
        for (item in AppSettings.apps!!) {
            if (item.className != AppSettings.folderAction) {
                val appItem = AppItem()
                appItem.iconDrawable = item.iconDrawable
                appItem.title = item.title
                packList.add(appItem)
            }
            if (packList.size >= columnNo)
                break
        }

        while (packList.size < columnNo) {
            val item = AppItem()
            item.iconDrawable = IconLoader.loadDrawable(this, R.drawable.aug_launcher)
            item.title = getString(R.string.app)
            packList.add(item)
        }
    }

    /**
     * Only the checked state is used; the switch listener calls this for both user taps and
     * programmatic changes.
     */
    private fun saveDynamicIconSetting(buttonView: CompoundButton, isChecked: Boolean) {
        AppSettings.prefs.edit().putBoolean("SHOULDSHOWDYNAMICICON", isChecked).apply()
    }

    /**
     * Rebuilds packList from the current apps, now reloaded with the chosen pack and size, and
     * pushes each drawable into the already inflated cell at the same position.
     */
    private fun reloadIcons() {

        fillPackList(AppSettings.prefs.getInt("COLUMNNO", 4))

        for ((count, item) in packList.withIndex()) {
            iconViews[count].setImageDrawable(item.iconDrawable)
        }
    }

    /**
     * Reuses the first icon view's own layoutParams object. The icon becomes a square of side
     * IMGHEIGHT, and the holder height is IMGHEIGHT + TXTHEIGHT, which is 50 + 20 = 70 with the
     * defaults. The 50 passed to the constructor is always overwritten.
     */
    private fun sizeIconView(view: ImageView) {
        iconLayoutParams = view.layoutParams
        holderLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50)
        iconLayoutParams!!.height = AppSettings.prefs.getInt("IMGHEIGHT", 50)
        iconLayoutParams!!.width = AppSettings.prefs.getInt("IMGHEIGHT", 50)
        holderLayoutParams!!.height = (AppSettings.prefs.getInt("IMGHEIGHT", 50) + AppSettings.prefs.getInt("TXTHEIGHT", 20))

        shouldResizeIcons = false
    }

    private fun initViews() {
        // The listener is attached before isChecked is restored below, so restoring the stored
        // value calls saveDynamicIconSetting with the same value.
        dynamicSwitch = findViewById(R.id.force_dynamic_calendar_switch)
        dynamicSwitch.setOnCheckedChangeListener { button, b -> saveDynamicIconSetting(button, b) }

        packSummary = findViewById(R.id.icon_pack_summary)
        decodeSummary = findViewById(R.id.decode_format_summary)
        progressHost = findViewById(R.id.progress_host)
        findViewById<View>(R.id.progress).setBackgroundResource(R.drawable.help_summary_back)
        dynamicSwitch.isChecked = AppSettings.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)
        packSummary.text = AppSettings.prefs.getString("ICONPACKPACKAGELABEL", getString(R.string.default_default))
        val mSizes = resources.getStringArray(R.array.icon_size)
        // The stored factor, default 1, is an index into the icon_size array, the same index
        // IconSizeListener saves.
        decodeSummary.text = mSizes[AppSettings.prefs.getInt("ICONPACKICONFACTOR", 1)]

        setupGrid()
        loadIconPacks()
    }

    /**
     * Loads the apps again, without their stored copies, so that the chosen pack and size reach
     * every icon; the preview and the home screen then show them.
     */
    private fun reloadApps() {
        AppFileStore.INSTANCE.deleteAppsFolder()
        AppLoader(applicationContext)
        FolderListLoader(applicationContext)
    }

    fun Nothing(view: View) {}

    public override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must come before super.onCreate for the theme to apply. The transparent window
        // background with FLAG_SHOW_WALLPAPER lets the wallpaper show behind the layout.
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.icon_pack_main)
        findViewById<View>(R.id.ctrl_host).setBackgroundColor(ThemeHelper.backgroundColor)
        ThemeHelper.setupTitleView(this)

        initViews()
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The stored factor is passed both to the dialog as its preselection and to IconSizeListener,
     * so picking the already stored size does nothing.
     */
    fun showDecode(view: View) {
        val mSizes = resources.getStringArray(R.array.icon_size)
        val selectedIndex = AppSettings.prefs.getInt("ICONPACKICONFACTOR", 1)
        val mDrawablesList = intArrayOf(R.drawable.ic_theme_white_18dp, R.drawable.ic_theme_black_18dp, R.drawable.ic_theme_black_18dp)

        val listener = IconSizeListener(selectedIndex, this, mSizes)
        val title = getString(R.string.decode_format)

        MultiListDialog(this, listener, title, true, selectedIndex, mSizes, mDrawablesList, "icon_clarity").show()
    }

    /**
     * Configures only freshly inflated cells; a recycled convertView is returned unchanged and not
     * rebound to the new position.
     */
    private inner class IconAdapter(context: Context) : ArrayAdapter<AppItem>(context, R.layout.list_item, packList) {

        lateinit var iconView: ImageView
        lateinit var labelView: TextView
        lateinit var holderView: LinearLayout
        var textSize: Int = 0
        var textColor: Int = 0

        init {
            // Each new adapter starts an empty iconViews list, so only cells it inflates are
            // refreshed by reloadIcons.
            iconViews = ArrayList()
            textSize = AppSettings.prefs.getInt("TXTSIZE", 10)
            textColor = AppSettings.prefs.getInt("TXTCLR", Color.BLACK)
        }

        @SuppressLint("InflateParams")
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var convertView = view
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item, null, false)

                iconView = convertView!!.findViewById(R.id.item_app_icon)
                labelView = convertView.findViewById(R.id.item_app_label)
                holderView = convertView.findViewById(R.id.item_app_holder)

                if (shouldResizeIcons)
                    sizeIconView(iconView)

                iconView.layoutParams = iconLayoutParams

                // TXTSIZE is applied in pixels, not scaled units.
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                labelView.setTextColor(textColor)

                holderView.layoutParams = holderLayoutParams

                // If the item's drawable cannot be set, the generic Android icon is shown instead.
                try {
                    iconView.setImageDrawable(packList[position].iconDrawable)
                } catch (e: Exception) {
                    iconView.setImageResource(R.drawable.android_icon)
                }

                try {
                    labelView.text = packList[position].title
                } catch (e: Exception) {
                    labelView.setText(R.string.app)
                }

                // Recorded once per inflation, so iconViews index n is the nth cell created, which
                // matches packList position while cells are not recycled.
                iconViews!!.add(iconView)
            }
            return convertView
        }
    }

    fun showSelector(v: View) {

        val listListener = object : MultiListDialog.Listener {
            override fun onItemSelected(dialog: MultiListDialog, which: Int, whichone: String) {
                // Reselecting the current pack is ignored, which avoids rewriting prefs and
                // reloading every app.
                if (selectedIndex == which) return
                selectedIndex = which
                progressHost.visibility = View.VISIBLE
                packSummary.text = packItems[which].title

                // Saving and reloading apps run off the UI thread; the progress view stays visible
                // until hideProgress runs.
                Thread{
                    savePackSelection(this@IconPack, which)
                }.start()
            }

            override fun onDismissRequested(dialog: MultiListDialog) {}

            // ICONPACK is true for any entry except the default one, whose package is this app's
            // own. The preferences are applied before reloadApps runs, so the reload can read the
            // new pack.
            private fun savePackSelection(iconPack: IconPack, which: Int) {
                AppSettings.prefs.edit()
                    .putString("ICONPACKPACKAGELABEL", iconPack.packItems[which].title)
                    .putString("ICONPACKPACKAGE", iconPack.packItems[which].folderId)
                    .putBoolean("ICONPACK", iconPack.packItems[which].folderId != iconPack.packageName)
                    .apply()
                iconPack.reloadApps()
                // View changes in ProgressHider must happen on the UI thread, so the worker thread
                // posts them back here.
                iconPack.runOnUiThread {
                    hideProgress(iconPack)
                }
            }

            private fun hideProgress(iconPack: IconPack) {
                iconPack.progressHider.hide()
            }
        }

        MultiListDialog(this, listListener, packItems, selectedIndex, "ICONPACKPACKAGELABEL").show()

    }

    /**
     * Flips the switch from the stored value; the switch's change listener then saves the new
     * value.
     */
    fun toggleForceDynamic(view: View) {
        dynamicSwitch.isChecked = !AppSettings.prefs.getBoolean("SHOULDSHOWDYNAMICICON", false)
    }

    /**
     * Must be called on the UI thread: it refreshes the preview icons first, then hides the
     * progress view that both listeners showed.
     */
    private class ProgressHider(private val iconPack: IconPack) {
        fun hide() {
            iconPack.reloadIcons()
            iconPack.progressHost.visibility = View.GONE
        }

    }

    /**
     * mSelectedIndex is the factor stored when the dialog was opened, so a repeat of that choice
     * returns early.
     */
    private class IconSizeListener(
        private val mSelectedIndex: Int,
        private val iconPack: IconPack,
        private val mSizes: Array<String>
    ) : MultiListDialog.Listener {

        override fun onItemSelected(dialog: MultiListDialog, which: Int, whichone: String) {
            if (which == mSelectedIndex) return
            iconPack.progressHost.visibility = View.VISIBLE
            iconPack.decodeSummary.text = mSizes[which]
            Thread{
                saveIconFactor(which, iconPack)
            }.start()
        }

        override fun onDismissRequested(dialog: MultiListDialog) {}

        private fun saveIconFactor(which: Int, iconPack: IconPack) {
            // The same index that initViews and showDecode read back to label and preselect the
            // size.
            AppSettings.prefs.edit().putInt("ICONPACKICONFACTOR", which).apply()
            iconPack.reloadApps()
            iconPack.runOnUiThread {
                refreshProgress(iconPack)
            }
        }

        private fun refreshProgress(iconPack: IconPack) {
            iconPack.progressHider.hide()
        }
    }

    companion object {

        /**
         * Case-insensitive title order; each title must be non-null, or the `!!` throws.
         */
        private fun compareByLabel(first: AppItem, second: AppItem): Int {
            return first.title!!.compareTo(second.title!!, true)
        }
    }
}
