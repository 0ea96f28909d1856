package swipe

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.View

/**
 * Moves the drawer with the finger: up from the dock to open it, down in the drawer to close it.
 * On release it settles open or closed, whichever is nearer to where the finger left it. The views
 * [behind] it fade out as it opens and come back as it closes.
 */
class DrawerSlider(private val drawer: View, private val behind: List<View> = emptyList()) {
    var isOpen = false
        private set
    private var downY = 0f
    private var animator: ObjectAnimator? = null

    /** A new touch can move the drawer only once the last one has settled. */
    fun canTrackTouch() = animator == null

    fun handleTouch(event: MotionEvent) {
        val height = drawer.height.toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.rawY
            MotionEvent.ACTION_MOVE -> {
                val moved = event.rawY - downY
                drawer.visibility = View.VISIBLE
                drawer.translationY = (if (isOpen) moved else height + moved).coerceIn(0f, height)
                fade()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (drawer.visibility == View.VISIBLE) settle(drawer.translationY < height / 2)
        }
    }

    fun cancelOpenDrawer() = settle(false)

    fun cancelCloseDrawer() = settle(true)

    fun open() = settle(true)

    fun close() = settle(false)

    private fun settle(open: Boolean) {
        animator?.cancel()
        drawer.visibility = View.VISIBLE
        val target = if (open) 0f else drawer.height.toFloat()
        animator = ObjectAnimator.ofFloat(drawer, View.TRANSLATION_Y, target).setDuration(200)
        animator!!.addUpdateListener { fade(it.animatedValue as Float) }
        animator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animator = null
                isOpen = open
                if (!open) drawer.visibility = View.INVISIBLE
            }
        })
        animator!!.start()
    }

    private fun fade(y: Float = drawer.translationY) {
        if (drawer.height > 0) behind.forEach { it.alpha = y / drawer.height }
    }
}
