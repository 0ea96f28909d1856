/*
 * Positions each child at a fixed offset given by its `leftMargin` and `topMargin` plus this
 * view's padding. Right and bottom margins play no part. `onMeasure` measures every child and
 * sizes the layout to reach the furthest child edge. `onLayout` then places each child at its
 * measured size. GONE children are skipped in both passes. The nested `LayoutParams` carry the
 * offsets, and params of any other type are converted into it.
 */
package g.app.gl.al.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import app.gl.dialogs.ErrorLogger
import kotlin.math.max

open class MyAbsoluteLayout : ViewGroup {
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): super(context, attrs, defStyle) {
    }

    /**
     * Rejecting other param types makes `ViewGroup` convert them through `generateLayoutParams`.
     * This is why `onLayout` and `onMeasure` can always cast to `LayoutParams`.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return LayoutParams(p)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val count = childCount
        for (i in 0 until count) {
            val child: View = getChildAt(i)
            if (child.visibility != View.GONE) {
                val lp: LayoutParams = child.layoutParams as LayoutParams
                // Example: with `paddingLeft` 8, `leftMargin` 100 and a measured width of 50, the
                // child spans x = 108 to 158.
                val childLeft = paddingLeft + lp.leftMargin
                val childTop = paddingTop + lp.topMargin
                child.layout(childLeft, childTop, childLeft+child.measuredWidth, childTop+child.measuredHeight)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            val count = childCount
            var maxHeight = 0
            var maxWidth = 0

            // Find out how big everyone wants to be
            measureChildren(widthMeasureSpec, heightMeasureSpec)
            for (i in 0 until count) {
                val child: View = getChildAt(i)
                if (child.visibility != View.GONE) {
                    val lp: LayoutParams = child.layoutParams as LayoutParams
                    // Example: `leftMargin` 100 plus a measured width of 50 gives a right edge of
                    // 150. The widest such edge among the children becomes `maxWidth`.
                    val childRight = lp.leftMargin + child.measuredWidth
                    val childBottom = lp.topMargin + child.measuredHeight
                    maxWidth = max(maxWidth, childRight)
                    maxHeight = max(maxHeight, childBottom)
                }
            }

            // Check against our minimum height and width
            maxHeight = max(maxHeight + (paddingTop + paddingBottom), suggestedMinimumHeight)
            maxWidth = max(maxWidth + (paddingLeft + paddingRight), suggestedMinimumWidth)
            // `resolveSizeAndState` uses the exact spec size when it is EXACTLY, caps the wanted
            // size under AT_MOST, and uses the wanted size under UNSPECIFIED.
            setMeasuredDimension(
                resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0)
            )
        } catch (e: Exception) {
            // On an exception, the error is logged and not thrown out of measurement.
            ErrorLogger.instance.logError(e)
        }
    }

    override fun shouldDelayChildPressedState(): Boolean {
        // Returning false shows children's pressed state at once rather than after the short delay
        // used inside scrolling containers.
        return false
    }

    class LayoutParams: ViewGroup.MarginLayoutParams {
        constructor(width: Int, height: Int): super(width, height) {
            leftMargin = 0
            topMargin = 0
        }

        constructor(width: Int, height: Int, leftMargin: Int, topMargin: Int): super(width, height) {
            this.leftMargin = leftMargin
            this.topMargin = topMargin
        }

        /**
         * `super(source)` copies only width and height. Margins are copied when the source has
         * them and are otherwise 0, which places the child at the top-left padding corner.
         */
        constructor(source: ViewGroup.LayoutParams): super(source) {
            leftMargin = (source as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            topMargin = (source as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        }
    }
}
