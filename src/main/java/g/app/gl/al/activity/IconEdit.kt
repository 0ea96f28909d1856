/*
 * Lets the user replace the icon and label of one launcher entry: a drawer app, a folder, a widget
 * or a home-screen drag-drop item, told apart by the className and "from" intent extras. onCreate
 * reads the extras and binds the views, then setupIcons loads the current state, either from
 * drag_drop_table for home items or from AppFileStore for drawer items, shows it, and lists a
 * gallery entry plus apps that offer icon themes. A picked image arrives in onActivityResult, a
 * new label comes from NameInputDialog, and the two reset buttons clear either one; all of these
 * write through saveIconChanges. The shared IconState holds the working icon and label, and onStop
 * hands the result to AppSettings.homeScreen when the activity finishes after a change.
 */
package g.app.gl.al.activity

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import app.cache.AppFileStore
import app.bitmap.DatabaseManager
import app.bitmap.IconLoader
import app.bitmap.isNotEmpty
import app.gl.dialogs.AppItem
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.FolderIconLoader
import app.gl.dialogs.HomeFolderIconLoader
import app.gl.dialogs.NameInputDialog
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import app.loader.LoadingLatches

import java.io.ByteArrayOutputStream

class IconEdit : AppCompatActivity() {

    private var resetLabelView: TextView? = null
    private var iconList: ListView? = null

    private var iconChanged = false // did we change any icon/label?
    private var selectedApp: AppItem? = null
    /**
     * Set only when an image is picked or the icon is reset; it decides whether saveIconChanges
     * writes the bitmap file and tells the home screen to reload the icon.
     */
    private var iconModified = false
    private var labelDialog: NameInputDialog? = null
    private var iconView: ImageView? = null
    private var labelView: TextView? = null
    private var resetIconView: TextView? = null
    /**
     * Equals AppSettings.homeKey for home-screen drag-drop items, which are stored in
     * drag_drop_table rather than in AppFileStore.
     */
    private var fromSource: String? = ""
    /**
     * The label value that gets persisted; it holds AppSettings.bracketBang while an app shows its
     * own default name, whereas iconState.label always holds the text on screen.
     */
    private var currentLabel: String? = ""
    private val appList = ArrayList<AppItem>()
    /**
     * Launcher theme intent categories used to find installed apps that can supply icon images.
     */
    private val themeCategories = arrayOf(
        "com.anddoes.launcher.THEME", "com.teslacoilsw.launcher.THEME",
        "com.gau.go.launcherex.theme", "org.adw.launcher.THEMES"
    )

    // State of the icon being edited
    class IconState {
        var id: Int = 0
        var packageName: String? = null
        var className: String? = null
        var label: String? = null

        var iconDrawable: Drawable? = null
        var bitmap: Bitmap? = null

        // PNG bytes of the custom icon in use; null after a reset, and for an app that null marks
        // it as not customised.
        var iconBytes: ByteArray? = null
        // Alternate stored image that is read only as the fallback icon for widgets on the home
        // screen.
        var customIconBytes: ByteArray? = null
    }

    private val iconState = IconState()
    private var defaultLabel: String? = ""

    /**
     * Needs loadAppInfo to have run first, since selectedApp is only set for app items.
     */
    private fun useAppIcon() {
        iconState.iconDrawable = selectedApp!!.iconDrawable
    }

    /**
     * Any open dialog is dismissed first, so only one label dialog exists at a time.
     */
    private fun showLabelDialog(hint: String) {
        if (labelDialog != null) labelDialog!!.dismiss()

        val listener = object : NameInputDialog.NameInputListener {

            override fun onNameConfirmed(text: String): Boolean {
                // Returning false keeps the dialog open with an error, so labels containing [, ]
                // or ! are never saved.
                if (text.contains("[") || text.contains("]") ||
                    text.contains("!")
                ) {
                    labelDialog!!.setInputError(getString(R.string.custom_label_rule))
                    return false
                }
                // Confirming the unchanged label closes the dialog without a save.
                if (iconState.label == text) return true

                currentLabel = text
                setResetLabelEnabled(true)

                // Typing an app's default name back in stores the bracketBang value instead, so
                // the entry counts as uncustomised and its reset button turns off again.
                if (isAppItem() && defaultLabel == text) {
                    currentLabel = AppSettings.bracketBang
                    setResetLabelEnabled(false)
                }
                labelView!!.text = text
                iconState.label = text

                saveIconChanges()
                return true
            }
        }

        labelDialog =
            NameInputDialog(this, listener, iconState.label!!, getString(R.string.label_label), hint, "")
        labelDialog!!.show()
    }

    /**
     * Null in gives null out; PNG is lossless, so the quality argument of 100 has no effect on the
     * output.
     */
    private fun bitmapToPng(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }

    /**
     * packageName holds the folder id here; the cached folder icon is dropped first so the rebuilt
     * icon no longer shows the custom image.
     */
    private fun loadThemeIcon(): Drawable? {
        val loader = FolderIconLoader()
        loader.removeFolderIcon(iconState.packageName!!)
        return FolderIconLoader().getFolderIcon(iconState.packageName, this)!!.icon
    }

    /**
     * Same as loadThemeIcon, but for a folder placed on the home screen.
     */
    private fun loadCustomIcon(): Drawable? {
        val loader = HomeFolderIconLoader()
        loader.removeCached(iconState.packageName!!)
        return HomeFolderIconLoader().getFolder(iconState.packageName, this, false, false).icon
    }

    /**
     * Returns null when no row has this id or when the stored blob does not decode.
     */
    private fun loadDragDropIcon(): Drawable? {
        val cursor = DatabaseManager.instance.getViewDb().rawQuery(
            "SELECT icon FROM drag_drop_table WHERE id=" + iconState.id,
            null
        )
        val icon = if (cursor.moveToNext()) decodeDrawable(cursor.getBlob(0)) else null
        cursor.close()
        return icon
    }

    /**
     * The app's subtitle becomes defaultLabel, the text shown whenever no custom label is set.
     */
    private fun loadAppInfo() {
        selectedApp = LoadingLatches.instance.findApp(iconState.packageName!!, iconState.className!!)
        defaultLabel = selectedApp!!.subtitle
    }

    /**
     * Fills appList with one entry per theme package, sorted by title, then puts the gallery entry
     * at index 0; the click handler depends on that position. className holds the package name and
     * iconName the activity class.
     */
    private fun loadIconSources() {
        val pm = packageManager
        val activities = queryThemeActivities(pm)

        for (key in activities.keys) {
            val ri = activities.get(key)!!

            val app = AppItem()
            app.className = ri.activityInfo.packageName
            app.iconName = ri.activityInfo.name
            app.title = ri.activityInfo.loadLabel(pm) as String?

            try {
                // Any failure to load the activity's own icon resource is ignored and falls back
                // to loadIcon below.
                app.iconDrawable = pm.getDrawable(
                    app.className!!,
                    ri.activityInfo.iconResource, null
                )
            } catch (ignored: Exception) {
            }
            if (app.iconDrawable == null)
                app.iconDrawable = ri.activityInfo.loadIcon(pm)

            appList.add(app)
        }

        // Case-insensitive sort: for example, "adw" comes before "Nova".
        appList.sortWith { o1, o2 -> o1.title!!.compareTo(o2.title!!, true) }

        val pickGallery = AppItem()
        pickGallery.className = packageName
        pickGallery.iconName = HomeActivity::class.java.getCanonicalName()
        pickGallery.title = getString(R.string.pick_from_gallery)
        pickGallery.iconDrawable = IconLoader.loadDrawable(this, R.mipmap.ic_launcher)

        appList.add(0, pickGallery)
    }

    /**
     * Null bytes throw at the !! and are caught, so both null input and undecodable data return
     * null.
     */
    private fun decodeDrawable(bytes: ByteArray?): Drawable? {
        try {
            val bitmap = BitmapFactory.decodeByteArray(bytes!!, 0, bytes.size) ?: return null
            return BitmapDrawable(resources, bitmap)
        } catch (ignored: Exception) {
        }
        return null
    }

    /**
     * Results are keyed by package name, so a package that matches several categories keeps only
     * the match from the last category.
     */
    private fun queryThemeActivities(pm: PackageManager): HashMap<String, ResolveInfo> {
        val apps = HashMap<String, ResolveInfo>()
        for (category in themeCategories) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(category)

            for (info in pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
                apps.put(info.activityInfo.packageName, info)
            }
        }
        return apps
    }

    /**
     * A disabled button is dimmed to 20% opacity and stops taking taps.
     */
    private fun setResetIconEnabled(enabled: Boolean) {
        resetIconView!!.alpha = if (enabled) 1f else 0.2f
        resetIconView!!.isEnabled = enabled
    }

    /**
     * Whether the item came from the home screen is a separate test, so an app item can also be a
     * drag-drop item.
     */
    private fun isAppItem(): Boolean {
        return (!isFolderItem() && !isWidgetItem())
    }

    private fun isFolderItem(): Boolean {
        return iconState.className == AppSettings.folderAction
    }

    private fun isDragDropItem(): Boolean {
        return (fromSource == AppSettings.homeKey)
    }

    private fun isWidgetItem(): Boolean {
        return iconState.className!!.endsWith(AppSettings.plusMarker)
    }

    private fun setResetLabelEnabled(enabled: Boolean) {
        resetLabelView!!.alpha = (if (enabled) 1f else 0.2f)
        resetLabelView!!.isEnabled = enabled
    }

    /**
     * Sets iconChanged so that onStop will notify the home screen. Home items write the label and
     * icon bytes to their drag_drop_table row. Any other item updates the app's selected flag, or
     * renames the folder row whose id is packageName, and then stores the label in AppFileStore,
     * plus the bitmap only after the icon was modified (a reset stores null).
     */
    private fun saveIconChanges() {
        iconChanged = true
        if (isDragDropItem()) {
            val values = ContentValues()
            values.put("label", currentLabel)
            values.put("current_icon", iconState.iconBytes)
            DatabaseManager.instance.getViewDb().update(
                "drag_drop_table", values, "id=?",
                arrayOf<String?>(iconState.id.toString())
            )
        } else {
            // An app is flagged as selected only while it has custom icon bytes.
            if (isAppItem()) selectedApp!!.setSelected(iconState.iconBytes != null)
            else
                DatabaseManager.instance.getFolderDb().execSQL(
                    "UPDATE folder SET name=? WHERE id=?",
                    arrayOf<Any>(iconState.label!!, iconState.packageName!!)
                )

            AppFileStore.INSTANCE.saveLabel(iconState.packageName!!, iconState.className!!, currentLabel)
            if (iconModified) AppFileStore.INSTANCE.saveIcon(iconState.packageName!!, iconState.className!!, iconState.bitmap)
        }
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Order matters: the reset buttons start disabled and are enabled only where a custom value is
     * found, and loadAppInfo must set defaultLabel before the label branches read it.
     */
    private fun setupIcons() {
        loadIconSources()
        setResetIconEnabled(false)
        setResetLabelEnabled(false)

        if (isAppItem()) loadAppInfo()

        if (isDragDropItem()) {
            val cursor = DatabaseManager.instance.getViewDb().rawQuery(
                "SELECT * FROM drag_drop_table WHERE id=" + iconState.id,
                null
            )
            if (cursor.moveToNext()) {
                // Columns are read by position from SELECT *, so this depends on the column order
                // of drag_drop_table.
                iconState.label = cursor.getString(8)
                iconState.iconBytes = cursor.getBlob(9)
                iconState.customIconBytes = cursor.getBlob(10)
            }
            cursor.close()

            // With no custom icon, only a widget falls back to customIconBytes, and the icon reset
            // button stays off.
            if ((iconState.iconBytes == null) || (iconState.iconBytes!!.size == 0)) {
                if (isWidgetItem()) iconState.iconDrawable = decodeDrawable(iconState.customIconBytes)
            } else {
                iconState.iconDrawable = decodeDrawable(iconState.iconBytes)
                setResetIconEnabled(true)
            }

            // Folders fall back to the generated home folder icon and apps to their own icon; a
            // widget with no stored image stays null.
            if (iconState.iconDrawable == null) {
                if (isFolderItem())
                    iconState.iconDrawable =
                        HomeFolderIconLoader().getFolder(iconState.packageName, this, false, false).icon
                else if (isAppItem()) useAppIcon()
            }

            currentLabel = iconState.label
            // A null or bracketBang label means no custom label: apps show defaultLabel and their
            // label reset stays disabled.
            if ((iconState.label == null) || (iconState.label == AppSettings.bracketBang)) {
                currentLabel = AppSettings.bracketBang
                if (isAppItem()) iconState.label = defaultLabel
            } else if (isAppItem()) setResetLabelEnabled(true)
        } else {
            // A stored drawer icon or label overrides the current values; an icon found here turns
            // on the icon reset button.
            iconState.iconDrawable =
                (AppFileStore.INSTANCE.getAppDrawerIcon(iconState.packageName!!, iconState.className!!)
                    ?: iconState.iconDrawable)
            iconState.label =
                (AppFileStore.INSTANCE.getAppDrawerLabel(iconState.packageName!!, iconState.className!!)
                    ?: iconState.label)
            currentLabel = iconState.label

            if (iconState.iconDrawable == null) {
                if (isFolderItem()) {
                    iconState.iconDrawable =
                        FolderIconLoader().getFolderIcon(iconState.packageName, this)!!.icon
                } else if (isAppItem())
                    useAppIcon()
            } else setResetIconEnabled(true)

            // An unnamed folder takes its name from column 1 of its folder row, or a placeholder
            // string when no row exists.
            if ((iconState.label == null) || (iconState.label == AppSettings.bracketBang)) {
                if (isFolderItem()) {
                    val cursor = DatabaseManager.instance.getFolderDb().rawQuery(
                        "SELECT * FROM folder WHERE id=?",
                        arrayOf<String>(iconState.packageName!!)
                    )
                    iconState.label =
                        (if (cursor.isNotEmpty && cursor.moveToNext()) cursor.getString(1)
                        else getString(R.string.folder_no_name))
                    cursor.close()
                } else {
                    currentLabel = AppSettings.bracketBang
                    iconState.label = defaultLabel
                }
            } else if (isAppItem()) setResetLabelEnabled(true)
        }

        // With no icon to show, the method stops before the preview and the picker list are set
        // up.
        if (iconState.iconDrawable == null) return

        iconView!!.setImageDrawable(iconState.iconDrawable)
        labelView!!.setText(iconState.label)

        // Rows reuse convertView when given and are inflated from diy_list_item otherwise.
        iconList!!.adapter = object : ArrayAdapter<AppItem>(this, R.layout.diy_list_item, appList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = (convertView
                    ?: LayoutInflater.from(this.context).inflate(R.layout.diy_list_item, null, false)!!)
                val text = v.findViewById<View>(R.id.diy_item_TextView) as TextView
                val icon = v.findViewById<View>(R.id.diy_item_ImageView) as ImageView
                text.text = appList[position].title
                icon.setImageDrawable(appList[position].iconDrawable)
                return v
            }
        }

        iconList!!.setOnItemClickListener { parent, view, position, id ->
            try {
                // Position 0 is the gallery entry added by loadIconSources. This activity finishes
                // after the launch, so onStop still sends any earlier change.
                if (position == 0) {
                    // First entry opens the built-in editor with the current icon data
                    val intent = Intent(this@IconEdit, WallpaperSet::class.java)
                    val bundle = Bundle()
                    bundle.putInt("id", iconState.id)
                    bundle.putString("packageName", iconState.packageName)
                    bundle.putString("className", iconState.className)
                    bundle.putString("currentLabel", iconState.label)
                    bundle.putString("label", currentLabel)
                    bundle.putString("from", fromSource)
                    bundle.putString("which", "DIYicon")
                    intent.putExtras(bundle)
                    startActivity(intent)
                    finish()
                    return@setOnItemClickListener
                }

                val app = parent.getAdapter().getItem(position) as AppItem
                // The picker is limited to the chosen app's package; if neither ACTION_PICK nor
                // ACTION_GET_CONTENT resolves, startActivityForResult throws and the catch shows a
                // toast.
                var intent = Intent(Intent.ACTION_PICK) // Pick an image from the chosen app
                intent.setType("image/*")
                intent.setPackage(app.className)
                if (intent.resolveActivity(packageManager) == null) { // Fall back to GET_CONTENT
                    intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.setType("image/*")
                    intent.setPackage(app.className)
                }

                startActivityForResult(intent, 10)
            } catch (e: Exception) {
                showToast(getString(R.string.cant_pick_icon))
                ErrorLogger.instance.logError(e)
            }
        }
    }

    fun changeLabel(view: View) {
        showLabelDialog(getString(R.string.enter_new_label))
    }

    /**
     * Every RESULT_OK reply is treated as an image URI: it is decoded, shown, stored as PNG bytes
     * and saved right away; a missing URI or a decode failure is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != RESULT_OK) {
            return
        }

        try {
            val bitmap =
                MediaStore.Images.Media.getBitmap(this.contentResolver, data!!.getData())
            iconView!!.setImageBitmap(bitmap)
            iconState.bitmap = bitmap
            iconState.iconBytes = bitmapToPng(bitmap)
            iconModified = true
            saveIconChanges()
            setResetIconEnabled(true)

            // The cached folder icon is dropped so that the folder is rebuilt with the new image
            // the next time it is drawn.
            if (isFolderItem()) {
                if (isDragDropItem()) {
                    HomeFolderIconLoader().removeCached(iconState.packageName!!)
                } else {
                    FolderIconLoader().removeFolderIcon(iconState.packageName!!)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    /**
     * The theme is set before super.onCreate so that it takes effect; without both packageName and
     * className the activity finishes before any view or database access.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)

        val data = getIntent()
        iconState.packageName = data.getStringExtra("packageName")
        iconState.className = data.getStringExtra("className")
        fromSource = data.getStringExtra("from")
        iconState.id = data.getIntExtra("id", 0)
        if ((iconState.packageName == null) || (iconState.packageName!!.length == 0) ||
            (iconState.className == null) || (iconState.className!!.length == 0)
        )
            return finish()

        setContentView(R.layout.icon_edit)
        ThemeHelper.setupTitleView(this)

        iconView = findViewById<ImageView>(R.id.icon_edit_icon)

        labelView = findViewById<TextView>(R.id.icon_edit_label)
        resetIconView = findViewById<TextView>(R.id.icon_edit_reset_icon)
        resetIconView!!.setBackgroundResource(ThemeHelper.widgetItemBackground)
        resetIconView!!.setTextColor(ThemeHelper.textColor)

        resetLabelView = findViewById<TextView>(R.id.icon_edit_reset_label)
        resetLabelView!!.setBackgroundResource(ThemeHelper.widgetItemBackground)
        resetLabelView!!.setTextColor(ThemeHelper.textColor)

        iconList = findViewById<ListView>(R.id.icon_edit_list)

        val colorRes = ThemeHelper.cardBackgroundRes
        findViewById<View>(R.id.diy_host)!!.setBackgroundResource(colorRes)
        iconList!!.setBackgroundResource(colorRes)

        // These are the same tests as isFolderItem and isWidgetItem: only apps get a label reset
        // button.
        if (iconState.className == AppSettings.folderAction ||
            iconState.className!!.endsWith(AppSettings.plusMarker)
        ) {
            resetLabelView!!.visibility = View.GONE
        }

        setupIcons()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs only when the activity is finishing after a change. Home items get the icon bytes and
     * persisted label; drawer items get the drawable on screen and the displayed label.
     */
    override fun onStop() {
        if (isFinishing) {
            if (iconChanged) {
                if (isDragDropItem()) {
                    AppSettings.homeScreen!!.updateHomeItem(
                        iconState.id, iconState.iconBytes, currentLabel!!, iconModified
                    )
                } else
                    AppSettings.homeScreen!!.updateDrawerApp(
                        iconState.packageName!!, iconState.className!!, iconView!!.getDrawable(),
                        iconState.label!!, iconModified
                    )
            }
        }
        super.onStop()
    }

    /**
     * Clears the custom image and saves that, then rebuilds the default icon: folders regenerate
     * from their loader, apps use their own icon, and widgets reload the blob stored for their
     * row.
     */
    fun resetIcon(view: View) {
        iconState.iconBytes = null
        iconState.bitmap = null
        iconModified = true
        saveIconChanges()

        if (isFolderItem()) {
            iconState.iconDrawable = (if (isDragDropItem()) loadCustomIcon() else loadThemeIcon())
        } else if (!isWidgetItem()) {
            useAppIcon()
        } else
            iconState.iconDrawable = loadDragDropIcon()

        iconView!!.setImageDrawable(iconState.iconDrawable)

        setResetIconEnabled(false)
    }

    /**
     * Stores bracketBang as the label and then shows defaultLabel in its place.
     */
    fun resetLabel(view: View) {
        currentLabel = AppSettings.bracketBang
        saveIconChanges()
        iconState.label = defaultLabel
        labelView!!.setText(iconState.label)

        setResetLabelEnabled(false)
    }
}
