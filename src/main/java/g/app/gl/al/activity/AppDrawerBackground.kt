/*
 * Lets the user set the app drawer's background colour, app label colour and wallpaper dimming,
 * and previews them live on a translucent window. Every setting is read from and written to
 * AppSettings.prefs under the keys DRAWERCLR, APPSCOLR and BACKALPHAWALL, and each change repaints
 * the preview views. onCreate prepares the window and status-bar inset, and onStart runs the full
 * refresh only once per creation through the shared isFirstStart flag. Colour picks come back
 * through the picker callbacks, the dim level through a SeekBar dialog, and onDestroy tells the
 * home screen to reload if the drawer colour or dimming changed.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import base.BaseActivity
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.R
import colorpicker.OpaqueColorPickerDialog
import colorpicker.ColorPickerDialog

class AppDrawerBackground : BaseActivity(), ColorPickerDialog.ColorPickedListener {

    companion object {
        /**
         * Shared by all instances; onCreate sets it back to true, so refreshUi runs only on the
         * first onStart after each creation and not when the activity returns from the background.
         */
        private var isFirstStart = true
    }

    private var transparencyDialog: AlertDialog? = null
    private var drawerImage: ImageView? = null
    /**
     * Set when the drawer colour or the dim alpha changes, and read in onDestroy to decide whether
     * the home screen must reload.
     */
    private var drawerChanged = false
    private var wallAlphaPercent = 0.0
    /**
     * Black carrying the stored dim alpha; when the dim dialog closes, its alpha is compared with
     * the saved value to detect a change.
     */
    private var wallColor = 0
    private var defaultTheme = false
    private var wallText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A THEME value of 0 selects the light dialog theme in transparency.
        defaultTheme = AppSettings.prefs.getInt("THEME", 0) == 0
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        setupActionBar()

        // Showing the wallpaper behind a transparent window background makes the tint preview look
        // like the real drawer.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.drawer_backgrnd)

        findViewById<View>(R.id.ctrl_host).setBackgroundColor(ThemeHelper.backgroundColor)
        applyStatusBarInset()
        isFirstStart = true
    }

    private fun setupActionBar() {
        supportActionBar?.hide()
    }

    /**
     * Prefers the platform's status_bar_height dimen, otherwise uses 24dp from M onward and 25dp
     * before, scaled by density and rounded up, e.g. 24 * 2.625 = 63.0 gives 63 px.
     */
    private fun getStatusBarHeight(): Int {
        val resources = resources
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId)
        }
        val dimensionRes = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            24
        } else {
            25
        }
        return Math.ceil(dimensionRes * resources.displayMetrics.density.toDouble()).toInt()
    }

    /**
     * A stored STATUSHEIGHT wins, and the computed height is only the default.
     */
    private fun getStatusHeightPref(): Int = AppSettings.prefs.getInt("STATUSHEIGHT", getStatusBarHeight())

    /**
     * Because the status bar is translucent, the content is pushed down by the status-bar height
     * and status_bar_aug is sized to fill that strip.
     */
    private fun applyStatusBarInset() {
        findViewById<RelativeLayout>(R.id.pager_host).also { frameLayout ->
            val params = frameLayout.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0, getStatusHeightPref(), 0, 0)
            frameLayout.layoutParams = params
        }

        findViewById<View>(R.id.status_bar_aug).also { view ->
            val params = view.layoutParams as RelativeLayout.LayoutParams
            params.height = getStatusHeightPref()
            view.layoutParams = params
        }
    }

    private fun applyWallpaperTint() {
        // BACKALPHAWALL runs from 0 to 255 (the seek bar's range) with a default of 50; black at
        // that alpha dims the wallpaper, and the drawer colour is drawn as the image on top.
        wallColor = Color.argb(AppSettings.prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0)
        drawerImage!!.setBackgroundColor(wallColor)
        drawerImage!!.setImageDrawable(ColorDrawable(AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE)))
    }

    private fun setAppsTextColors(textColor: Int) {
        findViewById<View>(R.id.chgoptionclrimgview).setBackgroundColor(textColor)
        findViewById<TextView>(R.id.apps_picker).setTextColor(textColor)
        // SRC_ATOP tints only the icon's opaque pixels with the label colour.
        findViewById<ImageView>(R.id.option).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
    }

    private fun applyStatusBarVisibility() {
        if (AppSettings.prefs.getBoolean("ISINVISNAV", true)) {
            val bgColor = AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE)
            // The faint dark strip shows only for a mostly opaque (alpha above 100), near-white
            // drawer (RGB sum above 720 of 765); opaque white at 765 passes, while grey 0xC0 at
            // 576 hides it.
            if (Color.alpha(bgColor) > 100 && Color.red(bgColor) + Color.green(bgColor) + Color.blue(bgColor) > 720) {
                findViewById<View>(R.id.status_bar_aug).visibility = View.VISIBLE
                findViewById<View>(R.id.status_bar_aug).setBackgroundColor(0x20000000)
            } else {
                findViewById<View>(R.id.status_bar_aug).visibility = View.INVISIBLE
            }
        } else {
            // With ISINVISNAV off, the strip keeps its visibility and takes the STATUSBARCLR
            // colour.
            findViewById<View>(R.id.status_bar_aug).setBackgroundColor(AppSettings.prefs.getInt("STATUSBARCLR", Color.BLACK))
        }
    }

    private fun bindViews() {
        drawerImage = findViewById(R.id.activity_apps_listImageView)
        findViewById<View>(R.id.chgtxtclrimgview).setBackgroundColor(AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE))
    }

    private fun refreshUi() {
        bindViews()
        applyColors()
        applyStatusBarVisibility()
    }

    private fun applyColors() {
        // Any exception is ignored, for example when drawerImage is still null before bindViews
        // ran.
        try {
            applyWallpaperTint()
            setAppsTextColors(AppSettings.prefs.getInt("APPSCOLR", Color.WHITE))
        } catch (e: Exception) {
        }
    }

    private fun showAppsColorPicker() {
        val color = AppSettings.prefs.getInt("APPSCOLR", Color.WHITE)
        // Label colours go through the opaque picker and are saved and shown at once; this does
        // not set drawerChanged.
        OpaqueColorPickerDialog(this, color, object : OpaqueColorPickerDialog.ColorPickedListener {
            override fun onColorPicked(handler: OpaqueColorPickerDialog, color: Int) {
                AppSettings.prefs.edit().putInt("APPSCOLR", color).apply()
                setAppsTextColors(color)
            }
        }).show()
    }

    private fun openDrawerColorPicker() {
        val color = AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE)
        ColorPickerDialog(this, color, this).show()
    }

    override fun onColorPicked(dialog: ColorPickerDialog, color: Int) {
        // Picking the same colour returns early, so nothing is marked as changed.
        if (AppSettings.prefs.getInt("DRAWERCLR", Color.WHITE) == color) return
        drawerChanged = true
        AppSettings.prefs.edit().putInt("DRAWERCLR", color).apply()
        findViewById<View>(R.id.chgtxtclrimgview).setBackgroundColor(color)
        // Keep the app label color readable against an opaque drawer background
        if (Color.alpha(color) > 100) {
            val brightness = Color.red(color) + Color.green(color) + Color.blue(color)
            val textColor = AppSettings.prefs.getInt("APPSCOLR", Color.WHITE)
            val textBrightness = Color.red(textColor) + Color.green(textColor) + Color.blue(textColor)
            // An opaque background with an RGB sum under 385 forces a white label if the label's
            // sum is under 45, and a brighter one forces black if the label's sum is over 720,
            // e.g. drawer 0xFF202020 (sum 96) with a black label turns the label white.
            if (brightness < 385) {
                if (textBrightness < 45) AppSettings.prefs.edit().putInt("APPSCOLR", Color.WHITE).apply()
            } else if (textBrightness > 720) {
                AppSettings.prefs.edit().putInt("APPSCOLR", Color.BLACK).apply()
            }
        }
        // applyColors rereads APPSCOLR, so any label colour adjusted above is shown.
        applyColors()
        applyStatusBarVisibility()
    }

    private fun notifyDrawerChanged() {
        // homeScreen is asserted non-null only when something actually changed.
        if (drawerChanged) AppSettings.homeScreen!!.onDrawerBackgroundChanged()
    }

    override fun onStart() {
        super.onStart()
        if (isFirstStart) refreshUi()
        isFirstStart = false
    }

    override fun onDestroy() {
        notifyDrawerChanged()
        // The dim dialog is cancelled so that it does not outlive the activity's window.
        transparencyDialog?.cancel()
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
     * Public entry points with the View signature used by click handlers.
     */
    fun optionClr(view: View) = showAppsColorPicker()
    fun transparency(view: View) {
        val builder = AlertDialog.Builder(this, if (defaultTheme) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.transparent_blur, null, false)
        builder.setView(dialogView)
        builder.setNegativeButton(
            getString(R.string.alert_dia_name_ok)
        ) { dialog, which -> dialog.cancel() }
        transparencyDialog = builder.create()
        setupTransparencySeekBar(dialogView)
        transparencyDialog!!.show()
        // The tint is reapplied, and the change marked, only when the saved alpha differs from the
        // one behind wallColor.
        transparencyDialog!!.setOnDismissListener {
            if (AppSettings.prefs.getInt("BACKALPHAWALL", 50) != Color.alpha(wallColor)) {
                drawerChanged = true
                applyWallpaperTint()
            }
        }
    }

    private fun setupTransparencySeekBar(view: View) {
        wallText = view.findViewById(R.id.txt_wall)
        val seekBar = view.findViewById<SeekBar>(R.id.wall_seekbar)
        seekBar.max = 255
        val currentAlpha = AppSettings.prefs.getInt("BACKALPHAWALL", 50)
        // The percentage is for display only, e.g. 50 / 255 * 100 = 19.6, shown as 19.
        wallAlphaPercent = currentAlpha.toDouble() / 255 * 100
        seekBar.progress = currentAlpha
        wallText!!.text = String.format(getString(R.string.dim_wallpaper), wallAlphaPercent.toInt())
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                wallAlphaPercent = progress.toDouble() / 255 * 100
                wallText!!.text = String.format(getString(R.string.dim_wallpaper), wallAlphaPercent.toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar ?: return
                // The alpha is saved only when the finger lifts; while dragging, only the
                // percentage label updates.
                AppSettings.prefs.edit().putInt("BACKALPHAWALL", seekBar.progress).apply()
            }
        })
    }

    /**
     * Opens the drawer background picker, whose result returns through onColorPicked because this
     * activity is its listener.
     */
    fun gridbackground(view: View) = openDrawerColorPicker()
}
