/*
 * Shows a message in a banner view laid over hostView and hides it after 2000 ms. show() attaches
 * the banner with a fade-in if it has no parent, sets the text and posts hideRunnable, which calls
 * the current DismissListener; the default listener removes the banner with a fade-out. If
 * displaying throws, the listener runs at once and the message appears as a short Toast instead.
 */
package app.gl.dialogs

import android.app.Activity
import android.os.Handler
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.bitmap.InstallerHelper

class InfoBanner(private val activity: Activity, private val hostView: RelativeLayout, private val banner: ViewGroup) {
    private val messageView: TextView = banner.findViewById(R.id.info_alert_msg)
    private val handler: Handler = InstallerHelper.createMainHandler()
    private val delayMs: Int = 2000
    private var dismissListener: DismissListener? = null

    interface DismissListener {
        fun onDismiss(hostView: ViewGroup, infoDialog: ViewGroup)
    }

    init {
        // Detaches the banner from any earlier parent so addView in displayMessage won't throw; a
        // banner without a parent fails the cast and the exception is ignored.
        try {
            (banner.parent as ViewGroup).removeView(this.banner)
        } catch (ignored: Exception) {
        }
    }

    /**
     * One shared instance, so removeCallbacks in show cancels a pending hide: a show at 0 ms and
     * another at 1500 ms hide at 3500 ms.
     */
    private val hideRunnable = Runnable { dismissListener!!.onDismiss(hostView, banner) }

    fun showMessage(msg: String) {
        show(msg, null)
    }

    fun show(msg: String, listener: DismissListener?) {
        handler.removeCallbacks(hideRunnable)
        // A caller-supplied listener replaces the default removal, so it must take the banner off
        // hostView itself.
        if (listener == null) {
            dismissListener = object : DismissListener {
                override fun onDismiss(hostView: ViewGroup, infoDialog: ViewGroup) {
                    try {
                        dismiss(this@InfoBanner)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            try {
                displayMessage(msg)
            } catch (e: Exception) {
                dismissListener!!.onDismiss(hostView, banner)
                activity.runOnUiThread { showToastFallback(this, msg) }
            }
        } else {
            dismissListener = listener
            try {
                displayMessage(msg)
            } catch (e: Exception) {
                dismissListener!!.onDismiss(hostView, banner)
                activity.runOnUiThread { showToastFallback(this, msg) }
            }
        }
    }

    // Shows the banner and schedules its dismissal; dismisses at once if scheduling fails.
    private fun displayMessage(s: String) {
        messageView.text = s

        // An attached banner only gets new text, without a second fade-in.
        if (banner.parent == null) {
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            hostView.addView(banner, params)
            banner.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in))
        }

        if (!handler.postDelayed(hideRunnable, delayMs.toLong())) {
            dismissListener!!.onDismiss(hostView, banner)
        }
    }

    private fun removeBanner() {
        // No animation or removal while the activity is finishing.
        if (activity.isFinishing) return

        banner.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out))
        hostView.removeView(banner)
    }

    companion object {
        private fun showToastFallback(infoBanner: InfoBanner, msg: String) {
            Toast.makeText(infoBanner.activity, msg, Toast.LENGTH_SHORT).show()
        }

        fun dismiss(infoBanner: InfoBanner) {
            infoBanner.removeBanner()
        }
    }
}
