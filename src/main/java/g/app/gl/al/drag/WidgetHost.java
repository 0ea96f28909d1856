/*
 * Wraps a home-screen widget and decides when its touches are taken away from it.
 * onInterceptTouchEvent feeds every event to onTouchEvent and starts intercepting once the gesture
 * detector sees a fling, or a long press while a listener is set. On each ACTION_DOWN it tells
 * HomeActivity the widget is touched and pressed and reports scrollable descendants. Confirmed
 * single taps become callOnClick.
 */
package g.app.gl.al.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import g.app.gl.al.activity.HomeActivity;

public final class WidgetHost extends RelativeLayout {

    private boolean interceptTouch;
    private GestureDetector gestureDetector;
    private View.OnLongClickListener longClickListener;

    public WidgetHost(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initGestures(context);
    }


    @Override // android.view.ViewGroup
    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, layoutParams);
    }

    @Override // android.view.ViewGroup
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Routing events here lets the detector see the whole gesture even while children handle
        // it.
        if (ev == null) {return false;}onTouchEvent(ev);
        return interceptTouch;
    }


    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) {return false;}
        gestureDetector.onTouchEvent(ev);
        int action = ev.getAction();
        // Each new gesture resets interception and marks the widget as
        // touched and pressed before the scan for scrollable children.
        if (action == MotionEvent.ACTION_DOWN) {this.interceptTouch =false;HomeActivity.Companion.setTouchOnWidget(true);HomeActivity.Companion.setWidgetPressed(true);reportScrollableChildren(this);}
        // Returns true for any non-null event so later events of the gesture keep arriving.
        return true;
    }

    @Override // android.view.View
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        // Not passed to super, so the detector's onLongPress is the only caller of this listener.
        this.longClickListener = onLongClickListener;
    }


    /**
     * Depth-first; each level stops at its first scrollable child, but a parent keeps scanning
     * after a nested report, so one touch can report more than once.
     */
    private final void reportScrollableChildren(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = viewGroup.getChildAt(i);
            if (childView.canScrollVertically(1) || childView.canScrollVertically(-1)) {
                HomeActivity.Companion.onScrollableWidgetTouched();break;
            } else if (childView instanceof ViewGroup) {
                reportScrollableChildren((ViewGroup) childView);
            }
        }
    }

    private final void initGestures(Context context) {
        // Descendants cannot take focus.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                interceptTouch = true;
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) {
                    interceptTouch = true;
                    longClickListener.onLongClick(WidgetHost.this);
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                callOnClick();
                return false;
            }
        });
    }
}
