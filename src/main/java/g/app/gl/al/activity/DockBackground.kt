/*
 * Lets the user style the dock background and preview it live. The settings are a stroke width,
 * four corner radii, stroke and fill colours, per-side margins, and whether the dock extends
 * behind the navigation bar. onCreate applies the theme and window flags, inflates the layout,
 * then calls initViews, which reads every saved value from AppSettings.prefs into the fields and
 * widgets before attaching listeners. Seek bars, switches and colour dialogs then update the
 * fields, the shared previewDrawable or the preview's layout params, and set changed. onStop
 * writes all values back and, only when changed is true, tells the home screen to refresh its
 * dock.
 */
package g.app.gl.al.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import base.BaseActivity
import colorpicker.ColorPickerDialog
import app.gl.dialogs.AppSettings
import app.gl.dialogs.R
import app.gl.dialogs.ThemeHelper
import g.app.gl.al.custom.MySwitch

class DockBackground : BaseActivity() {

    /**
     * Becomes true once the user ends a seek bar drag, picks a colour or flips a switch.
     * savePreferences uses it to decide whether to notify the home screen.
     */
    private var changed = false

    private lateinit var strokeSeek: SeekBar
    private lateinit var rightTopSeek: SeekBar
    private lateinit var rightBottomSeek: SeekBar
    private lateinit var leftTopSeek: SeekBar
    private lateinit var leftBottomSeek: SeekBar

    private lateinit var topSwitch: MySwitch
    private lateinit var leftSwitch: MySwitch
    private lateinit var rightSwitch: MySwitch
    private lateinit var bottomSwitch: MySwitch
    private lateinit var navBarSwitch: MySwitch

    private lateinit var strokeColorView: android.view.View
    private lateinit var backgroundColorView: android.view.View

    private lateinit var previewView: android.view.View

    private var colorDialog: ColorPickerDialog? = null

    /**
     * Colours are packed ARGB ints, passed unchanged to the swatch views, the preview drawable and
     * the preferences.
     */
    private var strokeColor = 0
    private var backgroundColor = 0
    /**
     * Upper bounds in pixels for the stroke and corner seek bars. loadSeekBarLimits sets them
     * before initViews applies them as max values.
     */
    private var strokeMax = 0
    private var cornerMax = 0

    /**
     * The four radius fields hold pixels, mirrored from their seek bars' progress, and each is
     * used for both the x and y radius of its corner.
     */
    private var rightTopRadius = 0

    private var rightBottomRadius = 0

    private var leftTopRadius = 0

    private var leftBottomRadius = 0

    /**
     * Created by createPreviewDrawable at the end of initViews and then mutated in place, so it is
     * null before that and the ?. calls do nothing until then.
     */
    var previewDrawable: GradientDrawable? = null
        private set

    /**
     * Scales by the display density and truncates toward zero: 5 dp at density 2.625 gives 13.125,
     * returned as 13.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Picks the overload available on the running API level. From M on, the theme argument is
     * null.
     */
    private fun getColorCompat(id: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(id, null)
        } else {
            resources.getColor(id)
        }
    }

    /**
     * Falls back to 15 dp when no status bar height is stored. applyTitleStyle adds this height to
     * the title's top padding.
     */
    private fun getStatusHeight(): Int {
        return AppSettings.prefs.getInt("STATUSHEIGHT", dpToPx(15))
    }

    private fun loadSeekBarLimits() {
        // Corners may reach half the dock height, which fully rounds a side. With the 80 dp
        // default at density 2 that is 160 / 2 = 80 px. This must run before the seek bars receive
        // their max values.
        cornerMax = AppSettings.prefs.getInt("DOCKHEIGHT", dpToPx(80)) / 2
        strokeMax = dpToPx(3)
    }

    private fun isNavbarInDisplay(): Boolean {
        return AppSettings.prefs.getBoolean("ISNAVINDISP", false)
    }

    /**
     * Dismisses any existing picker first so at most one is shown. The chosen colour updates the
     * swatch and the preview stroke, then marks the settings changed. The View argument is unused.
     */
    fun strokeClr(view: android.view.View) {
        if (colorDialog != null) {
            colorDialog!!.dismiss()
        }
        colorDialog = ColorPickerDialog(this, strokeColor, object : ColorPickerDialog.ColorPickedListener {
            override fun onColorPicked(dialog: ColorPickerDialog, color: Int) {
                strokeColor = color
                strokeColorView.setBackgroundColor(strokeColor)
                updateStroke()
                changed = true
            }
        })
        colorDialog!!.show()
    }

    /**
     * Same flow as strokeClr, but recolours the fill of the existing preview drawable instead of
     * the stroke.
     */
    fun backgroundClr(view: android.view.View) {
        if (colorDialog != null) {
            colorDialog!!.dismiss()
        }
        colorDialog = ColorPickerDialog(this, backgroundColor, object : ColorPickerDialog.ColorPickedListener {
            override fun onColorPicked(dialog: ColorPickerDialog, color: Int) {
                backgroundColor = color
                backgroundColorView.setBackgroundColor(backgroundColor)
                previewDrawable?.setColor(backgroundColor)
                previewView.background = previewDrawable
                changed = true
            }
        })
        colorDialog!!.show()
    }

    /**
     * Saves on every stop, so leaving the screen by any route keeps the current values.
     */
    override fun onStop() {
        savePreferences()
        super.onStop()
    }

    /**
     * Flipping isChecked fires marginListener, which relays out the preview and sets changed. The
     * other toggles below work the same way.
     */
    fun topMOnOff(view: android.view.View) {
        topSwitch.isChecked = !topSwitch.isChecked
    }

    fun leftMOnOff(view: android.view.View) {
        leftSwitch.isChecked = !leftSwitch.isChecked
    }

    fun rightMOnOff(view: android.view.View) {
        rightSwitch.isChecked = !rightSwitch.isChecked
    }

    fun bottomMOnOff(view: android.view.View) {
        bottomSwitch.isChecked = !bottomSwitch.isChecked
    }

    fun navigationOnOff(view: android.view.View) {
        navBarSwitch.isChecked = !navBarSwitch.isChecked
    }

    /**
     * Writes seek bar progress rather than the radius fields. They hold the same values, because
     * each corner listener copies progress into its field.
     */
    private fun savePreferences() {
        AppSettings.prefs.edit()
            .putInt("DOCKBKstrokesize", strokeSeek.progress)
            .putInt("DOCKBKrighttop", rightTopSeek.progress)
            .putInt("DOCKBKrightbottom", rightBottomSeek.progress)
            .putInt("DOCKBKlefttop", leftTopSeek.progress)
            .putInt("DOCKBKleftbottom", leftBottomSeek.progress)
            .putInt("DOCKBKstrokeclr", strokeColor)
            .putInt("DOCKBKbkclr", backgroundColor)
            .putBoolean("DOCKBKmtop", topSwitch.isChecked)
            .putBoolean("DOCKBKmleft", leftSwitch.isChecked)
            .putBoolean("DOCKBKmright", rightSwitch.isChecked)
            .putBoolean("DOCKBKmbottom", bottomSwitch.isChecked)
            .putBoolean("DOCKBKdrawnavbar", navBarSwitch.isChecked)
            .apply()
        // homeScreen is dereferenced with !! here, so it must be non-null whenever something has
        // changed.
        if (changed) {
            AppSettings.homeScreen!!.onDockBackgroundChanged(false)
        }
    }

    /**
     * Builds the rectangle from the current radii, the fill colour, and a stroke whose width is
     * read from strokeSeek. strokeSeek.progress and both colour fields must therefore already be
     * loaded.
     */
    private fun createPreviewDrawable() {
        previewDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
        }
        // Corner radii in order: top-left, top-right, bottom-right, bottom-left
        val radius = floatArrayOf(
            leftTopRadius.toFloat(),
            leftTopRadius.toFloat(),
            rightTopRadius.toFloat(),
            rightTopRadius.toFloat(),
            rightBottomRadius.toFloat(),
            rightBottomRadius.toFloat(),
            leftBottomRadius.toFloat(),
            leftBottomRadius.toFloat()
        )
        // Each corner gets equal x and y radii, giving circular arcs. GradientDrawable reads the
        // eight floats as x,y pairs.
        previewDrawable?.cornerRadii = radius
        previewDrawable?.setColor(backgroundColor)
        previewDrawable?.setStroke(strokeSeek.progress, strokeColor)
        previewView.background = previewDrawable
    }

    /**
     * Rebuilds the radii array from the four fields on every call, so each seek bar change reaches
     * the drawable with all four corners current.
     */
    private fun updatePreviewBackground() {
        val radius = floatArrayOf(
            leftTopRadius.toFloat(),
            leftTopRadius.toFloat(),
            rightTopRadius.toFloat(),
            rightTopRadius.toFloat(),
            rightBottomRadius.toFloat(),
            rightBottomRadius.toFloat(),
            leftBottomRadius.toFloat(),
            leftBottomRadius.toFloat()
        )
        previewDrawable?.cornerRadii = radius
        previewView.background = previewDrawable
    }

    /**
     * Precondition: the preview's parent is a RelativeLayout, otherwise the cast throws.
     */
    private fun updatePreviewLayout() {
        val previewLayoutParams = previewView.layoutParams as RelativeLayout.LayoutParams
        // Each enabled side gets a 5 dp gap and each disabled side gets none.
        val dockMargin = dpToPx(5)
        val topMarginForDisplay = if (topSwitch.isChecked) dockMargin else 0
        val leftMarginForDisplay = if (leftSwitch.isChecked) dockMargin else 0
        val rightMarginForDisplay = if (rightSwitch.isChecked) dockMargin else 0
        val bottomMarginForDisplay = if (bottomSwitch.isChecked) dockMargin else 0

        // When drawing behind the nav bar is off, the bottom margin also lifts the dock by the
        // stored nav bar height.
        previewLayoutParams.setMargins(
            leftMarginForDisplay,
            topMarginForDisplay,
            rightMarginForDisplay,
            (if (navBarSwitch.isChecked) {
                0
            } else {
                AppSettings.prefs.getInt("NAVHEIGHT", 0)
            }) + bottomMarginForDisplay
        )
        // Example: dock 200 px, nav bar 96 px, top and bottom margins 10 px each. With drawing
        // behind on, height is 96 + 200 - 10 - 10 = 276 and the bottom margin is 10. With it off,
        // height is 200 - 20 = 180 and the bottom margin is 96 + 10 = 106. In both cases top
        // margin plus height plus bottom margin is 296.
        previewLayoutParams.height =
            (if (navBarSwitch.isChecked) AppSettings.prefs.getInt("NAVHEIGHT", 0) else 0) +
                AppSettings.prefs.getInt("DOCKHEIGHT", dpToPx(80)) -
                topMarginForDisplay -
                bottomMarginForDisplay
        previewView.layoutParams = previewLayoutParams
    }

    /**
     * The stroke width is the progress value used directly in pixels, capped at strokeMax, which
     * is 3 dp.
     */
    private fun updateStroke() {
        previewDrawable?.setStroke(strokeSeek.progress, strokeColor)
        updatePreviewBackground()
    }

    /**
     * The status bar height is added to the top padding so the title text sits below the status
     * bar area.
     */
    private fun applyTitleStyle() {
        val titlePadding = dpToPx(10)
        findViewById<android.view.View>(R.id.dock_background_title).setPadding(
            titlePadding,
            titlePadding * 2 + getStatusHeight(),
            titlePadding,
            titlePadding * 2
        )
        findViewById<android.view.View>(R.id.dock_background_title).setBackgroundColor(
            ThemeHelper.titleColor
        )
    }

    private fun configureActionBar() {
        supportActionBar?.hide()
    }

    /**
     * Order matters here. Max values are set before stored progress is applied, since a SeekBar
     * clamps progress to its max. Listeners are attached only after every widget is loaded, so
     * loading neither redraws per change nor sets changed.
     */
    private fun initViews() {
        loadSeekBarLimits()
        // The nav bar option is hidden when the nav bar is not in the display. navBarSwitch is
        // still read and still affects the preview layout.
        findViewById<android.view.View>(R.id.draw_behind_nav_bar_host).visibility =
            if (isNavbarInDisplay()) android.view.View.VISIBLE else android.view.View.GONE

        strokeSeek = findViewById(R.id.stroke_size_seekbar)
        rightTopSeek = findViewById(R.id.right_top_corner)
        rightBottomSeek = findViewById(R.id.right_bottom_corner)
        leftTopSeek = findViewById(R.id.left_top_corner)
        leftBottomSeek = findViewById(R.id.left_bottom_corner)
        topSwitch = findViewById(R.id.top_m_switch)
        leftSwitch = findViewById(R.id.left_m_switch)
        rightSwitch = findViewById(R.id.right_m_switch)
        bottomSwitch = findViewById(R.id.bottom_m_switch)
        navBarSwitch = findViewById(R.id.draw_behind_nav_bar)
        strokeColorView = findViewById(R.id.strokeclrimgview)
        backgroundColorView = findViewById(R.id.bkclrimgview)
        previewView = findViewById(R.id.dock_preview)

        strokeSeek.max = strokeMax
        for (seekBar in listOf(rightTopSeek, rightBottomSeek, leftTopSeek, leftBottomSeek)) {
            seekBar.max = cornerMax
        }

        rightTopRadius = AppSettings.prefs.getInt("DOCKBKrighttop", 0)
        rightBottomRadius = AppSettings.prefs.getInt("DOCKBKrightbottom", 0)
        leftTopRadius = AppSettings.prefs.getInt("DOCKBKlefttop", 0)
        leftBottomRadius = AppSettings.prefs.getInt("DOCKBKleftbottom", 0)

        strokeSeek.progress = AppSettings.prefs.getInt("DOCKBKstrokesize", 0)
        rightTopSeek.progress = rightTopRadius
        rightBottomSeek.progress = rightBottomRadius
        leftTopSeek.progress = leftTopRadius
        leftBottomSeek.progress = leftBottomRadius

        // Both colours share the same stored default.
        strokeColor = AppSettings.prefs.getInt("DOCKBKstrokeclr", 285212671)
        backgroundColor = AppSettings.prefs.getInt("DOCKBKbkclr", 285212671)
        strokeColorView.setBackgroundColor(strokeColor)
        backgroundColorView.setBackgroundColor(backgroundColor)

        topSwitch.isChecked = AppSettings.prefs.getBoolean("DOCKBKmtop", false)
        leftSwitch.isChecked = AppSettings.prefs.getBoolean("DOCKBKmleft", false)
        rightSwitch.isChecked = AppSettings.prefs.getBoolean("DOCKBKmright", false)
        bottomSwitch.isChecked = AppSettings.prefs.getBoolean("DOCKBKmbottom", false)
        // Drawing behind the nav bar defaults to on, unlike the margin switches.
        navBarSwitch.isChecked = AppSettings.prefs.getBoolean("DOCKBKdrawnavbar", true)

        strokeSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updateStroke()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // changed is set only when a touch drag ends, not on every progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        rightTopSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                rightTopRadius = progress
                updatePreviewBackground()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        rightBottomSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                rightBottomRadius = progress
                updatePreviewBackground()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        leftTopSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                leftTopRadius = progress
                updatePreviewBackground()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        leftBottomSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                leftBottomRadius = progress
                updatePreviewBackground()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                changed = true
            }
        })
        // One listener serves all five switches, since any of them changes the preview's margins
        // or height.
        val marginListener = CompoundButton.OnCheckedChangeListener { _, _ ->
            updatePreviewLayout()
            changed = true
        }
        topSwitch.setOnCheckedChangeListener(marginListener)
        leftSwitch.setOnCheckedChangeListener(marginListener)
        rightSwitch.setOnCheckedChangeListener(marginListener)
        bottomSwitch.setOnCheckedChangeListener(marginListener)
        navBarSwitch.setOnCheckedChangeListener(marginListener)

        // Layout comes from the switches. The drawable is built last, after strokeSeek and both
        // colours are loaded.
        updatePreviewLayout()
        createPreviewDrawable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the inflated views use it.
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        // Shows the wallpaper behind the transparent window background set below, and lets layout
        // extend past the screen decorations.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                    or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // From R on, content also draws under the system bars, and the nav bar takes the colour
        // resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.navigationBarColor = getColorCompat(R.color.transparent_fake)
        }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dock_background)
        findViewById<android.view.View>(R.id.host_scroll_view).setBackgroundColor(
            ThemeHelper.backgroundColor
        )
        findViewById<android.view.View>(R.id.seekbars_host).setBackgroundResource(
            ThemeHelper.cardBackgroundRes
        )
        findViewById<android.view.View>(R.id.margin_host).setBackgroundResource(
            ThemeHelper.cardBackgroundRes
        )

        configureActionBar()
        applyTitleStyle()
        // Runs after the layout is inflated and styled, since it looks up views by id.
        initViews()
    }
}
