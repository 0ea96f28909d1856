/*
 * Lets the user set icon size, label size and visibility, grid rows and columns, and colours for
 * one of five layouts chosen by the TYPE extra ("folder", "dock", "home", "view" or "viewges"),
 * and previews the result on a one-row sample grid. setupForType picks the preference keys and the
 * pixel budget for the type, and saveInitialState records the stored values. recalcGrid then gets
 * cell sizes and limits from LayoutSizer, and refreshBars sets the sliders, rebuilds the sample
 * items and adapter, and writes the sizes back. Slider moves resize the collected ItemHolder views
 * live and save when the touch ends, while toggles, colour picks and grid picks save at once. In
 * onDestroy, the recorded values are compared with the current ones to decide which homeScreen
 * refresh to request.
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import app.gl.dialogs.AppItem
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.GridPickerDialog
import app.gl.dialogs.LayoutSizer
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import g.app.gl.al.custom.MySwitch

import app.bitmap.IconLoader

import base.BaseActivity

import colorpicker.ColorPickerDialog

/**
 * Activity for adjusting image size and text size in
 * home screen, app drawer, dock, folder and gesture grid
 * Activity allows choosing all grid sizes, text colour and background colour
 */
class SizeSettings : BaseActivity(), ColorPickerDialog.ColorPickedListener {

    /**
     * Full height in px of one sample cell; icon height plus label height make it up, since
     * saveLayout derives txtHeight as cellHeight minus sizeValue. recalcGrid sets it from the
     * first LayoutSizer value.
     */
    private var cellHeight: Int = 0
    private var type: String? = null
    /**
     * Starts as the real screen height minus navHeight; "home" and "view" also subtract the status
     * bar and reserved strips before it is passed to LayoutSizer.
     */
    private var availableHeight: Int = 0 // full available height
    /**
     * Real display width in px; "folder" and "view" take 16dp off it before any sizing.
     */
    private var screenWidth: Int = 0
    /**
     * Icon edge length in px for the sample items, and 0 while icons are hidden. It is passed to
     * LayoutSizer as the requested size and replaced by the value LayoutSizer returns.
     */
    private var sizeValue: Int = 0
    private var txtHeight: Int = 0
    /**
     * Label width from LayoutSizer; it is saved for every type but "viewges", where recalcGrid
     * never sets it.
     */
    private var textWidth: Int = 0
    private var txtColorView: View? = null
    private var bkColorView: View? = null
    private var sizeLabel: TextView? = null
    /**
     * Its progress is an offset, not a size: sizeValue = progress + sizeMax.
     */
    private var iconSeekBar: SeekBar? = null
    private var txtSeekBar: SeekBar? = null
    /**
     * A stored row count is read only for "home" and "view"; other types start at 0 unless the
     * grid picker returns rows.
     */
    private var rowNo: Int = 0 // used for grid settings
    private var columnNo: Int = 0
    /**
     * The LayoutParams object of the first icon resized in a pass; it is then assigned to every
     * other icon, so all sample icons share one object and one size.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * One params instance shared by every item holder layout; resizeIconView changes only its
     * height (to cellHeight), which affects all holders at once. The 50 px height holds until the
     * first resize.
     */
    private val holderLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50)
    /**
     * Label text size in px (applied with COMPLEX_UNIT_PX); it is set to 0 while labels are
     * hidden.
     */
    private var txtSize: Int = 0
    private var gridView: GridView? = null

    // setups: store if text or icons are shown (based on type)
    // toggle buttons for label && Image visible
    private var iconSwitch: MySwitch? = null
    /**
     * At least one of the two switches stays on: turning one off while the other is already off
     * turns the other back on.
     */
    private var labelSwitch: MySwitch? = null

    /**
     * Sample items for the preview; loadApps replaces the list before each adapter is built,
     * because AppAdapter binds the list it is given at construction.
     */
    private lateinit var aps: MutableList<AppItem>
    /**
     * Set by changebkclr and cleared by pickTextColor, so onColorPicked knows whether the picked
     * colour is for the background or the labels.
     */
    private var pickingBackground: Boolean = false
    private var textColor: Int = 0

    // max values: used in seekbars
    private var sizeMax: Int = 0
    /**
     * Like sizeMax, it is both the slider maximum and its offset: txtSize = progress + txtMax, so
     * the label size ranges from txtMax to 2 * txtMax.
     */
    private var txtMax: Int = 0
    /**
     * Grid background colour; only "folder", "dock" and "viewges" read it from preferences, and
     * the other types keep 0.
     */
    private var bkColor: Int = 0
    /**
     * Raised at the start of each resize pass and cleared by resizeIconView, so only the first
     * view of a pass has its LayoutParams rewritten.
     */
    private var needsResize = true
    /**
     * The views of every sample item inflated by the current adapter; each new AppAdapter starts
     * an empty list.
     */
    private var holders: MutableList<ItemHolder>? = null
    /**
     * Dock height passed to LayoutSizer, fixed at 90dp for "dock" and unused for the other types.
     */
    private var dockHeight: Int = 0
    /**
     * One dp in pixels, truncated by dpToPx.
     */
    private var px1: Int = 0

    // preference keys for settings for current item type
    private var visibleKey: String? = null
    private var imgVisibleKey: String? = null
    private var txtSizeCurKey: String? = null
    /**
     * The "...CURRENT" keys keep the last size used while icons or labels were visible, so turning
     * them back on restores it. The plain keys hold the size in effect, which may be 0.
     */
    private var imgHeightCurKey: String? = null
    private var imgHeightKey: String? = null
    private var txtHeightKey: String? = null
    private var txtSizeKey: String? = null

    // initial values, used to detect changes on exit
    private var initIconSize: Int = 0
    private var initTxtSize: Int = 0  // txtHeightDefault
    private var initTxtSizeCur: Int = 0
    private var initTextColor: Int = 0
    private var initBkColor: Int = 0
    private var initColumnNo: Int = 0
    private var initRowNo: Int = 0

    // text size limit without icons and with icons
    private var fullTxtMax: Int = 0
    /**
     * With icons hidden, the text can use twice the range, so fullTxtMax is 2 * iconTxtMax.
     */
    private var iconTxtMax: Int = 0

    /**
     * Non-null while a grid picker is in use; screengrid will not open a second one until onResult
     * clears it.
     */
    private var gridDialog: GridPickerDialog? = null

    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate so that the views inflated afterwards
        // pick it up.
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        // show the wallpaper behind the activity
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // get type of setting
        type = intent.getStringExtra("TYPE")

        setContentView(R.layout.setview)

        findViewById<View>(R.id.ctrl_host).setBackgroundColor(ThemeHelper.backgroundColor)

        // getRealSize includes the system bars, so the navigation bar height is removed from the
        // height at once.
        val size = screenSize
        screenWidth = size.x
        availableHeight = size.y - navHeight
        txtColorView = findViewById(R.id.chgtxtclrimgview)
        bkColorView = findViewById(R.id.chgbkclrimgview)
        gridView = findViewById(R.id.setviewgrid)
        sizeLabel = findViewById(R.id.grid_txt)
        iconSeekBar = findViewById(R.id.imgseekbar)
        txtSeekBar = findViewById(R.id.txtseekbar)

        iconSwitch = findViewById(R.id.icon_switch)
        labelSwitch = findViewById(R.id.label_switch)

        // Runs after all the view lookups because it writes colours, states and listeners onto
        // those views.
        setupForType()
        // set theme
        ThemeHelper.setupTitleView(this)
    }

    /**
     * Set up class fields, toggles and grid texts based on type of setting
     */
    private fun setupForType() {
        px1 = dpToPx(1)
        // setup class fields based on type of setting
        when (type) {

            "folder" -> {
                visibleKey = "FOLDERTXTVISIBLE"
                imgVisibleKey = "FOLDERIMGVISIBLE"
                txtSizeCurKey = "FOLDERTXTSIZECURRENT"
                imgHeightCurKey = "FOLDERIMGHEIGHTCURRENT"
                imgHeightKey = "FOLDERIMGHEIGHT"
                txtSizeKey = "FOLDERTXTSIZE"
                txtHeightKey = "FOLDERTXTHEIGHT"

                // 16dp is taken off the width before folder sizes are computed.
                screenWidth -= dpToPx(16)

                setTitle(R.string.folder_items)

                bkColor = AppSettings.prefs.getInt("FOLDERBACKCLR", Color.WHITE)
                gridView!!.setBackgroundColor(bkColor)

                columnNo = AppSettings.prefs.getInt("FOLDERCLNNO", 3)
                textColor = AppSettings.prefs.getInt("FOLDERTXTCLR", Color.BLACK)
                txtColorView!!.setBackgroundColor(textColor)
                bkColorView!!.setBackgroundColor(bkColor)
            }

            "dock" -> {
                visibleKey = "DOCKTXTVISIBLE"
                imgVisibleKey = "DOCKIMGVISIBLE"
                txtSizeCurKey = "DOCKTXTSIZECURRENT"
                imgHeightCurKey = "DOCKIMGHEIGHTCURRENT"
                imgHeightKey = "DOCKIMGHEIGHT"
                txtSizeKey = "DOCKTXTSIZE"
                txtHeightKey = "DOCKTXTHEIGHT"

                setTitle(R.string.dock)

                // The background control is hidden for the dock, and onColorPicked ignores
                // background picks for this type.
                findViewById<View>(R.id.bk_host).visibility = View.GONE
                gridView!!.setPadding(0, dpToPx(5), 0, dpToPx(5))
                bkColor = AppSettings.prefs.getInt("DOCKBKbkclr", 0xFFFFFF)
                gridView!!.setBackgroundColor(bkColor)
                columnNo = AppSettings.prefs.getInt("DOCKITEMSNO", 5)
                textColor = AppSettings.prefs.getInt("DOCKTXTCLR", Color.WHITE)
                txtColorView!!.setBackgroundColor(textColor)
                dockHeight = dpToPx(90)
            }

            "home" -> {
                visibleKey = "HOMETXTVISIBLE"
                imgVisibleKey = "HOMEIMGVISIBLE"
                txtSizeCurKey = "HOMETXTSIZECURRENT"
                imgHeightCurKey = "HOMEIMGHEIGHTCURRENT"
                imgHeightKey = "HOMEIMGHEIGHT"
                txtSizeKey = "HOMETXTSIZE"
                txtHeightKey = "HOMETXTHEIGHT"

                findViewById<View>(R.id.bk_host).visibility = View.GONE
                setTitle(R.string.home_layout)
                // The whole sum is subtracted: the dock height (only when DOCK is on, default
                // 80dp) plus the status bar plus the reserved home height. For example, 2000 px -
                // (240 + 72 + 0) = 1688 px.
                availableHeight -= (if (AppSettings.prefs.getBoolean("DOCK", true))
                    AppSettings.prefs.getInt("DOCKHEIGHT", dpToPx(80))
                else
                    0) + statusBarHeight + dpToPx(AppSettings.homeReservedHeight)
                rowNo = AppSettings.prefs.getInt("HOMEROWNO", 5)
                columnNo = AppSettings.prefs.getInt("HOMECOLUMNNO", 4)
                textColor = AppSettings.prefs.getInt("HOMETXTCLR", Color.WHITE)
                txtColorView!!.setBackgroundColor(textColor)
            }

            "view" -> {
                visibleKey = "TXTVISIBLE"
                imgVisibleKey = "IMGVISIBLE"
                txtSizeCurKey = "TXTSIZECURRENT"
                imgHeightCurKey = "IMGHEIGHTCURRENT"
                imgHeightKey = "IMGHEIGHT"
                txtSizeKey = "TXTSIZE"
                txtHeightKey = "TXTHEIGHT"

                // The drawer has no dock, so only the status bar and the reserved drawer height
                // come off.
                availableHeight -= statusBarHeight + dpToPx(AppSettings.drawerReservedHeight)
                screenWidth -= dpToPx(16)

                findViewById<View>(R.id.bk_host).visibility = View.GONE
                // The cast requires the grid's layout params to be LinearLayout.LayoutParams, or
                // it throws.
                val params = gridView!!.layoutParams as LinearLayout.LayoutParams
                params.leftMargin = dpToPx(8)
                params.rightMargin = dpToPx(8)
                gridView!!.layoutParams = params

                setTitle(R.string.app_drawer_items)
                applyCardBackground(gridView!!)

                rowNo = AppSettings.prefs.getInt("ROWNO", 5)
                columnNo = AppSettings.prefs.getInt("COLUMNNO", 4)
                textColor = AppSettings.prefs.getInt("TXTCLR", Color.BLACK)
                txtColorView!!.setBackgroundColor(textColor)

                // Alpha (0–255) of the black layer behind the preview, default 50.
                val alpha = AppSettings.prefs.getInt("BACKALPHAWALL", 50)
                val bkImgView = findViewById<RelativeLayout>(R.id.page_setview)
                val applistimgv = findViewById<ImageView>(R.id.activity_apps_listImageView_setview)
                val drawable = ColorDrawable(Color.BLACK)
                drawable.alpha = alpha

                bkImgView.background = drawable
                applistimgv.setBackgroundColor(AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE))
            }

            "viewges" -> {
                visibleKey = "GESTXTVISIBLE"
                imgVisibleKey = "GESIMGVISIBLE"
                txtSizeCurKey = "GESTXTSIZECURRENT"
                imgHeightCurKey = "GESIMGHEIGHTCURRENT"
                imgHeightKey = "GESIMGHEIGHT"
                txtSizeKey = "GESTXTSIZE"
                txtHeightKey = "GESTXTHEIGHT"

                setTitle(R.string.home_ges_items)

                bkColor = AppSettings.prefs.getInt("HOMEGESBACK", 0x30000000)
                gridView!!.setBackgroundColor(bkColor)
                columnNo = AppSettings.prefs.getInt("GESCOLUMNNO", 2)
                textColor = AppSettings.prefs.getInt("GESTXTCLR", Color.WHITE)
                txtColorView!!.setBackgroundColor(textColor)
                bkColorView!!.setBackgroundColor(bkColor)
                // A fifth of the width minus 8dp, e.g. (1080 - 24) / 5 = 211 px at density 3;
                // recalcGrid sets cellHeight again from LayoutSizer.
                cellHeight = (screenWidth - dpToPx(8)) / 5
            }
        }

        // setup toggle buttons
        iconSwitch!!.isChecked = AppSettings.prefs.getBoolean(imgVisibleKey, true)
        iconSeekBar!!.isEnabled = isIconOn
        labelSwitch!!.isChecked = AppSettings.prefs.getBoolean(visibleKey, true)
        txtSeekBar!!.isEnabled = isLabelOn
        // text colour
        findViewById<View>(R.id.label_colour).isEnabled = isLabelOn
        // define toggle switch listeners
        iconSwitch!!.setOnCheckedChangeListener { buttonView, isChecked -> onIconToggled(isChecked) }

        labelSwitch!!.setOnCheckedChangeListener { buttonView, isChecked -> onLabelToggled(isChecked) }

        // Must run after the keys are chosen and before recalcGrid, because refreshBars then calls
        // saveLayout, which overwrites the values read here.
        saveInitialState()
        // load current sizes into seekbars
        iconSeekBar!!.progress = sizeValue
        txtSeekBar!!.progress = txtSize
        // Runs before the slider listeners below exist, so its progress changes do not trigger
        // resize passes over holders that are still empty.
        recalcGrid()

        // text size
        txtSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, b: Boolean) {
                // Example: txtMax 12 and progress 5 give a 17 px label. The listener also fires on
                // progress set in code, as refreshBars does.
                txtSize = progress + txtMax
                txtLabels()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Preferences are written once per drag, when the touch ends, not on each progress
                // step.
                saveLayout()
            }
        })

        // icon size
        iconSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, b: Boolean) {
                // Example: sizeMax 60 and progress 20 give sizeValue 80, and with cellHeight 150
                // the label gets 70 px.
                sizeValue = progress + sizeMax
                txtHeight = cellHeight - sizeValue
                resizeIcons()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                saveLayout()
            }
        })
    }

    /**
     * Applies the label size (0 when labels are off) to every collected holder. Because
     * needsResize is cleared after the first holder, only that holder's icon params are rewritten;
     * the shared holder params go to all of them.
     */
    private fun txtLabels() {
        needsResize = true
        val textSize = if (isLabelOn) txtSize else 0
        for (holder in holders!!) {
            if (needsResize) {
                resizeIconView(holder.icon!!)
            }
            holder.label!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            holder.layout!!.layoutParams = holderLayoutParams
        }
    }

    /**
     * Apply the current icon size to all item views
     */
    private fun resizeIcons() {
        // Same pass for icon size: the first holder rewrites the shared iconLayoutParams, then
        // every icon and holder gets the shared objects. Any exception, including a null holders
        // list, is logged instead of thrown.
        needsResize = true
        try {
            for (holder in holders!!) {
                if (needsResize) {
                    resizeIconView(holder.icon!!)
                }
                holder.icon!!.layoutParams = iconLayoutParams
                holder.layout!!.layoutParams = holderLayoutParams
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    /**
     * A stored NAVHEIGHT takes priority; otherwise HomeActivity supplies the height.
     */
    private val navHeight: Int
        get() = AppSettings.prefs.getInt("NAVHEIGHT", HomeActivity.navigationBarHeight())

    private val screenSize: Point
        get() {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            return size
        }

    private val statusBarHeight: Int
        get() {
            // -10 marks "no custom height stored"; any other stored value, including 0, is
            // returned as is.
            val customStatusHeight = AppSettings.prefs.getInt("STATUSHEIGHT", -10)
            if (customStatusHeight != -10) {
                return customStatusHeight
            }
            var result = 0
            val resources = resources
            // getIdentifier returns 0 when the platform dimension is not found, which leads to the
            // fallback below.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            } else {
                val scale = resources.displayMetrics.density
                // Fallback is 24dp on API 23 and later and 25dp before that, rounded up; e.g. 24 *
                // 2.625 = 63 px.
                val statHeight = Math.ceil(((if (Build.VERSION.SDK_INT >= 23) 24 else 25) * scale).toDouble())
                result = statHeight.toInt()
            }
            return result
        }

    /**
     * The result is truncated, not rounded: 1dp at density 2.625 gives 2 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Store the initial layout values, based on type
     * To be called once at startup
     */
    private fun saveInitialState() {

        initIconSize = imgHeightDefault
        initTxtSizeCur = txtSizeDefault
        initTextColor = textColor
        initBkColor = bkColor
        initColumnNo = columnNo
        initRowNo = rowNo

        // txtHeight starts from preferences; saveLayout later recomputes it as cellHeight -
        // sizeValue, and hasChanges compares the two.
        txtHeight = txtHeightDefault
        initTxtSize = txtHeight

        // sizeValue and txtSize start from the stored values and act as the requested sizes that
        // recalcGrid adjusts.
        sizeValue = initIconSize
        txtSize = initTxtSizeCur
    }

    /**
     * Rebuilds the preview adapter with needsResize raised, so the first view inflated rewrites
     * the shared icon params. loadApps must come first because the adapter binds aps when it is
     * built.
     */
    private fun grid() {
        needsResize = true
        gridView!!.numColumns = columnNo
        if (type == "viewges") {
            val params = gridView!!.layoutParams as LinearLayout.LayoutParams
            // Integer division comes first: a 1080 px width with 2 columns gives 216 * 2 = 432 px.
            params.width = screenWidth / 5 * columnNo
            gridView!!.layoutParams = params
        }
        gridView!!.adapter = AppAdapter(this)
    }

    companion object {
        /**
         * Apply card background if chosen. If not chosen, remove it. The drawer's grid (DrawerGrid) takes it too.
         */
        fun applyCardBackground(gridView: View) {
            // The background is cleared first, so turning the option off removes a card applied
            // earlier.
            gridView.background = null
            // setup view backgrounds
            if (AppSettings.prefs.getBoolean("CARDBKGRND", false)) {
                // A card colour with alpha of 5 or less adds no card, and the view keeps no
                // background.
                if (Color.alpha(AppSettings.prefs.getInt("CARDBKGRNDCLR", Color.WHITE)) > 5) {
                    val card = IconLoader.loadDrawable(gridView.context, R.drawable.card)!!
                    card.alpha = Color.alpha(AppSettings.prefs.getInt("CARDBKGRNDCLR", Color.WHITE))
                    // SRC_ATOP tints the card drawable with the chosen colour within the
                    // drawable's own shape.
                    card.setColorFilter(AppSettings.prefs.getInt("CARDBKGRNDCLR", Color.WHITE), PorterDuff.Mode.SRC_ATOP)
                    gridView.background = card
                }
            }
        }
    }

    /**
     * Reads the array that LayoutSizer returns for the type, by position: cell height, icon max,
     * text max, adjusted icon size, text height and text width ("viewges" differs). It then halves
     * the maxima and passes on to refreshBars.
     */
    private fun recalcGrid() {
        when (type) {

            "folder" -> {
                val sizes = LayoutSizer.instance.computeFolderSizes(screenWidth, columnNo, sizeValue)
                cellHeight = sizes[0]
                sizeMax = sizes[1]
                txtMax = sizes[2]
                sizeValue = sizes[3]
                txtHeight = sizes[4]
                textWidth = sizes[5]
                sizeLabel!!.text = String.format(getString(R.string.n_columns), columnNo)
            }
            "dock" -> {
                val sizes = LayoutSizer.instance.computeColumnSizes(screenWidth, columnNo, dockHeight, sizeValue)
                cellHeight = sizes[0]
                sizeMax = sizes[1]
                txtMax = sizes[2]
                sizeValue = sizes[3]
                txtHeight = sizes[4]
                textWidth = sizes[5]
                sizeLabel!!.text = String.format(getString(R.string.n_columns), columnNo)
            }

            "home" -> {
                val sizes = LayoutSizer.instance.computeHomeSizes(availableHeight, screenWidth,
                        rowNo, columnNo, sizeValue)
                cellHeight = sizes[0]
                sizeMax = sizes[1]
                txtMax = sizes[2]
                sizeValue = sizes[3]
                txtHeight = sizes[4]
                textWidth = sizes[5]
                sizeLabel!!.text = String.format(getString(R.string.n_rows_n_columns), rowNo, columnNo)
            }

            "view" -> {
                val sizes = LayoutSizer.instance.computeGridSizes(availableHeight, screenWidth,
                        rowNo, columnNo, sizeValue)
                cellHeight = sizes[0]
                sizeMax = sizes[1]
                txtMax = sizes[2]
                sizeValue = sizes[3]
                txtHeight = sizes[4]
                textWidth = sizes[5]
                sizeLabel!!.text = String.format(getString(R.string.n_rows_n_columns), rowNo, columnNo)
            }

            "viewges" -> {
                val sizes = LayoutSizer.instance.computeIconSizes(screenWidth, sizeValue)
                cellHeight = sizes[0]

                // For "viewges" index 1 is the text max and index 2 the icon max, and no text
                // width is read.
                txtMax = sizes[1]
                sizeMax = sizes[2]
                sizeValue = sizes[3]
                txtHeight = sizes[4]
                sizeLabel!!.text = String.format(getString(R.string.n_columns), columnNo)
            }
        }

        // Each computed maximum becomes both the slider span and the offset; e.g. 121 becomes 60,
        // so icons range from 60 to 120 px. Integer division drops an odd pixel.
        sizeMax /= 2
        txtMax /= 2
        iconTxtMax = txtMax
        // Example: a text max of 25 becomes 12 for iconTxtMax and 24 for fullTxtMax.
        fullTxtMax = txtMax * 2

        refreshBars()
    }

    /**
     * Update sliders and save layout values
     */
    private fun refreshBars() {

        // text max changes based on whether icons are shown or not
        txtMax = if (isIconOn) iconTxtMax else fullTxtMax
        val labelOn = isLabelOn

        // The maxima are set before the progress values, because SeekBar clamps progress to the
        // current max.
        iconSeekBar!!.max = sizeMax

        txtSeekBar!!.max = txtMax
        if (isIconOn) {
            // Progress is sizeValue - sizeMax, floored at 0. It is set only when icons are on,
            // since sizeValue is 0 while they are hidden.
            var iconProgress = sizeValue - sizeMax
            if (iconProgress < 0) iconProgress = 0
            if (iconSeekBar!!.progress != iconProgress) iconSeekBar!!.progress = iconProgress
        }

        if (labelOn) {
            // Caps the label at twice txtMax: with txtMax 12, a txtSize of 30 gives 30 - 12 = 18 ≥
            // 12, so txtSize becomes 24 and progress 12.
            if (txtMax <= txtSize - txtMax) txtSize = txtMax * 2
            val textProgress = txtSize - txtMax
            if (txtSeekBar!!.progress != textProgress) txtSeekBar!!.progress = textProgress
        }

        // The preview always holds columnNo items, one row, after which the new sizes are saved.
        loadApps(columnNo)
        grid()
        // save changed layout
        saveLayout()
    }

    /**
     * Get state of icon visible toggle (checking it)
     */
    private val isIconOn: Boolean
        get() = iconSwitch!!.isChecked

    /**
     * Get state of label visible toggle (checking it)
     */
    private val isLabelOn: Boolean
        get() = labelSwitch!!.isChecked

    /**
     * Set iconSize value based on if icons are being shown or not based on toggle, and update grid
     */
    private fun onIconToggled(isChecked: Boolean) {
        // The visibility is saved at once, not when the screen closes.
        AppSettings.prefs.edit().putBoolean(imgVisibleKey, isChecked).apply()
        iconSeekBar!!.isEnabled = isChecked
        // toggle size to zero based on if icons shown
        if (!isChecked) {
            // With icons off, saveImgHeight stores 0, but saveIconHeight skips the CURRENT key, so
            // the last visible size is still there when icons come back.
            sizeValue = 0
            // keep text on if icons off
            if (!isLabelOn) {
                // Turning the label switch on here runs onLabelToggled, and so refreshBars, before
                // this method's own refreshBars call.
                labelSwitch!!.isChecked = true
            }
        } else {
            sizeValue = imgHeightCurrent
        }
        refreshBars()
    }

    /**
     * Set txtSize value based on if label being shown or not, and update grid
     */
    private fun onLabelToggled(isChecked: Boolean) {
        AppSettings.prefs.edit().putBoolean(visibleKey, isChecked).apply()
        txtSeekBar!!.isEnabled = isChecked
        findViewById<View>(R.id.label_colour).isEnabled = isChecked
        // toggle size to zero based on if label shown
        if (!isChecked) {
            txtSize = 0
            // keep icons on if text off
            if (!isIconOn) {
                iconSwitch!!.isChecked = true
            }
        } else {
            // Restores the label size last saved while labels were shown.
            txtSize = txtSizeCurrent
        }
        refreshBars()
    }

    // load default item size from settings (or default if none set)
    private val imgHeightDefault: Int
        get() = AppSettings.prefs.getInt(imgHeightKey, 50)

    // load imgHeight for current icons+text setup (used when toggling between icons and text mode)
    private val imgHeightCurrent: Int
        get() = AppSettings.prefs.getInt(imgHeightCurKey, imgHeightDefault)

    // load default text height from settings (or default if none set)
    private val txtHeightDefault: Int
        get() = AppSettings.prefs.getInt(txtHeightKey, 20)

    // load txtSize value for current icons+text setup (used when toggling between icons and text mode)
    private val txtSizeCurrent: Int
        get() = AppSettings.prefs.getInt(txtSizeCurKey, txtSizeDefault)

    // load default text size from settings (or default if none set)
    private val txtSizeDefault: Int
        get() = AppSettings.prefs.getInt(txtSizeKey, 10)

    /**
     * Apply the current text colour to all item labels
     */
    private fun applyTextColorToHolders() {
        // Only views already inflated are updated; views inflated later get textColor in getView.
        for (holder in holders!!)
            holder.label!!.setTextColor(textColor)
    }

    /**
     * Adapter showing sample items; collects their views so they can be resized live
     */
    private inner class AppAdapter internal constructor(context: Context) : ArrayAdapter<AppItem>(context, R.layout.list_item, aps) {
        /**
         * Scratch references shared by all getView calls, not kept per item; ItemHolder keeps the
         * per-item views.
         */
        private var imageView: ImageView? = null
        private var textView: TextView? = null
        private var layout: LinearLayout? = null
        private var textSize: Int = 0

        init {

            // Each adapter starts a fresh list, so holders refers only to this adapter's views.
            holders = null
            holders = ArrayList()
            // The label size is fixed when the adapter is built; toggles and slider changes reach
            // it through refreshBars, which builds a new adapter, or through txtLabels.
            textSize = if (isLabelOn) txtSize else 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // Only freshly inflated views are set up and recorded in holders; a recycled
            // convertView is returned as it was.
            if (view == null) {
                // If it's not recycled, inflate it from XML
                view = layoutInflater.inflate(R.layout.list_item, null, false)!!

                imageView = view.findViewById<ImageView>(R.id.item_app_icon)
                textView = view.findViewById<TextView>(R.id.item_app_label)
                layout = view.findViewById<LinearLayout>(R.id.item_app_holder)
                if (needsResize) {
                    resizeIconView(imageView!!)
                }
                imageView!!.layoutParams = iconLayoutParams
                layout!!.layoutParams = holderLayoutParams

                try {
                    // If loading the item's icon throws, the built-in icon is shown; a failing
                    // title falls back to a generic string below.
                    imageView!!.setImageDrawable(aps[position].iconDrawable)
                } catch (e: Exception) {
                    imageView!!.setImageResource(R.drawable.android_icon)
                }

                textView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                textView!!.setTextColor(textColor)
                try {
                    textView!!.text = aps[position].title
                } catch (e: Exception) {
                    textView!!.setText(R.string.app)
                }

                val holder = ItemHolder()
                holder.icon = imageView
                holder.layout = layout
                holder.label = textView

                holders!!.add(holder)
            }
            return view
        }
    }

    /**
     * Copies up to maxItems icons and titles from AppSettings.apps into new items, skipping folder
     * entries, then pads with placeholders. For example, 4 columns and 2 usable apps give 2
     * placeholders.
     */
    private fun loadApps(maxItems: Int) {
        aps = ArrayList()
        for (app in AppSettings.apps!!) {
            if (app.className != "g.glauncher.folder") {
                val item = AppItem()
                item.iconDrawable = app.iconDrawable
                item.title = app.title

                aps.add(item)
            }
            // The count is checked after each app, so the list stops as soon as it reaches
            // maxItems.
            if (aps.size >= maxItems)
                break
        }
        while (aps.size < maxItems) {
            val placeholder = AppItem()
            placeholder.iconDrawable = IconLoader.loadDrawable(this, R.drawable.aug_launcher)
            placeholder.title = getString(R.string.app)
            aps.add(placeholder)

        }
    }

    /**
     * Apply the colour picked in the dialog to the text or the background of the current type
     * and save it in the shared settings
     */
    override fun onColorPicked(dialog: ColorPickerDialog, color: Int) {

        // A background pick is applied and saved only for "folder" and "viewges"; any other type
        // returns without changes.
        if (pickingBackground) {
            var backgroundColor = color
            when (type) {
                "folder" -> {
                    // keep folder background at least partly opaque
                    if (Color.alpha(backgroundColor) < 100) {
                        // Example: a picked alpha of 40 is raised to 100, and the RGB stays the
                        // same.
                        backgroundColor = Color.argb(100, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor))
                    }
                    AppSettings.prefs.edit().putInt("FOLDERBACKCLR", backgroundColor).apply()
                }
                "viewges" -> {
                    AppSettings.prefs.edit().putInt("HOMEGESBACK", backgroundColor).apply()
                }
                else -> return
            }
            gridView!!.setBackgroundColor(backgroundColor)
            bkColorView!!.setBackgroundColor(backgroundColor)
            bkColor = backgroundColor
        } else {
            when (type) {
                "folder" -> {
                    AppSettings.prefs.edit().putInt("FOLDERTXTCLR", color).apply()
                }

                "dock" -> {
                    AppSettings.prefs.edit().putInt("DOCKTXTCLR", color).apply()
                }

                "home" -> {
                    AppSettings.prefs.edit().putInt("HOMETXTCLR", color).apply()
                }

                "view" -> {
                    AppSettings.prefs.edit().putInt("TXTCLR", color).apply()
                }

                "viewges" -> {
                    AppSettings.prefs.edit().putInt("GESTXTCLR", color).apply()
                }
            }
            txtColorView!!.setBackgroundColor(color)
            // The new text colour is shown on the preview at once; each type saves it under its
            // own key above.
            textColor = color
            applyTextColorToHolders()
        }
    }

    /**
     * Determine if settings have been changed by user. I.e. user toggles label/icon size, row number, column number or text colour
     * Does not include background colour
     */
    private fun hasChanges(): Boolean {
        // initTxtSizeCur is compared with the stored txtSizeDefault because saveTxtSize keeps that
        // key up to date.
        return initIconSize != sizeValue ||
                initTxtSize != txtHeight ||
                initTxtSizeCur != txtSizeDefault ||
                initRowNo != rowNo ||
                initColumnNo != columnNo ||
                initTextColor != textColor
    }

    /**
     * Determine if background colour has been changed by user
     */
    private val isBkColorChanged: Boolean
        get() = initBkColor != bkColor

    /**
     * Size, grid or text colour changes trigger the type's homeScreen refresh, and "home" is told
     * whether rows or columns changed. A change of background colour alone matters only for
     * "folder" and "viewges".
     */
    override fun onDestroy() {
        // trigger redraw of settings using saved properties (if updated)
        if (hasChanges()) {
            when (type) {
                "folder" -> AppSettings.homeScreen!!.rebuildHome()
                "dock" -> AppSettings.homeScreen!!.onDockSizesChanged(true)
                "home" -> AppSettings.homeScreen!!.onHomeSizesChanged(initRowNo != rowNo || initColumnNo != columnNo)
                "view" -> AppSettings.homeScreen!!.onDrawerSizesChanged()
                "viewges" -> AppSettings.homeScreen!!.onGestureViewChanged(true)
            }
        } else if (isBkColorChanged) {    // if bkColor changed, but no other changes
            when (type) {
                "folder" -> AppSettings.homeScreen!!.rebuildHome()
                "viewges" -> AppSettings.homeScreen!!.onGestureViewChanged(false)
            }
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button finishes the activity, and onDestroy then sends any needed refresh.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Store state of desired layout in shared settings
     * Does not apply any changes, just updates the SharedPref based on seekbar values and type
     */
    private fun saveLayout() {
        // text height is what remains of the cell after the icon
        txtHeight = cellHeight - sizeValue

        // save sizes to preferences
        saveImgHeight(sizeValue)
        // Example: cellHeight 150 and sizeValue 100 store a 50 px label height; with icons off the
        // label gets the whole cell.
        saveTxtHeight(txtHeight)
        saveTxtSize(txtSize)
        saveTxtWidth(textWidth)
        saveIconHeight()
        saveTxtSizeCurrent()
    }

    // save imgHeight between icons and textonly modes
    private fun saveIconHeight() {
        // Skipped while icons are hidden, so sizeValue 0 never replaces the remembered size.
        if (isIconOn)
            AppSettings.prefs.edit().putInt(imgHeightCurKey, sizeValue).apply()
    }

    // save txtHeight for all modes
    private fun saveTxtHeight(txtHeight: Int) {
        AppSettings.prefs.edit().putInt(txtHeightKey, txtHeight).apply()
    }

    // save txtSize between icons and text-only modes
    private fun saveTxtSizeCurrent() {
        // Skipped while labels are hidden, so txtSize 0 never replaces the remembered size.
        if (isLabelOn) {
            AppSettings.prefs.edit().putInt(txtSizeCurKey, txtSize).apply()
        }
    }

    // save txtSize for all modes
    private fun saveTxtSize(txtSize: Int) {
        AppSettings.prefs.edit().putInt(txtSizeKey, txtSize).apply()
    }

    // save textView width for all modes except the gesture grid
    private fun saveTxtWidth(textWidth: Int) {
        // "viewges" has no width key, so nothing is saved for it.
        val textWidthKey: String
        when (type) {
            "folder" -> textWidthKey = "FOLDERTXTWIDTH"
            "dock" -> textWidthKey = "DOCKTXTWIDTH"
            "home" -> textWidthKey = "HOMETXTWIDTH"
            "view" -> textWidthKey = "TXTWIDTH"
            else -> return
        }
        AppSettings.prefs.edit().putInt(textWidthKey, textWidth).apply()
    }

    // save imgHeight for all modes
    private fun saveImgHeight(height: Int) {
        AppSettings.prefs.edit().putInt(imgHeightKey, height).apply()
    }

    /**
     * Opens the picker with the current background colour; the flag sends the result to the
     * background branch of onColorPicked.
     */
    fun changebkclr(v: View) {
        pickingBackground = true
        ColorPickerDialog(this, bkColor, this).show()
    }


    /**
     * Opens the text colour picker through pickTextColor, which clears pickingBackground first.
     */
    fun changetxtclr(v: View) {
        pickTextColor()
    }

    private fun pickTextColor() {
        pickingBackground = false
        ColorPickerDialog(this, textColor, this).show()
    }

    fun screengrid(v: View) {
        // A picker already open blocks another until its result arrives.
        if (gridDialog != null)
            return
        val listener = object : GridPickerDialog.OnResultListener {
            override fun onResult(oldColumns: Int, oldRows: Int, newColumns: Int, newRows: Int, type: String) {
                gridDialog = null
                // Only a change in rows or columns is saved and recomputed.
                if (oldRows != newRows || oldColumns != newColumns) {
                    columnNo = newColumns
                    rowNo = newRows
                    val editor = AppSettings.prefs.edit()
                    // Rows are stored only for the drawer and home, the only types with row
                    // settings here.
                    if (type == "view") {
                        editor.putInt("ROWNO", rowNo)
                    } else if (type == "home") {
                        editor.putInt("HOMEROWNO", rowNo)
                    }
                    when (type) {
                        "folder" -> editor.putInt("FOLDERCLNNO", columnNo)
                        "dock" -> editor.putInt("DOCKITEMSNO", columnNo)
                        "home" -> editor.putInt("HOMECOLUMNNO", columnNo)
                        "view" -> editor.putInt("COLUMNNO", columnNo)
                        "viewges" -> editor.putInt("GESCOLUMNNO", columnNo)
                    }
                    editor.apply()
                    // Recomputes the sizes for the new grid, resets the slider ranges, rebuilds
                    // the preview and saves.
                    recalcGrid()
                }
            }
        }
        // The reference is kept so that the guard above works until onResult clears it.
        gridDialog = GridPickerDialog(this, type!!, rowNo, columnNo, listener)
    }

    /**
     * Takes the given icon's own LayoutParams as the shared iconLayoutParams, makes it a square of
     * sizeValue, sets the shared holder height to cellHeight and clears needsResize so the rest of
     * the pass only reuses these objects.
     */
    private fun resizeIconView(iconView: ImageView) {
        iconLayoutParams = iconView.layoutParams
        iconLayoutParams!!.height = sizeValue
        iconLayoutParams!!.width = sizeValue
        holderLayoutParams.height = cellHeight
        needsResize = false
    }

    /**
     * Holds the icon, label and container of one inflated sample item so that size and colour
     * passes can reach it without a new layout.
     */
    private inner class ItemHolder {
        var icon: ImageView? = null
        var label: TextView? = null
        var layout: LinearLayout? = null
    }
}
