/*
 * Holds the open app drawer and lets a downward drag close it through a DrawerSlider. On each down
 * that the slider can track, dispatchTouchEvent resets the gesture flags, uses updateCanScroll to
 * decide whether closing by drag is allowed right now, and keeps a copy of the down.
 * onInterceptTouchEvent then feeds events to onTouchEvent, which starts a drag once the finger
 * moves far enough down without moving sideways. From then on interception takes the gesture and
 * the slider gets every event. setSwipeActionForDrawer also looks up the grid, bubble and drag
 * views, and loadPrefs supplies the settings that updateCanScroll reads.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import drag.DragAbortable;

import app.gl.dialogs.AppSettings;
import app.gl.dialogs.R;
import g.app.gl.al.drawer.DrawerGrid;

import swipe.DrawerSlider;

public final class MainAppDrawerHolder extends RelativeLayout implements DragAbortable {
   private View fastIndexBubble;
   private View dragOpView;
   private DrawerGrid drawerGrid;
   private boolean draggingDrawer;
   private boolean touchBlocked;
   private boolean verticalSwipe;
   private boolean horizontalSwipe;
   private MotionEvent downEvent;
   private final float touchSlopX;
   private final float touchSlopY;
   private DrawerSlider swipeAction;
   private boolean swipeDownToClose;
   private boolean gridStyle;

   public MainAppDrawerHolder(Context context, AttributeSet set, int defStyleAttr) {
      super(context, set, defStyleAttr);
      this.draggingDrawer = true;
      this.verticalSwipe = true;
      this.horizontalSwipe = true;
      this.touchSlopX = this.dpToPx(5);
      this.touchSlopY = this.dpToPx(2);
      this.swipeDownToClose = true;
      this.gridStyle = true;
   }

   public MainAppDrawerHolder(Context context, AttributeSet set) {
      this(context, set, 0);
   }

   // Touches go to the children instead of closing the drawer while it cannot be swiped shut.
   private final void updateCanScroll() {
      boolean blocked;
      // Blocked whenever drag-to-close is off or the drag view is showing. With VIEWSTYLE 0 and
      // the drag view hidden, it is never blocked. Otherwise it is also blocked while the bubble
      // is shown or the grid is not at its top, since canScrollVertically(-1) is true while the
      // grid can still scroll up.
      if(this.swipeDownToClose) {
         // findViews must have run, or these view lookups throw.
         if(this.dragOpView.getVisibility() == View.VISIBLE) {
            blocked = true;
         } else if(!this.gridStyle) {
            if(this.fastIndexBubble.getVisibility() == View.VISIBLE) {
               blocked = true;
            } else {
               if(this.drawerGrid.canScrollVertically(-1)) {
                  blocked = true;
               } else {
                  blocked = false;
               }
            }
         } else {
            blocked = false;
         }
      } else {
         blocked = true;
      }

      this.touchBlocked = blocked;
   }

   /**
    * Marks the gesture blocked so the rest of it goes to the children, and tells the slider to
    * cancel closing; the next trackable down clears this.
    */
   private final void cancelDrag() {
      this.touchBlocked = true;
      this.draggingDrawer = false;
      this.horizontalSwipe = false;
      this.verticalSwipe = false;
      this.swipeAction.cancelCloseDrawer();
   }

   private final float dpToPx(int dp) {
      return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, this.getResources().getDisplayMetrics());
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      if(event == null) {
         return false;
      } else {
         if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // When the slider cannot track, the flags keep their last values and
            // onInterceptTouchEvent takes the gesture instead.
            if(this.swipeAction.canTrackTouch()) {
               this.draggingDrawer = false;
               this.touchBlocked = false;
               this.horizontalSwipe = false;
               this.verticalSwipe = false;
               this.updateCanScroll();
               this.downEvent = MotionEvent.obtain(event);
               this.swipeAction.handleTouch(event);
            }
         }

         // The down reaches the slider before normal dispatch, so the slider sees the gesture
         // start even if a child consumes it.
         return super.dispatchTouchEvent(event);
      }
   }

   public final void findViews() {
      this.drawerGrid = (DrawerGrid)this.findViewById(R.id.grid);
      this.fastIndexBubble = this.findViewById(R.id.fast_index_bubble);
      this.dragOpView = this.findViewById(R.id.dragop);
   }

   /**
    * Read anew on each call; the values take effect at the next down, when updateCanScroll uses
    * them.
    */
   public final void loadPrefs() {
      AppSettings prefs = AppSettings.INSTANCE;
      this.swipeDownToClose = prefs.getPrefs().getBoolean("SWIPEDOWNTOCLOSEDRWER", true);
      boolean grid;
      if(prefs.getPrefs().getInt("VIEWSTYLE", 0) == 0) {
         grid = true;
      } else {
         grid = false;
      }

      this.gridStyle = grid;
   }

   public final DrawerSlider getSwipeActionForDrawer() {
      return this.swipeAction;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      if(event == null) {
         return false;
      } else {
         if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // While the slider cannot track, the whole gesture is taken so children get
            // nothing.
            if(!this.swipeAction.canTrackTouch()) {
               return true;
            }
         }

         if(this.touchBlocked) {
            return false;
         }

         this.onTouchEvent(event);
         // Once onTouchEvent has set draggingDrawer, returning true moves the rest of the gesture
         // to this view's onTouchEvent.
         return this.draggingDrawer || super.onInterceptTouchEvent(event);
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if(event == null) {
         return false;
      } else if(this.touchBlocked) {
         return true;
      } else {
         int actionType = event.getAction();
         if(this.draggingDrawer) {
            this.swipeAction.handleTouch(event);
            return true;
         } else {
            switch(actionType) {
            // Up and cancel go to the slider even without a drag, so it can finish its
            // tracking.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               this.swipeAction.handleTouch(event);
               break;
            case MotionEvent.ACTION_MOVE:
               float rawY = event.getRawY();
               MotionEvent down = this.downEvent;
               // dy keeps its sign, so only downward movement counts. At density 1.5 the slops are
               // 3 px and 7.5 px: moving 4 px down and 2 px sideways starts a drag, while moving 4
               // px up just waits for the next move.
               float dy = rawY - down.getRawY();
               float rawX = event.getRawX();
               down = this.downEvent;
               float dx = Math.abs(rawX - down.getRawX());
               boolean moved;
               if(dy > this.touchSlopY) {
                  moved = true;
               } else {
                  moved = false;
               }

               this.verticalSwipe = moved;
               if(dx > this.touchSlopX) {
                  moved = true;
               } else {
                  moved = false;
               }

               this.horizontalSwipe = moved;
               if(this.verticalSwipe) {
                  if(!this.horizontalSwipe) {
                     this.draggingDrawer = true;
                     return true;
                  }
               } else if(!this.horizontalSwipe) {
                  return true;
               }

               // Sideways travel past the slop ends any close for this gesture and leaves the
               // gesture to the children.
               this.touchBlocked = true;
               this.draggingDrawer = false;
            }

            return true;
         }
      }
   }

   @Override
   public void abortDrag() {
      this.cancelDrag();
   }

   /**
    * Also calls findViews, so this must run after the grid, bubble and drag views are in the
    * layout.
    */
   public final void setSwipeActionForDrawer(DrawerSlider swipeAction) {
      this.swipeAction = swipeAction;
      this.findViews();
   }
}
