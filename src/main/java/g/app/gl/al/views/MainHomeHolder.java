/*
 * Home screen container that runs every touch through a SwipeDetector and forwards the detected
 * taps, swipes and long presses to an ActivityCallbacks listener, tagged with the home swipe key.
 * Each event reaches the detector in dispatchTouchEvent before normal dispatch, so children still
 * get it too. The listener decides per gesture whether touch is allowed and must be set before the
 * first touch.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import gesture.ActivityCallbacks;
import gesture.GestureListener;
import gesture.SwipeDetector;

import app.bitmap.GestureHelper;

public final class MainHomeHolder extends RelativeLayout implements GestureListener {
   private SwipeDetector gestureDetector;
   private ActivityCallbacks listener;

   public MainHomeHolder(Context context, AttributeSet set, int defStyleAttr) {
      super(context, set, defStyleAttr);
      this.initGestureDetector();
   }

   public MainHomeHolder(Context context, AttributeSet set) {
      this(context, set, 0);
   }

   private final void initGestureDetector() {
      Context context = this.getContext();
      this.gestureDetector = new SwipeDetector(context, this, 0);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      if(event == null) {
         return false;
      }

      // Returning false on a down means this view does not take the gesture, so neither the
      // detector nor the children see any of it.
      if(event.getAction() == MotionEvent.ACTION_DOWN && !this.listener.isTouchAllowed()) {
         return false;
      }

      this.gestureDetector.handleTouch(event);
      return super.dispatchTouchEvent(event);
   }

   public final void setGestureConfig(int swipeUpFactor, boolean swipeToOpenDrawer) {
      SwipeDetector detector = this.gestureDetector;
      detector.setSwipeUpFactor(swipeUpFactor);
      detector.setSwipeToOpenDrawer(swipeToOpenDrawer);
   }

   public final ActivityCallbacks getListener() {
      return this.listener;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      // A down is intercepted only when the listener forbids touch; otherwise the default
      // interception applies.
      return event == null?false:(event.getAction() == MotionEvent.ACTION_DOWN?(this.listener.isTouchAllowed()?super.onInterceptTouchEvent(event):true):super.onInterceptTouchEvent(event));
   }

   @Override
   public void onSingleTapConfirmed(MotionEvent event) {
      this.listener.onSingleTap(GestureHelper.INSTANCE.getHomeSwipeKey(), event);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Claiming every event keeps the gesture coming here when no child takes it.
      return true;
   }

   @Override
   public void onDoubleTap() {
      this.listener.onDoubleTap(GestureHelper.INSTANCE.getHomeSwipeKey());
   }

   @Override
   public void onSwipe(String direction) {
      this.listener.onSwipe(GestureHelper.INSTANCE.getHomeSwipeKey(), direction);
   }

   @Override
   public void onLongPress() {
      this.listener.onLongPress(GestureHelper.INSTANCE.getHomeSwipeKey());
   }

   public final void setListener(ActivityCallbacks listener) {
      this.listener = listener;
   }

   public final void setSwipeToOpenDrawer(boolean swipeToOpenDrawer) {
      this.gestureDetector.setSwipeToOpenDrawer(swipeToOpenDrawer);
   }
}
