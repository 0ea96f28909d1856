/*
 * Image view that turns gestures on itself into listener calls through a SwipeDetector, which is
 * given this view as its GestureListener. onTouchEvent feeds every event to the detector and
 * claims it, so the view keeps receiving the whole gesture. Taps and double taps are ignored.
 * Swipes and long presses go to the listener set with setListener, which must be set before the
 * first gesture.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Objects;

import gesture.ActivityCallbacks;
import gesture.GestureListener;
import gesture.SwipeDetector;

import app.bitmap.GestureHelper;

public final class UserImageView extends ImageView implements GestureListener {
   private SwipeDetector gestureDetector;
   private ActivityCallbacks listener;

   public UserImageView(Context context, AttributeSet set, int defStyleAttr) {
      super(context, set, defStyleAttr);
      this.initGestureDetector();
   }

   public UserImageView(Context context, AttributeSet set) {
      this(context, set, 0);
   }

   private final void initGestureDetector() {
      Context context = this.getContext();
      this.gestureDetector = new SwipeDetector(context, this, 0);
   }

   public final ActivityCallbacks getListener() {
      return this.listener;
   }

   @Override
   public void onSingleTapConfirmed(MotionEvent event) {
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if(event == null) {
         return false;
      }

      this.gestureDetector.handleTouch(event);
      return true;
   }

   @Override
   public void onDoubleTap() {
   }

   @Override
   public void onSwipe(String direction) {
      GestureHelper helper = GestureHelper.INSTANCE;
      // Any of these swipes on the image is reported as the default direction.
      if(Objects.equals(direction, helper.getSwipeLeftKey()) || Objects.equals(direction, helper.getSwipeRightKey()) || Objects.equals(direction, helper.getSwipeUpKey()) || Objects.equals(direction, helper.getSwipeDownKey())) {
         // All four swipe directions make the same call, with the home swipe menu key and the
         // change-user key; any other direction string is ignored.
         this.listener.onSwipe(helper.getHomeSwipeMenuKey(), helper.getChangeUserKey());
      }

   }

   @Override
   public void onLongPress() {
      this.listener.onLongPress(GestureHelper.INSTANCE.getHomeSwipeMenuKey());
   }

   public final void setListener(ActivityCallbacks listener) {
      this.listener = listener;
   }

   /**
    * Only adjusts the detector; this view does not read the factor itself.
    */
   public final void setSwipeUpForAppsFactor(int factor) {
      this.gestureDetector.setSwipeUpFactor(factor);
   }
}
