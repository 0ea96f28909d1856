/*
 * Holds the current value together with a pixel offset, and draws five slots, the value and two
 * neighbours on each side, shifted left by that offset. Drags feed scrollBy, which turns each half
 * cell of offset into a step of the value and keeps the remainder as offset. On release, the touch
 * starts either flingScroller or adjustScroller. computeScroll replays that scroller's progress
 * through scrollBy each frame, and when a fling ends it starts adjustScroller to settle on a
 * value.
 */
package g.app.gl.al.numberpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * A number picker on its side: the value in the middle, its neighbours to the left and right. A
 * drag moves the values, a fling runs on, and each stop settles on the nearest value; a tap left
 * or right of the middle steps one value down or up. Each step calls the value-change listener.
 */
class HorizontalNumberPicker(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun interface OnValueChangeListener {
        fun onValueChange(picker: HorizontalNumberPicker, oldVal: Int, newVal: Int)
    }

    /**
     * Assigning value to itself runs its setter, so the current value is pulled back into the new
     * range.
     */
    var minValue = 0
        set(min) { field = min; value = value }
    var maxValue = 0
        set(max) { field = max; value = value }
    var wrapSelectorWheel = false
    /** Kept within minValue..maxValue; setting it calls no listener. */
    var value = 0
        set(v) {
            val count = maxOf(1, maxValue - minValue + 1)
            // Example with min 0 and max 9: with wrapping, -1 becomes 0 + floorMod(-1, 10) = 9;
            // without it, -1 clamps to 0. When max is below min, count is 1 and only minValue is
            // allowed.
            field = if (wrapSelectorWheel) minValue + Math.floorMod(v - minValue, count) else v.coerceIn(minValue, minValue + count - 1)
            invalidate()
        }
    private var listener: OnValueChangeListener? = null

    /**
     * The fling runs with the scroller's default interpolator, while the settling move slows down
     * towards its end.
     */
    private val flingScroller = PickerScroller(context, null, true)
    private val adjustScroller = PickerScroller(context, DecelerateInterpolator(2.5f), true)
    /**
     * Both scrollers run from x = 0, so the change since lastScrollerX is the distance in px for
     * this frame.
     */
    private var lastScrollerX = 0
    /** How far, in px, the values have moved left from the current value's place. */
    private var offset = 0f
    private var downX = 0f
    private var lastX = 0f
    private var tracker: VelocityTracker? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * A release must be four times the platform's least fling speed to count as a fling.
     */
    private val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 4
    /**
     * The view shows three slots across its width, so a cell is one value's width.
     */
    private val cell get() = width / 3f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, resources.displayMetrics)
        color = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary)).run { getColor(0, 0xFF000000.toInt()).also { recycle() } }
    }

    fun setOnValueChangedListener(listener: OnValueChangeListener?) {
        this.listener = listener
    }

    /**
     * With wrapping every step is possible; otherwise value + by must stay between minValue and
     * maxValue.
     */
    private fun canStep(by: Int) = wrapSelectorWheel || value + by in minValue..maxValue

    private fun step(by: Int): Boolean {
        if (!canStep(by)) return false
        val old = value
        value += by
        listener?.onValueChange(this, old, value)
        return true
    }

    private fun scrollBy(dx: Float) {
        if (cell <= 0) return
        offset += dx
        // Example with a 60 px cell: an offset of 100 passes 30, steps up and becomes 40, then
        // steps again and becomes -20. Each loop stops at the end of the range, where step returns
        // false.
        while (offset > cell / 2 && step(1)) offset -= cell
        while (offset < -cell / 2 && step(-1)) offset += cell
        // At an end of the range, an offset pointing past it is dropped, so the values never drift
        // beyond min or max. && binds tighter than ||.
        if (offset > 0 && !canStep(1) || offset < 0 && !canStep(-1)) offset = 0f
        invalidate()
    }

    /** Moves the values by [dx] px over 300 ms; the end of a move settles on a value. */
    private fun moveBy(dx: Float) {
        lastScrollerX = 0
        // The distance is rounded to whole px, and computeScroll feeds it to scrollBy frame by
        // frame.
        adjustScroller.startScroll(0, 0, dx.roundToInt(), 0, 300)
        invalidate()
    }

    override fun computeScroll() {
        // The fling is replayed first, then the settling move; with both finished the frame loop
        // stops.
        val scroller = if (!flingScroller.isFinished) flingScroller else if (!adjustScroller.isFinished) adjustScroller else return
        scroller.computeScrollOffset()
        scrollBy((scroller.currX - lastScrollerX).toFloat())
        lastScrollerX = scroller.currX
        // After a fling, moveBy(-offset) carries the nearest value to the middle; after that move,
        // offset is zeroed so the rounding in moveBy leaves no remainder.
        if (scroller.isFinished) if (scroller === flingScroller) moveBy(-offset) else offset = 0f
        postInvalidateOnAnimation()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val tracker = tracker ?: VelocityTracker.obtain().also { tracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops any motion and leaves the offset where it is; the release
                // settles it.
                flingScroller.setFinished(true)
                adjustScroller.setFinished(true)
                downX = event.x
                lastX = event.x
                // The parent, such as a pager, is kept from taking over the horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // A finger moving left lowers event.x, which gives a positive dx and so higher
                // values, as when the strip is pulled left.
                scrollBy(lastX - event.x)
                lastX = event.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                tracker.computeCurrentVelocity(1000)
                val velocity = tracker.xVelocity.toInt()
                val side = event.x - width / 2f
                when {
                    abs(velocity) > minFling -> {
                        lastScrollerX = 0
                        // The velocity is negated to match the drag direction. The bounds are
                        // unlimited because scrollBy already stops at the ends of the range.
                        flingScroller.fling(0, 0, -velocity, 0, Int.MIN_VALUE, Int.MAX_VALUE, 0, 0)
                        invalidate()
                    }
                    // A tap moved less than the touch slop and landed more than half a cell from
                    // the middle; a positive side means right of the middle, which steps up.
                    abs(event.x - downX) < touchSlop && abs(side) > cell / 2 -> {
                        performClick()
                        // The move is one whole cell less the current offset, so it ends with the
                        // neighbour in the middle, and scrollBy steps the value as the move passes
                        // half a cell.
                        moveBy(sign(side) * cell - offset)
                    }
                    else -> moveBy(-offset)
                }
                // The tracker is released after every gesture, and the next touch obtains a new
                // one.
                tracker.recycle()
                this.tracker = null
            }
        }
        return true
    }

    override fun performClick() = super.performClick()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dp = resources.displayMetrics.density
        // The wanted size is 180 × 48 dp, and resolveSize gives way to the parent's exact or
        // at-most limits.
        setMeasuredDimension(resolveSize((180 * dp).toInt(), widthMeasureSpec), resolveSize((48 * dp).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // ascent is negative, so this places the baseline that centres the text's height on the
        // middle line.
        val baseline = height / 2f - (paint.descent() + paint.ascent()) / 2
        val alpha = paint.alpha
        for (i in -2..2) {
            // Without wrapping, slots beyond min or max are left empty.
            if (!canStep(i)) continue
            val count = maxOf(1, maxValue - minValue + 1)
            val shown = if (wrapSelectorWheel) minValue + Math.floorMod(value + i - minValue, count) else value + i
            // Example: slot i = 1 is drawn at the middle plus one cell minus the offset; at one
            // cell from the middle its alpha is 1 - 1/1.5, a third of the paint's.
            val x = width / 2f + i * cell - offset
            // The middle value is drawn solid, the others fade with their distance from it.
            paint.alpha = (alpha * (1 - abs(x - width / 2f) / (1.5f * cell))).coerceIn(0f, 255f).toInt()
            canvas.drawText(shown.toString(), x, baseline, paint)
        }
        // The paint is kept between draws, so its alpha is put back.
        paint.alpha = alpha
    }
}
