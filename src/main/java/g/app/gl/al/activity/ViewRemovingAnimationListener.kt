/*
 * Removes a child view from its container when the animation it listens to ends, so the view stays
 * visible for the whole animation.
 */
package g.app.gl.al.activity

import android.view.ViewGroup
import android.view.animation.Animation

class ViewRemovingAnimationListener internal constructor(private val container: ViewGroup, private val view: ViewGroup) : Animation.AnimationListener {

    override fun onAnimationEnd(animation: Animation) {
        container.removeView(view)
    }

    override fun onAnimationRepeat(animation: Animation) {
        // Unused
    }

    override fun onAnimationStart(animation: Animation) {
        // Unused
    }
}
