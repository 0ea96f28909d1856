/*
 * Animates and draws an overscroll glow: the lower cap of a large circle, clipped to bounds and
 * scaled vertically. onPull sets alpha and scale from the accumulated pull and holds them for 167
 * ms, then PULL_DECAY fades them over 2 s; onRelease fades them over 600 ms instead. draw advances
 * the animation on every call and returns whether another frame is needed. Until setSize runs,
 * bounds are empty and onPull computes a scale of 0.
 */
package app.home.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public final class EdgeGlowEffect {
    public static final Companion COMPANION = new Companion();

    private static final String TAG = "EdgeEffect";
    private static final int RECEDE_DURATION = 600; // 0.6 secs
    private static final int PULL_DURATION = 167; // 0.167 secs
    private static final int PULL_DECAY_DURATION = 2000; // 2.0 secs
    /**
     * onPull never raises alpha above this, so draw's paint alpha peaks at (int)(255 * 0.5) = 127.
     */
    private static final float MAX_ALPHA = 0.5f;
    private static final float DEFAULT_FRICTION = 0.09f;
    private static final float MAX_SCALE = 2f;
    private static final int MIN_DURATION = 100;
    private static final int MAX_DURATION = 10000;
    private static final float EPSILON = 0.001f;

    private static final double WAVE_ANGLE = Math.PI / 5;
    private static final float SIN_WAVE_ANGLE = (float) Math.sin(WAVE_ANGLE);
    private static final float COS_WAVE_ANGLE = (float) Math.cos(WAVE_ANGLE);
    private static final float RADIUS_FACTOR = 0.5f;

    private static final int STATE_IDLE = 0; // <---\
    private static final int STATE_PULL = 1; //     |
    private static final int STATE_ABSORB = 2; //   |
    private static final int STATE_RECEDE = 3; // ----
    private static final int STATE_PULL_DECAY = 4;

    // How much each pull raises the glow alpha.
    private static final float PULL_ALPHA_FACTOR = 0.8f;
    private static final float MIN_SCALE = 0.0f;
    private static final int MAX_PULL_COUNT = 6;

    /**
     * Sum of pullAmount since the last onRelease; its magnitude sets scale in onPull.
     */
    private float pullDistance;
    private final Rect bounds;
    private final Paint paint;
    private float radius;
    private float baseScale;
    private int state = STATE_IDLE;
    private float startAlpha;
    private float duration;
    private float startScale;
    private long startTime;
    private float targetScale;
    private float targetAlpha;
    private float alpha;
    private float scale;
    // Last known pull point in 0..1 range.
    private float targetPull;
    private float currentPull;
    private final Interpolator interpolator;

    public EdgeGlowEffect(Context context) {
        bounds = new Rect();
        paint = new Paint();
        currentPull = .5f;
        targetPull = .5f;

        paint.setAntiAlias(true);
        paint.setColor(0xFF_FF_FF);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        interpolator = new DecelerateInterpolator();
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Blends start values toward targets by the decelerated progress. For example, halfway through
     * a 600 ms recede from alpha 0.4, the interpolated 0.75 gives 0.4 - 0.4 * 0.75 = 0.1.
     */
    private void updateAnimation() {
        long currentAnimationTimeMillis = (AnimationUtils.currentAnimationTimeMillis() - startTime);
        float progress = Math.min((float) currentAnimationTimeMillis / (float) duration, 1.0f);
        float interpolatedProgress = interpolator.getInterpolation(progress);
        alpha = startAlpha + (targetAlpha - startAlpha) * interpolatedProgress;
        scale = startScale + (targetScale - startScale) * interpolatedProgress;
        // Halves the gap to targetPull on each call: 0.5 toward 1 gives 0.75, then 0.875.
        currentPull = (currentPull + targetPull) / 2;
        // Progress within EPSILON of 1 counts as done; only ABSORB and PULL start a new timed
        // fade.
        if (progress >= 1f - EPSILON) {
            int i = state;
            if (i == STATE_ABSORB) {
                state = STATE_RECEDE;
                startTime = AnimationUtils.currentAnimationTimeMillis();
                duration = RECEDE_DURATION;
                startAlpha = alpha;
                startScale = scale;
                targetAlpha = 0.f;
                targetScale = 0.f;
            } else if (i == STATE_PULL) {
                state = STATE_PULL_DECAY;
                startTime = AnimationUtils.currentAnimationTimeMillis();
                duration = PULL_DECAY_DURATION;
                startAlpha = alpha;
                startScale = scale;
                targetAlpha = 0.f;
                targetScale = 0.f;
            } else if (i == STATE_PULL_DECAY) {
                state = STATE_RECEDE;
            } else if (i == STATE_RECEDE) {
                state = STATE_IDLE;
            }

        }
    }

    /**
     * Returns true while animating, plus one frame after a recede reaches scale 0, so the caller
     * can redraw until false.
     */
    public final boolean draw(Canvas canvas) {
        updateAnimation();
        int sc = canvas.save();
        float centerX = bounds.centerX();
        // Puts the circle's lowest point on the bottom edge of bounds, so the clip keeps only its
        // lower cap.
        float centerY = bounds.height() - radius;
        // Scales about the top edge before clipping, so the clip shrinks too; scale above 1 is
        // capped here.
        canvas.scale(1f, Math.min(scale, 1f) * baseScale, centerX, 0f);
        canvas.clipRect(bounds);
        paint.setAlpha((int) (0xff * alpha));
        canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.restoreToCount(sc);
        boolean oneLastFrame = false;
        if (state == STATE_RECEDE && scale == 0f) {
            state = STATE_IDLE;
            oneLastFrame = true;
        }
        return state != STATE_IDLE || oneLastFrame;
    }

    /**
     * Changes only the state; alpha, scale and pullDistance persist, so the next onPull builds on
     * them.
     */
    public final void reset() {
        state = STATE_IDLE;
    }

    public final boolean isFinished() {
        return state == STATE_IDLE;
    }

    public final void onPull(float pullPos) {
        onPull(pullPos, 0.5f);
    }

    public final void onPull(float pullAmount, float position) {
        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
        targetPull = position;
        // Within the first 2 s of a decay, a pull only updates targetPull.
        if (state == STATE_PULL_DECAY && currentAnimationTimeMillis - startTime < duration) {
            return;
        }
        if (state != STATE_PULL) {
            // Catch the edge glow in the middle of an animation.
            scale = Math.max(MIN_SCALE, scale);
        }
        state = STATE_PULL;
        startTime = currentAnimationTimeMillis;
        duration = PULL_DURATION;
        pullDistance += pullAmount;

        // Pulls of 0.25 starting from alpha 0 give 0.2, 0.4, then the 0.5 cap.
        alpha = Math.min(MAX_ALPHA, alpha + (Math.abs(pullAmount) * PULL_ALPHA_FACTOR));
        startAlpha = alpha;
        if (pullDistance == 0) {
            startScale = 0f;
            scale = 0f;
        } else {

            float absDisX = Math.abs(pullDistance);
            float height = bounds.height();
            // With height 100 and distance 0.25, sqrt(25) = 5 gives (1 - 0.2 - 0.3) / 0.7 ≈ 0.71.
            // A distance of 0.01 goes negative and clamps to 0, as does a height of 0. Large pulls
            // approach 1 / 0.7 ≈ 1.43.
            float value = (float) (Math.max(0.0, 1.0 - 1.0 / Math.sqrt(absDisX * height) - 0.3) / 0.7);
            startScale = value;
            scale = value;
        }
        targetAlpha = alpha;
        targetScale = scale;
    }

    /**
     * Always clears the distance; only PULL or PULL_DECAY starts the 600 ms fade from the current
     * values.
     */
    public final void onRelease() {
        pullDistance = 0f;
        if (state == STATE_PULL || state == STATE_PULL_DECAY) {
            state = STATE_RECEDE;
            startAlpha = alpha;
            startScale = scale;
            targetAlpha = 0f;
            targetScale = 0f;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            duration = RECEDE_DURATION;
        }
    }

    /**
     * Sets r so the chord at WAVE_ANGLE each side of vertical spans the width, with cap depth y =
     * r(1 - cos). For width 1000 and height 100: r ≈ 850.7, y ≈ 162.5, baseScale = 0.1 (height
     * over width, capped at 1), and bounds bottom = min(100, 162.5) = 100.
     */
    public final void setSize(int width, int height) {
        float r = RADIUS_FACTOR * width / SIN_WAVE_ANGLE;
        float y = r - COS_WAVE_ANGLE * r;
        float h = RADIUS_FACTOR * 1 * height / SIN_WAVE_ANGLE;

        radius = r;
        baseScale = y > 0 ? Math.min((h - COS_WAVE_ANGLE * h) / y, 1f) : 1f;
        bounds.set(bounds.left, bounds.top, width, (int) Math.min(height, y));
    }
}
