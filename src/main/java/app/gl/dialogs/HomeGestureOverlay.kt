/*
 * Decides once per touch, on ACTION_DOWN, whether the overlay takes that touch. After that, a
 * touch can only be switched off: by a second finger, or when touchOwnedByItem claims it. Until
 * loadHomeSettings runs, onHome stays false, so every touch is accepted and drawn with the
 * overlay's default look. A finished gesture goes from the framework's performed listener to the
 * one GestureListener set last.
 */
package app.gl.dialogs

import android.content.Context
import android.gesture.Gesture
import android.gesture.GestureOverlayView
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A view to draw a gesture on; every stroke long enough is one, straight lines too. Once a gesture
 * is drawn, [GestureListener.onGestureDone] gets it.
 *
 * On the home screen ([loadHomeSettings]) it lies over the pages: a stroke counts only when it
 * starts in the region that GestureRegion stores (HOMEGESPOSITION, HOMEGESVERTICALSIZE,
 * HOMEGESHORIZONTALSIZE), on the main page alone when HOMEGESONMAINHONLY is set, and while
 * HOMEGESTURE is on; it is drawn in HOMEGESCOLOUR and HOMEGESWIDTH. A touch of two fingers, or
 * one that [touchOwnedByItem] gives to an item or a widget, is left to the pages.
 */
class HomeGestureOverlay(context: Context, attrs: AttributeSet?) : GestureOverlayView(context, attrs) {
    interface GestureListener {
        fun onGestureDone(overlay: HomeGestureOverlay, gesture: Gesture?)
    }

    /**
     * Only one listener is kept, and a later setGestureListener replaces it. A gesture finished
     * while none is set is dropped by the null-safe call.
     */
    private var listener: GestureListener? = null
    /**
     * Set to true only by loadHomeSettings and never cleared. While it is false, none of the
     * region fields below are read.
     */
    private var onHome = false
    private var homeGestures = true
    private var mainPageOnly = false
    /**
     * These hold the keys read from the GestureRegion prefs. Any value not named in accepts falls
     * to that when's else branch.
     */
    private var position = "fill"
    private var verticalSize = "smallVertical"
    private var horizontalSize = "smallHorizontal"
    /** Asked while a touch on home moves: true when the touch began on an item, which keeps it. */
    var touchOwnedByItem: () -> Boolean = { false }

    init {
        // Angles are at most 90 degrees, so every stroke past the length threshold is a gesture.
        gestureStrokeAngleThreshold = 91f
        // The framework calls this once a stroke is recognised as a gesture, and it is forwarded
        // with this overlay as the source.
        addOnGesturePerformedListener { _, gesture -> listener?.onGestureDone(this, gesture) }
    }

    fun setGestureListener(listener: GestureListener) {
        this.listener = listener
    }

    fun loadHomeSettings() {
        onHome = true
        val prefs = AppSettings.prefs
        homeGestures = prefs.getBoolean("HOMEGESTURE", true)
        mainPageOnly = prefs.getBoolean("HOMEGESONMAINHONLY", false)
        position = prefs.getString("HOMEGESPOSITION", "fill")!!
        verticalSize = prefs.getString("HOMEGESVERTICALSIZE", "smallVertical")!!
        horizontalSize = prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal")!!
        gestureColor = prefs.getInt("HOMEGESCOLOUR", Color.WHITE)
        // A drag that is not (yet) a gesture leaves no trace on the page.
        uncertainGestureColor = Color.TRANSPARENT
        gestureStrokeWidth = LayoutPrefs.getGestureWidth().toFloat()
    }

    /**
     * Whether a stroke may start at x, y. The region keeps GestureRegion's margins: a side keeps
     * none, an eighth or two eighths of the width; the top or bottom position leaves the other
     * half out; the middle keeps none, one, two or three eighths of the height above and below.
     */
    private fun accepts(x: Float, y: Float): Boolean {
        // Off the home screen, every start point is allowed.
        if (!onHome) return true
        if (!homeGestures) return false
        // Child 0 is taken as the pager. If it is not a ViewPager, the safe cast gives null, which
        // equals no page number, so with mainPageOnly every stroke is refused.
        if (mainPageOnly && (getChildAt(0) as? ViewPager)?.currentItem != AppSettings.prefs.getInt("MAINHOMEPAGE", 0)) return false
        // Example: width 1080 with smallHorizontal gives side 135, so x must lie in 135..945. Any
        // value other than the two named gives 270.
        val side = when (horizontalSize) {
            "noneHorizontal" -> 0
            "smallHorizontal" -> width / 8
            else -> width / 8 * 2
        }
        // The integer division comes first. So height 1000 with mediumVertical gives 125 * 2 = 250
        // left out above and below.
        val margin = when (verticalSize) {
            "noneVertical" -> 0
            "smallVertical" -> height / 8
            "mediumVertical" -> height / 8 * 2
            else -> height / 8 * 3
        }
        // The pair is the band left out at the top and at the bottom. For top, y must be at most
        // height/2; for bottom, it must be at least height/2. In both cases the vertical size is
        // ignored.
        val (top, bottom) = when (position) {
            "top" -> 0 to height / 2
            "bottom" -> height / 2 to 0
            else -> margin to margin
        }
        // Both bounds are inclusive, so a touch exactly on the region's edge counts.
        return x >= side && x <= width - side && y >= top && y <= height - bottom
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The overlay is only enabled here, so a touch refused at its start stays off until
            // the next ACTION_DOWN.
            isEnabled = accepts(event.x, event.y)
        } else if (onHome && isEnabled && (event.pointerCount > 1 || touchOwnedByItem())) {
            // The stroke drawn so far is dropped, so a pinch or an item drag never ends as a
            // gesture. The isEnabled test makes this run at most once per touch.
            cancelGesture()
            isEnabled = false
        }
        // The event goes on to the framework's handling whether or not the overlay is enabled.
        return super.dispatchTouchEvent(event)
    }
}
