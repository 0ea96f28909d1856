/*
 * Only onSingleTap gets the MotionEvent, so the receiver can use where the tap landed; the other
 * calls pass only keys.
 */
package gesture

import android.view.MotionEvent

/** What the home screen does with the touch gestures of its views; [key] names the view's source. */
interface ActivityCallbacks {
    fun isTouchAllowed(): Boolean
    fun onSingleTap(key: String, e: MotionEvent)
    fun onDoubleTap(key: String)
    fun onSwipe(key: String, direction: String)
    fun onLongPress(key: String)
}
