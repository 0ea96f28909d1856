package g.app.gl.al.numberpicker;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import kotlin.jvm.internal.DefaultConstructorMarker;


/**
 * Scroller with two modes. startScroll follows an interpolator over a fixed duration. fling
 * follows the precomputed spline from an initial velocity. Positions only advance when
 * computeScrollOffset is called each frame.
 */
public final class PickerScroller {
    private int currX;
    private int currY;
    private boolean finished;
    private float deceleration;
    private final boolean flywheel;
    private float durationReciprocal;
    private int finalX;
    private int finalY;
    private float deltaY;
    private float deltaX;
    private int duration;
    private final float ppi;
    private final Interpolator interpolator;
    private int maxX;
    private int maxY;
    private int mode;
    private int minX;
    private int minY;
    private float distance;
    private int startX;
    private int startY;
    private long startTime;
    private static final float SPLINE_POSITIONS[];
    private static final float DECELERATION_RATE;
    private static final int DEFAULT_DURATION = 250;
    private static final int FLING_MODE = 1;
    private static final float INFLEXION = 0.4f;
    private static final float PHYSICAL_COEF = 800.0f;
    private static final int SCROLL_MODE = 0;
    private static final int SPLINE_SIZE = 100;
    private static final float END_TENSION = 1.0f - INFLEXION;
    private static float NORMALIZE;
    private static float VISCOUS_SCALE = 8F;
    public static final ViscousFluid VISCOUS_FLUID = new ViscousFluid(null);


    static {
        // For each time step, bisect for the curve parameter whose position matches it
        // and store the distance coefficient at that parameter.
        SPLINE_POSITIONS = new float[SPLINE_SIZE + 1];
        // yMin is kept between steps because each target i/100 is larger than the last, so the
        // previous parameter remains a valid lower bound. The last entry is forced to 1 so a fling
        // ends exactly at its final position.
        int i = 0;
        float yMin = 0.0f;
        float yMax = 1.0f;
        boolean cont = true;
        while (cont) {
            float xVal = (float) i / SPLINE_SIZE;
            float tVal = (yMax-yMin)/2.0f+yMin;
            float coef= 3.0f *tVal*(1.0f- tVal);
            float yVal = ((1.0f - tVal) * INFLEXION + END_TENSION * tVal) * coef + tVal*tVal*tVal;
            if (Math.abs(yVal - xVal) < 1E-5) {
                SPLINE_POSITIONS[i] = coef + tVal * tVal * tVal;
                if (i == SPLINE_SIZE) {
                    SPLINE_POSITIONS[SPLINE_SIZE] = 1.0f;
                    cont = false;
                }
                i++;
                yMax = 1.0f;
            } else if (yVal > xVal) {
                yMax = tVal;
            } else {
                yMin = tVal;
            }
        }

        // NORMALIZE must be 1 during this call because viscousFluid multiplies by it. Afterwards
        // viscousFluid(1) returns 1. VISCOUS_FLUID is declared above this block, so it already
        // exists here.
        NORMALIZE = 1.0F;
        NORMALIZE = 1.0F / VISCOUS_FLUID.viscousFluid(1.0f);
        DECELERATION_RATE = (float) (Math.log(0.75D) / Math.log(0.9D));
    }

    public static final class ViscousFluid {
        private ViscousFluid() {
        }

        public final float viscousFluid(float x) {
            float res;

            res = x * PickerScroller.getViscousScale();

            // At res = 1 the else branch yields exactly start, so the two pieces join without a
            // jump.
            if(res<1.0f) res=res-(1.0f - (float) Math.exp(-res));
            else{
                float start = 0.36787945f;
                res= start+((1.0f - (float) Math.exp(1.0f - res)) * 0.63212055f);
            }

            res*=PickerScroller.getNormalization();

            return res;
        }

        public ViscousFluid(DefaultConstructorMarker marker) {
            this();
        }
    }

    public PickerScroller(Context context, Interpolator interpolator, boolean flywheel) {
        super();
        this.interpolator = interpolator;
        this.flywheel = flywheel;
        this.finished = true;

        // density × 160 gives pixels per inch, so deceleration, and with it flywheel speed, scales
        // with screen density.
        float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        this.ppi = ppi;
        this.deceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
    }

    public static final float getNormalization() {
        return  NORMALIZE;
    }

    public static final float getViscousScale() {
        return  VISCOUS_SCALE;
    }

    // Bits set in mask select the defaults: no interpolator, flywheel on.
    public PickerScroller(Context context, Interpolator interpolator, boolean flywheel, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : interpolator, (mask & 4) != 0 ? true : flywheel);
    }

    private float computeDeceleration(float friction) {
        return this.ppi * 386.0878f * friction;
    }

    public final boolean computeScrollOffset() {
        if (this.finished) {
            return false;
        } else {
            int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
            // Past the duration the position snaps to final. This call still returns true so the
            // caller draws the last frame; only later calls return false.
            if (timePassed < this.duration) {
                switch (this.mode) {
                    case SCROLL_MODE:
                        float sc = (float) timePassed * this.durationReciprocal;
                        float interpolated;

                        // A null interpolator uses the viscous-fluid curve, normalised so sc = 1
                        // maps to 1.
                        if (this.interpolator == null) {
                            interpolated = VISCOUS_FLUID.viscousFluid(sc);
                        } else {
                            interpolated = this.interpolator.getInterpolation(sc);
                        }

                        sc = interpolated;
                        this.currX = this.startX + Math.round(this.deltaX * sc);
                        this.currY = this.startY + Math.round(this.deltaY * sc);
                        break;
                    case FLING_MODE:
                        float timeCoef = (float) timePassed / (float) this.duration;
                        // timePassed < duration keeps timeCoef below 1, so index is 0..99 and
                        // index + 1 stays inside the 101 entries. Example: timeCoef 0.257 gives
                        // index 25, fraction 0.7, distance P[25] + 0.7·(P[26] − P[25]).
                        int index = (int) (SPLINE_SIZE * timeCoef);
                        float velocityCoef = (float) index / SPLINE_SIZE;
                        float nextVelocityCoef = (float) (index + 1) / SPLINE_SIZE;
                        float distanceCoef = SPLINE_POSITIONS[index];
                        float distanceCoef2 = SPLINE_POSITIONS[index + 1] - SPLINE_POSITIONS[index];
                        float velocityCoef2 = nextVelocityCoef - velocityCoef;
                        float fraction = (timeCoef - velocityCoef) / velocityCoef2;
                        distanceCoef += fraction * distanceCoef2;

                        this.currX = this.startX + Math.round(distanceCoef * (this.finalX - this.startX));
                        this.currX = Math.min(this.currX, this.maxX);
                        this.currX = Math.max(this.currX, this.minX);
                        this.currY = this.startY + Math.round(distanceCoef * (this.finalY - this.startY));
                        this.currY = Math.min(this.currY, this.maxY);
                        this.currY = Math.max(this.currY, this.minY);
                            // Clamping can bring both axes to final before the duration ends; the
                            // fling then finishes early.
                            if (this.currX == this.finalX && this.currY == this.finalY) {
                                this.finished = true;
                            }
                        break;
                    default:
                        break;
                }
            } else {
                this.currX = this.finalX;
                this.currY = this.finalY;
                this.finished = true;
            }

            return true;
        }
    }

    public final void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        // While a fling is running, its current speed is added only when the new velocity has the
        // same sign on both axes.
        if (this.flywheel && !this.finished) {
            float currVelocity = this.getCurrVelocity();
            float oldVelocityX = (float) (this.finalX - this.startX);
            float oldVelocityY = (float) (this.finalY - this.startY);
            float oldVelocity = (float) Math.sqrt((double) (oldVelocityX * oldVelocityX + oldVelocityY * oldVelocityY));
            float dx = oldVelocityX / oldVelocity * currVelocity;
            float dy = oldVelocityY / oldVelocity * currVelocity;
            if (Math.signum((float) velocityX) == Math.signum(dx) && Math.signum((float) velocityY) == Math.signum(dy)) {
                velocityX += (int) dx;
                velocityY += (int) dy;
            }
        }

        this.mode = FLING_MODE;
        this.finished = false;
        float velocity = (float) Math.sqrt((double) (velocityX * velocityX + velocityY * velocityY));
        this.distance = velocity;

        // Zero velocity makes log return −∞. With DECELERATION_RATE ≈ 2.73 (> 1), duration and
        // flingDistance both come out 0. final then equals start, and the next frame finishes.
        float ratioX = velocity == 0.0f ? 1.0f : (float) velocityX / velocity;
        float ratioY = velocity == 0.0f ? 1.0f : (float) velocityY / velocity;
        // Example: velocity 2000 gives log(0.4·2000/800) = 0, so duration is 1000 ms and
        // flingDistance is 800 px.
        double totalDistance = Math.log((double) (INFLEXION * velocity / PHYSICAL_COEF));
        this.duration = (int) (1000.0D * Math.exp(totalDistance / ((double) DECELERATION_RATE - 1.0D)));
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        double exponent = (double) DECELERATION_RATE / ((double) DECELERATION_RATE - 1.0D) * totalDistance;
        float flingDistance = (int) ((double) PHYSICAL_COEF * Math.exp(exponent));
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.finalX = startX + Math.round(ratioX * flingDistance);
        // Clamping shortens the path but not the duration.
        this.finalX = Math.min(this.finalX, this.maxX);
        this.finalX = Math.max(this.finalX, this.minX);
        this.finalY = startY + Math.round(ratioY * flingDistance);
        this.finalY = Math.min(this.finalY, this.maxY);
        this.finalY = Math.max(this.finalY, this.minY);
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final float getCurrVelocity() {
        return this.distance - this.deceleration * (float) this.timePassed() / 2000.0F;
    }

    public final int getCurrX() {
        return this.currX;
    }

    public final int getCurrY() {
        return this.currY;
    }

    public final int getFinalX() {
        return this.finalX;
    }

    public final int getFinalY() {
        return this.finalY;
    }

    public final int getStartX() {
        return this.startX;
    }

    public final int getStartY() {
        return this.startY;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
        this.mode = SCROLL_MODE;
        this.finished = false;
        this.duration = duration;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        this.finalX = startX + dx;
        this.finalY = startY + dy;
        this.deltaX = (float) dx;
        this.deltaY = (float) dy;
        // With duration 0, the first computeScrollOffset call takes the snap-to-end branch, so
        // this infinite reciprocal is never used.
        this.durationReciprocal = 1.0F / (float) this.duration;
    }

    public final int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
    }
}
