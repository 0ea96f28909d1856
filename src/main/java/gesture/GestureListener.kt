/*
 * Only the confirmed single tap carries its event; the others report just that they happened, or
 * the swipe key.
 */
package gesture

import android.view.MotionEvent

/** The gestures that a [SwipeDetector] reports. */
interface GestureListener {
    fun onSingleTapConfirmed(event: MotionEvent)
    fun onDoubleTap()
    /** [direction] is a swipe key of GestureHelper, with "2" added for two fingers. */
    fun onSwipe(direction: String)
    fun onLongPress()
}
