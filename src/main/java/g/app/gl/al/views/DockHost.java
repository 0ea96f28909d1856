/*
 * Hosts the dock row and turns a vertical drag that starts on it into drawer movement through a
 * DrawerSlider. onInterceptTouchEvent records each down and passes it to the slider, then hands
 * later events to onTouchEvent, which classifies the gesture against small dp slop distances. Once
 * a drag is chosen, interception takes over the gesture and every further event goes straight to
 * the slider. A sideways move or cancelDrag switches tracking off until the next down.
 * setSwipeActionForDrawer must run before the first touch, since the down path calls the slider.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import swipe.DrawerSlider;

public final class DockHost extends LinearLayout {
   private boolean dragging;
   private boolean touchEnabled;
   private MotionEvent downEvent;
   private boolean verticalMove;
   private boolean horizontalMove;
   private DrawerSlider swipeAction;
   private final float touchSlopX;
   private final float touchSlopY;
   private boolean dragToOpenDrawer;

   public DockHost(Context context, AttributeSet set) {
      super(context, set);
      this.dragging = true;
      this.touchEnabled = true;
      this.verticalMove = true;
      this.horizontalMove = true;
      this.touchSlopX = this.dpToPx(5);
      this.touchSlopY = this.dpToPx(2);
      this.dragToOpenDrawer = true;
   }

   private final float dpToPx(int dp) {
      // 5 dp at density 2.0 gives 10 px.
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, this.getResources().getDisplayMetrics());
   }

   /**
    * Stops the current gesture from driving the drawer and asks the slider to cancel opening; the
    * next down turns tracking back on.
    */
   public final void cancelDrag() {
      this.touchEnabled = false;
      this.dragging = false;
      this.swipeAction.cancelOpenDrawer();
   }

   /**
    * Sets the slider that receives touch events and whether dock drags may open the drawer at all;
    * with that off, both touch handlers return false.
    */
   public final void setSwipeActionForDrawer(DrawerSlider swipeActionForDrawer, boolean dragToOpenDrawer) {
      this.swipeAction = swipeActionForDrawer;
      this.dragToOpenDrawer = dragToOpenDrawer;
   }

   public final DrawerSlider getSwipeActionForDrawer() {
      return this.swipeAction;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      if(event == null) {
         return false;
      } else if(!this.dragToOpenDrawer) {
         return false;
      } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
         // A copy is kept because the framework reuses event objects; later moves measure their
         // distance from it.
         this.downEvent = MotionEvent.obtain(event);
         this.dragging = false;
         this.touchEnabled = true;
         this.horizontalMove = false;
         this.verticalMove = false;
         this.swipeAction.handleTouch(event);
         return false;
      } else if(!this.touchEnabled) {
         return false;
      } else {
         this.onTouchEvent(event);
         // Once onTouchEvent has decided on a drag, returning true takes the rest of the gesture
         // away from the children.
         return this.dragging?true:super.onInterceptTouchEvent(event);
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if(event == null) {
         return false;
      } else if(!this.dragToOpenDrawer) {
         return false;
      } else if(!this.touchEnabled) {
         return false;
      } else {
         if(this.dragging) {
            this.swipeAction.handleTouch(event);
            return true;
         } else {
            // This relies on downEvent from the earlier down.
            if(event.getAction() == MotionEvent.ACTION_MOVE) {
               float rawY = event.getRawY();
               MotionEvent down = this.downEvent;
               float dy = Math.abs(rawY - down.getRawY());
               float rawX = event.getRawX();
               down = this.downEvent;
               float dx = Math.abs(rawX - down.getRawX());
               boolean moved;
               // Distances are absolute, so up and down count the same. At density 2.0, a move of
               // 5 px vertically and 3 px sideways makes verticalMove true (over 4 px) and
               // horizontalMove false (under 10 px), which starts a drag.
               if(dy > this.touchSlopY) {
                  moved = true;
               } else {
                  moved = false;
               }

               this.verticalMove = moved;
               if(dx > this.touchSlopX) {
                  moved = true;
               } else {
                  moved = false;
               }

               this.horizontalMove = moved;
               // A purely vertical move starts dragging the drawer open; any sideways move gives up.
               if(this.verticalMove) {
                  if(!this.horizontalMove) {
                     this.touchEnabled = true;
                     this.dragging = true;
                     return true;
                  }
               } else if(!this.horizontalMove) {
                  // Still inside both slops, so nothing is decided and the next move is measured
                  // again from the down.
                  return true;
               }

               this.touchEnabled = false;
               this.dragging = false;
            }

            return true;
         }
      }
   }

   public final void setDragToOpenDrawer(boolean dragToOpenDrawer) {
      this.dragToOpenDrawer = dragToOpenDrawer;
   }
}
