/*
 * handleTouch first records whether the gesture has used a second finger, then hands the event to
 * a GestureDetector. Its callbacks forward taps, double taps and long presses to the listener, and
 * turn flings into swipe keys through GestureHelper. Two-finger swipes get "2" appended, and long
 * presses are dropped once a second finger has been down. The drawer-opening key replaces a plain
 * swipe up only when setSwipeToOpenDrawer(true) has been called and swipeUpFactor is above 0.
 */
package gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import app.bitmap.GestureHelper

/**
 * Turns the touches of a view into taps, double taps, long presses and swipes of one or two
 * fingers. A one-finger swipe up that starts in the bottom [swipeUpFactor]th of the screen is the
 * swipe that opens the drawer, while that is on.
 */
class SwipeDetector(context: Context, private val listener: GestureListener, private var swipeUpFactor: Int) {
    private var swipeToOpenDrawer = false
    private var twoFingers = false
    private val screenHeight = context.resources.displayMetrics.heightPixels

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener.onSingleTapConfirmed(e)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            listener.onDoubleTap()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // A gesture that has used a second finger gives no long press.
            if (!twoFingers) listener.onLongPress()
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // The fling has no start event when the detector missed the down; it is then ignored.
            if (e1 == null) return false
            val helper = GestureHelper.INSTANCE
            var key = helper.detectSwipe(e1, e2, velocityX, velocityY)
            // A fling that GestureHelper cannot place in a direction is not reported.
            if (key == helper.unspecifiedKey) return false
            if (twoFingers) {
                key += "2"
            } else if (key == helper.swipeUpKey && swipeToOpenDrawer && swipeUpFactor > 0 &&
                e1.rawY > screenHeight - screenHeight / swipeUpFactor
            ) {
                key = helper.swipeUpAppsKey
            }
            listener.onSwipe(key)
            return true
        }
    })

    fun handleTouch(event: MotionEvent) {
        // The flag is reset on each new gesture and stays set once a second pointer appears, so a
        // fling at the end of that gesture still counts as two-finger.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) twoFingers = false
        if (event.pointerCount > 1) twoFingers = true
        detector.onTouchEvent(event)
    }

    fun setSwipeUpFactor(factor: Int) {
        swipeUpFactor = factor
    }

    fun setSwipeToOpenDrawer(swipeToOpenDrawer: Boolean) {
        this.swipeToOpenDrawer = swipeToOpenDrawer
    }
}
