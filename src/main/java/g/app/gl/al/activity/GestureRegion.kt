/*
 * Lets the user choose where on the screen home gestures are picked up: a position (top, bottom or
 * fill), a vertical size, a horizontal size and a home-only switch. After the first layout it
 * measures the preview host, reads the saved choices from AppSettings.prefs and shows the chosen
 * region by padding the drag view host. Each public handler takes the clicked View, stores its tag
 * as the new choice, clears the highlight on sibling options and calls updatePadding.
 * updatePadding works out the paddings and hands off to updateSelectionViews, which highlights the
 * chosen options. Nothing is written until onStop, and only when the values differ from what is
 * stored.
 */
package g.app.gl.al.activity

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.R
import g.app.gl.al.custom.MySwitch

class GestureRegion : base.BaseActivity() {
    /**
     * Visible pixel size of dragViewHost, set once in initViews; until then it is zero, so any
     * padding worked out earlier would be zero too.
     */
    private var hostWidth : Int = 0
    private var hostHeight :Int = 0
    /**
     * Paddings worked out by updatePadding and applied to dragViewHost in updateSelectionViews.
     */
    private var leftPadding: Int = 0
    private var rightPadding : Int = 0
    private var bottomPadding: Int = 0
    private var topPadding: Int = 0
    private lateinit var gestureOnHomeSwitch: MySwitch
    private lateinit var topPositionView: TextView
    private lateinit var bottomPositionView: TextView
    private lateinit var fillPositionView: TextView
    /**
     * Holds the tag string of the selected position view; the same string is stored in prefs and
     * used to find the view to highlight.
     */
    private lateinit var positionSetting: String
    private lateinit var noneVerticalView: TextView
    private lateinit var smallVerticalView: TextView
    private lateinit var mediumVerticalView: TextView
    private lateinit var largeVerticalView: TextView
    private lateinit var verticalSizeSetting: String
    private lateinit var noneHorizontalView: TextView
    private lateinit var smallHorizontalView: TextView
    private lateinit var mediumHorizontalView: TextView
    private lateinit var horizontalSizeSetting: String
    private lateinit var hostView: ViewGroup
    private lateinit var dragViewHost: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeHelper.themeStyleRes)
        super.onCreate(savedInstanceState)
        configureActionBar()
        setContentView(R.layout.gesture_region)
        dragViewHost = findViewById<ViewGroup>(R.id.drag_view_host)
        hostView = findViewById<ViewGroup>(R.id.host)
        findViewById<View>(R.id.control_position).setBackgroundResource(ThemeHelper.cardBackgroundRes)
        findViewById<View>(R.id.control_vertical_size).setBackgroundResource(ThemeHelper.cardBackgroundRes)
        findViewById<View>(R.id.control_horizontal_size).setBackgroundResource(ThemeHelper.cardBackgroundRes)
        // The host size is only known after the first layout pass
        dragViewHost.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                initViews()
                // The listener is removed so initViews runs only once. Otherwise every later
                // layout, including those set off by setPadding, would read prefs again and throw
                // away the unsaved choices.
                dragViewHost.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    private fun initViews() {
        val rect = Rect()
        // This measures only the visible on-screen part, so a clipped host gives a smaller size
        // than the view itself.
        dragViewHost.getGlobalVisibleRect(rect)
        hostHeight = rect.height()
        hostWidth = rect.width()
        positionSetting = AppSettings.prefs.getString("HOMEGESPOSITION", "fill") ?: ""
        verticalSizeSetting = AppSettings.prefs.getString("HOMEGESVERTICALSIZE", "smallVertical") ?: ""
        horizontalSizeSetting = AppSettings.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal") ?: ""
        topPositionView = hostView.findViewWithTag<TextView>("top")
        bottomPositionView = hostView.findViewWithTag<TextView>("bottom")
        fillPositionView = hostView.findViewWithTag<TextView>("fill")
        noneVerticalView = hostView.findViewWithTag<TextView>("noneVertical")
        smallVerticalView = hostView.findViewWithTag<TextView>("smallVertical")
        mediumVerticalView = hostView.findViewWithTag<TextView>("mediumVertical")
        largeVerticalView = hostView.findViewWithTag<TextView>("largeVertical")
        noneHorizontalView = hostView.findViewWithTag<TextView>("noneHorizontal")
        smallHorizontalView = hostView.findViewWithTag<TextView>("smallHorizontal")
        mediumHorizontalView = hostView.findViewWithTag<TextView>("mediumHorizontal")
        gestureOnHomeSwitch = findViewById(R.id.gesture_on_home_only)
        gestureOnHomeSwitch.isChecked = AppSettings.prefs.getBoolean("HOMEGESONMAINHONLY", false)
        // With top or bottom, updatePadding ignores the vertical size, so those controls are
        // disabled. With fill, the "none" horizontal option is disabled instead.
        if (positionSetting != "fill") setVerticalControlsEnabled(false)
        else setNoneHorizontalState(false)
        updatePadding()
    }

    /**
     * Clears the other two position highlights, re-enables "none" horizontal and disables the
     * vertical controls. The clicked view is highlighted at the end of updatePadding.
     */
    fun topPosition(v: View) {
        positionSetting = v.tag as String
        bottomPositionView.background = null
        fillPositionView.background = null
        setNoneHorizontalState(true)
        setVerticalControlsEnabled(false)
        updatePadding()
    }

    fun bottomPosition(v: View) {
        positionSetting = v.tag as String
        topPositionView.background = null
        fillPositionView.background = null
        setNoneHorizontalState(true)
        setVerticalControlsEnabled(false)
        updatePadding()
    }

    /**
     * Fill does not allow "none" horizontal, so that choice is moved to small.
     * setNoneHorizontalState clears the old highlight, and updateSelectionViews then highlights
     * the small option.
     */
    fun fillPosition(v: View) {
        positionSetting = v.tag as String
        bottomPositionView.background = null
        topPositionView.background = null
        setVerticalControlsEnabled(true)
        setNoneHorizontalState(false)
        if (horizontalSizeSetting == "noneHorizontal") {
            horizontalSizeSetting = "smallHorizontal"
        }
        updatePadding()
    }

    /**
     * Each vertical-size handler clears the other three options. The clicked one is highlighted
     * again in updateSelectionViews.
     */
    fun noneVertical(v: View) {
        verticalSizeSetting = v.tag as String
        smallVerticalView.background = null
        mediumVerticalView.background = null
        largeVerticalView.background = null
        updatePadding()
    }

    fun smallVertical(v: View) {
        verticalSizeSetting = v.tag as String
        noneVerticalView.background = null
        mediumVerticalView.background = null
        largeVerticalView.background = null
        updatePadding()
    }

    fun mediumVertical(v: View) {
        verticalSizeSetting = v.tag as String
        smallVerticalView.background = null
        noneVerticalView.background = null
        largeVerticalView.background = null
        updatePadding()
    }

    fun largeVertical(v: View) {
        verticalSizeSetting = v.tag as String
        smallVerticalView.background = null
        mediumVerticalView.background = null
        noneVerticalView.background = null
        updatePadding()
    }

    /**
     * Horizontal size has only three options, so each handler clears two siblings.
     */
    fun noneHorizontal(v: View) {
        horizontalSizeSetting = v.tag as String
        smallHorizontalView.background = null
        mediumHorizontalView.background = null
        updatePadding()
    }

    fun smallHorizontal(v: View) {
        horizontalSizeSetting = v.tag as String
        mediumHorizontalView.background = null
        noneHorizontalView.background = null
        updatePadding()
    }

    fun mediumHorizontal(v: View) {
        horizontalSizeSetting = v.tag as String
        smallHorizontalView.background = null
        noneHorizontalView.background = null
        updatePadding()
    }

    /**
     * The switch is only flipped here; its state is saved in onStop.
     */
    fun gestureOnHomeOnly(v: View) {
        gestureOnHomeSwitch.isChecked = !gestureOnHomeSwitch.isChecked
    }

    /**
     * Example with a 1080x1920 host: small horizontal gives 1080/8 = 135 on each side, and medium
     * gives 135*2 = 270, leaving a region 540 wide. Top sets the bottom padding to 960, so only
     * the upper half stays. Fill with large gives 240*3 = 720 above and below, leaving 480 in the
     * middle. Division happens before multiplication, so any remainder is dropped first: width
     * 1085 still gives 270.
     */
    private fun updatePadding() {
        when (horizontalSizeSetting) {
            "noneHorizontal" -> {
                leftPadding = 0
                rightPadding = leftPadding
            }
            "smallHorizontal" -> {
                leftPadding = hostWidth / 8
                rightPadding = leftPadding
            }
            else -> {
                leftPadding = hostWidth / 8 * 2
                rightPadding = leftPadding
            }
        }
        when (positionSetting) {
            "top" -> {
                topPadding = 0
                bottomPadding = hostHeight / 2
            }
            "bottom" -> {
                bottomPadding = 0
                topPadding = hostHeight / 2
            }
            else -> {
                when (verticalSizeSetting) {
                    "noneVertical" -> {
                        bottomPadding = 0
                        topPadding = bottomPadding
                    }
                    "smallVertical" -> {
                        bottomPadding = hostHeight / 8
                        topPadding = bottomPadding
                    }
                    "mediumVertical" -> {
                        bottomPadding = hostHeight / 8 * 2
                        topPadding = bottomPadding
                    }
                    else -> {
                        bottomPadding = hostHeight / 8 * 3
                        topPadding = bottomPadding
                    }
                }
            }
        }
        updateSelectionViews()
    }

    /**
     * Only dims and disables the controls. verticalSizeSetting is kept, so the old choice stays
     * highlighted and returns when fill is picked again.
     */
    private fun setVerticalControlsEnabled(enabled: Boolean) {
        findViewById<View>(R.id.control_vertical_size).isEnabled = enabled
        findViewById<View>(R.id.control_vertical_size).alpha = if (enabled) 1.0f else 0.5f
        noneVerticalView.isEnabled = enabled
        smallVerticalView.isEnabled = enabled
        mediumVerticalView.isEnabled = enabled
        largeVerticalView.isEnabled = enabled
    }

    /**
     * The background is always cleared, whatever the value of enabled. If "none" is still the
     * chosen horizontal size, updateSelectionViews highlights it again.
     */
    private fun setNoneHorizontalState(enabled: Boolean) {
        noneHorizontalView.background = null
        noneHorizontalView.alpha = if (enabled) 1.0f else 0.5f
        noneHorizontalView.isEnabled = enabled
    }

    private fun configureActionBar() {
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * Finds the views whose tags match the three settings and marks them as selected. The padding
     * then shrinks the content area of dragViewHost to show the chosen region.
     */
    private fun updateSelectionViews() {
        hostView.findViewWithTag<View>(verticalSizeSetting)
                .setBackgroundResource(R.drawable.checker_alternate)
        hostView.findViewWithTag<View>(horizontalSizeSetting)
                .setBackgroundResource(R.drawable.checker_alternate)
        hostView.findViewWithTag<View>(positionSetting)
                .setBackgroundResource(R.drawable.checker_alternate)
        dragViewHost.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
    }

    /**
     * Uses the same defaults as initViews, so an untouched default does not count as a change.
     */
    private fun hasUnsavedChanges(): Boolean {
        return !(AppSettings.prefs.getString("HOMEGESPOSITION", "fill") == positionSetting &&
                AppSettings.prefs.getString("HOMEGESVERTICALSIZE", "smallVertical") == verticalSizeSetting &&
                AppSettings.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal") == horizontalSizeSetting &&
                AppSettings.prefs.getBoolean("HOMEGESONMAINHONLY", false) == gestureOnHomeSwitch.isChecked)
    }

    private fun saveSettings() {
        // commit writes synchronously before onStop goes on.
        AppSettings.prefs
                .edit()
                .putString("HOMEGESPOSITION", positionSetting)
                .putString("HOMEGESVERTICALSIZE", verticalSizeSetting)
                .putString("HOMEGESHORIZONTALSIZE", horizontalSizeSetting)
                .putBoolean("HOMEGESONMAINHONLY", gestureOnHomeSwitch.isChecked)
                .commit()
    }

    override fun onStop() {
        if (hasUnsavedChanges()) {
            saveSettings()
            // The home screen is told only after the commit, so the new values are already stored
            // when its callback runs.
            AppSettings.homeScreen!!.onGestureRegionChanged()
        }
        super.onStop()
    }
}
