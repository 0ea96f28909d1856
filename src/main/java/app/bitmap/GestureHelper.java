/*
 * Classifies a fling between two touch events into one of four swipe key strings, and exposes the
 * fixed key strings for other gestures through getters. The thresholds live in static fields
 * shared by all callers. They start as fixed pixel values, and updateDimensions replaces them with
 * density-scaled ones, so calling it before detectSwipe makes the limits match the screen.
 */
package app.bitmap;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

import app.gl.dialogs.ErrorLogger;
import kotlin.jvm.internal.Intrinsics;

public final class GestureHelper {
    public static final GestureHelper INSTANCE = new GestureHelper();
    private static final String changeUserKey = "change_user";
    private static final String doubleTapKey = "doubletap";
    /**
     * These defaults are raw pixels, used until updateDimensions runs. flingThreshold is only read
     * through its getter here.
     */
    private static float flingThreshold = 200.0f;
    private static final String homeSwipeKey = "swipe_on_home";
    private static final String homeSwipeMenuKey = "swipe_on_home_menu";
    private static float minSwipeDistance = 5.0f;
    private static float minSwipeVelocity = 400.0f;
    private static final String noGesKey = "noges";
    private static final String swipeDown2Key = "swipedown2";
    private static final String swipeDownKey = "swipedown";
    private static final String swipeLeft2Key = "swipeleft2";
    private static final String swipeLeftKey = "swipeleft";
    private static final String swipeRight2Key = "swiperight2";
    private static final String swipeRightKey = "swiperight";
    private static final String swipeUp2Key = "swipeup2";
    private static final String swipeUpAppsKey = "swipeupforapps";
    private static final String swipeUpKey = "swipeup";
    private static final String unspecifiedKey = "unspecified";

    private GestureHelper() {
    }

    /**
     * Unit 1 is dp (COMPLEX_UNIT_DIP), and the result is rounded up: 2 dp at density 2.75 gives
     * 5.5, which becomes 6 px.
     */
    private final float dpToPx(Resources resources, int dp) {
        return (float) Math.ceil((double) TypedValue.applyDimension(1, (float) dp, resources.getDisplayMetrics()));
    }

    public final String getChangeUserKey() {
        return changeUserKey;
    }

    public final String getDoubleTapKey() {
        return doubleTapKey;
    }

    public final String getNoGesKey() {
        return noGesKey;
    }

    public final String getSwipeDownKey() {
        return swipeDownKey;
    }

    public final String getSwipeDown2Key() {
        return swipeDown2Key;
    }

    public final String getSwipeLeftKey() {
        return swipeLeftKey;
    }

    public final String getSwipeLeft2Key() {
        return swipeLeft2Key;
    }

    public final String getHomeSwipeKey() {
        return homeSwipeKey;
    }

    public final String getHomeSwipeMenuKey() {
        return homeSwipeMenuKey;
    }

    public final String getSwipeRightKey() {
        return swipeRightKey;
    }

    public final String getSwipeRight2Key() {
        return swipeRight2Key;
    }

    public final String getSwipeUpKey() {
        return swipeUpKey;
    }

    public final String getSwipeUp2Key() {
        return swipeUp2Key;
    }

    public final String getSwipeUpAppsKey() {
        return swipeUpAppsKey;
    }

    /**
     * The axis with the larger travel wins, with ties going vertical. A swipe is reported only
     * when both speed and distance on that axis exceed the thresholds. For example, moving from x
     * 100 to 300 with 20 px of vertical travel and velocityX -900 gives swiperight, since absolute
     * values are compared.
     */
    public final String detectSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Intrinsics.checkNotNullParameter(e1, "e1");
        Intrinsics.checkNotNullParameter(e2, "e2");
        try {
            float distanceX = Math.abs(e1.getX() - e2.getX());
            float distanceY = Math.abs(e1.getY() - e2.getY());
            float velX = Math.abs(velocityX);
            float velY = Math.abs(velocityY);
            float diffY = Math.abs(e2.getY() - e1.getY());
            if (Math.abs(e2.getX() - e1.getX()) > diffY) {
                if (velX > minSwipeVelocity && distanceX > minSwipeDistance) {
                    return e1.getX() > e2.getX() ? swipeLeftKey : swipeRightKey;
                }
            } else if (velY > minSwipeVelocity && distanceY > minSwipeDistance) {
                // Screen y grows downward, so a larger y at the end means a downward swipe.
                return e1.getY() < e2.getY() ? swipeDownKey : swipeUpKey;
            }
        } catch (Exception e) {
            ErrorLogger.instance.logError(e);
        }
        return unspecifiedKey;
    }

    public final float getFlingThreshold() {
        return flingThreshold;
    }

    public final String getUnspecifiedKey() {
        return unspecifiedKey;
    }

    /**
     * Sets 2 dp of distance, 200 dp of velocity and 100 dp of fling; call it again after a density
     * change.
     */
    public final void updateDimensions(Resources res) {
        Intrinsics.checkNotNullParameter(res, "res");
        minSwipeDistance = dpToPx(res, 2);
        minSwipeVelocity = dpToPx(res, 200);
        flingThreshold = dpToPx(res, 100);
    }
}
