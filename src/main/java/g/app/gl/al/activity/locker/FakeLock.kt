/*
 * Shows a full-screen pattern or PIN lock for the package named in the launch intent, with that
 * package's icon in the title. onCreate reads the intent extras, publishes an anonymous
 * LockerCallback in the companion's listener and calls its onShow, which builds the lock view
 * inside R.id.password_view. onStart attaches this activity as the view's LockCallback, and onStop
 * and onDestroy detach it again. onUnlock reports success to Passwordservice.locker; back and
 * onLockRequested leave through the home screen. The companion listener is shared static state
 * that onDestroy clears only while it still belongs to this instance.
 */
package g.app.gl.al.activity.locker

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import base.BaseActivity
import callbacks.LockerCallback
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.R
import g.app.gl.al.activity.PasswordActivity
import g.app.gl.locker.Passwordservice
import password.LockCallback
import password.PatternView
import password.PinView

class FakeLock : BaseActivity(), LockCallback {
    private var theme = 0
    private var adaptive = false
    private var useFinger = false
    private var defaultBackgroundColor = 0
    private var hidePattern = false
    private var pattern = false
    private var password: String? = null
    private var vibrate = false
    private var bottomMargin = 0
    private var topMargin = 0
    private var packageName: String? = null
    /**
     * Callback this instance created; onDestroy compares it by identity with the companion
     * listener, so a newer instance's callback is left alone.
     */
    private var ownListener: LockerCallback? = null

    /**
     * Id given to whichever lock view is built, so onStart and releaseView can find it again and
     * cast it by the pattern flag.
     */
    private val PASSWORD_VIEW_ID = R.id.PASSWORD_VIEW_ID

    /**
     * Sends the user to the home screen instead of back into the locked package; used by back
     * press and by onLockRequested before finishing.
     */
    private fun goHome() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    private fun openForgotPassword() {
        val mainActivity = Intent(this, PasswordActivity::class.java)
        val b = Bundle()
        // PasswordActivity receives "forgotted" = "fromService"; NO_HISTORY keeps it out of the
        // back stack once the user leaves it.
        b.putString("forgotted", "fromService")
        mainActivity.putExtras(b)
        mainActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
        startActivity(mainActivity)
    }

    /**
     * Home is started first and PasswordActivity second, so PasswordActivity ends up in front;
     * finishing removes the lock screen from beneath them.
     */
    override fun onLockRequested() {
        goHome()
        openForgotPassword()
        finish()
    }

    override fun onUnlock() {
        Passwordservice.locker.onDismiss(true)
        finish()
    }

    /**
     * Back never returns to the locked package: it goes home and closes the lock.
     */
    override fun onBackPressed() {
        goHome()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super so the activity opens without a transition animation.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)

        // When the service reports this state the activity closes at once without publishing a
        // callback, so listener keeps whatever it already held.
        if (Passwordservice.isLockedOrForgetted) {
            finish()
            return
        } else {
            ownListener = object : LockerCallback {
                override fun onAttach(activity: FragmentActivity, attach: Boolean) {}

                override fun onShow() {
                    showLockView()
                }

                // Lets a holder of listener close this screen; onAttach and onDismiss do nothing
                // here.
                override fun onFinish(completed: Boolean) {
                    finish()
                }

                override fun onDismiss(completed: Boolean) {}
            }
            // Published before the extras are checked; if a later check finishes the activity,
            // onDestroy clears it again.
            listener = ownListener
        }

        // On API 30 and up the window draws edge to edge with transparent system bars; older
        // versions rely on layout flags alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.setDecorFitsSystemWindows(false)
            val transparentColor = resources.getColor(R.color.transparent_fake, null)
            window.navigationBarColor = transparentColor
            window.statusBarColor = transparentColor
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.getAttributes()
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        setContentView(R.layout.password_view)

        val intent = intent
        // Defaults: adaptive is true and pattern is true, so a missing "pattern" extra builds the
        // pattern view.
        adaptive = intent.getBooleanExtra("Adaptive", true)
        hidePattern = intent.getBooleanExtra("Hipdep", false)
        theme = intent.getIntExtra("theme", 0)
        password = intent.getStringExtra("password")
        pattern = intent.getBooleanExtra("pattern", true)

        useFinger = intent.getBooleanExtra("useFinger", false)

        defaultBackgroundColor = intent.getIntExtra("defBkClr", -32768)

        packageName = intent.getStringExtra("pname")

        vibrate = intent.getBooleanExtra("vibrate", false)

        bottomMargin = intent.getIntExtra("bottomM", 0)
        topMargin = intent.getIntExtra("topM", 0)

        // Without a password or package name there is nothing to check or show; both are later
        // dereferenced with !!, so this check must stay ahead of onShow.
        if (password.isNullOrEmpty()) {
            finish()
            return
        }

        if (packageName == null) {
            finish()
            return
        }

        // listener is the callback set above, so onShow builds the lock view synchronously inside
        // onCreate, before onStart looks it up.
        listener!!.onShow()
    }

    override fun onDestroy() {
        releaseView()
        // Clears the static reference so the companion does not keep this destroyed activity
        // reachable through the anonymous callback. A newer lock screen's callback stays.
        if (listener === ownListener) listener = null
        super.onDestroy()
    }


    override fun onStart() {
        super.onStart()
        try {
            // The cast follows the pattern flag; a missing view or mismatched type throws and is
            // logged instead of crashing.
            if(pattern)  (findViewById<LinearLayout>(R.id.password_view).findViewById(PASSWORD_VIEW_ID) as PatternView).attachListener(this)
            else (findViewById<LinearLayout>(R.id.password_view).findViewById(PASSWORD_VIEW_ID) as PinView).attachListener(this)
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    override fun onStop() {
        // Detaching here and reattaching in onStart repeats on every visible cycle; onDestroy
        // calls releaseView once more.
        releaseView()
        super.onStop()
    }

    /**
     * Icon lookup falls back in three steps: the package's declared icon resource, then
     * getApplicationIcon, then the system default icon, so d is non-null by the d!! below.
     */
    private fun showPatternView() {
        var d: Drawable? = null
        try {
            val info = packageManager.getPackageInfo(packageName!!, 0)
            val ic = info.applicationInfo.icon
            d = packageManager.getDrawable(packageName!!, ic, null)
        } catch (ignore: Exception) {
        }

        if (d == null) {
            try {
                d = packageManager.getApplicationIcon(packageName!!)
            } catch (ex: Exception) {
                d = packageManager.defaultActivityIcon
            }
        }

        val patternView = PatternView(this)
        patternView.id = PASSWORD_VIEW_ID
        // The view is configured with the password and flags before it is added to the layout and
        // shown.
        patternView.configure(this, password!!, theme, vibrate, hidePattern, useFinger, defaultBackgroundColor)
        patternView.configureTitle(this@FakeLock, adaptive, topMargin, bottomMargin, d!!)

        findViewById<LinearLayout>(R.id.password_view).addView(patternView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternView.show()
    }

    /**
     * Same icon fallback as showPatternView.
     */
    private fun showPinView() {
        var d: Drawable? = null
        try {
            val info = packageManager.getPackageInfo(packageName!!, 0)
            val ic = info.applicationInfo.icon
            d = packageManager.getDrawable(packageName!!, ic, null)
        } catch (ignore: Exception) {
        }

        if (d == null) {
            try {
                d = packageManager.getApplicationIcon(packageName!!)
            } catch (ex: Exception) {
                d = packageManager.defaultActivityIcon
            }
        }

        val pinView = PinView(this)
        pinView.id = PASSWORD_VIEW_ID
        // Unlike the pattern view, the PIN view always receives false for hidePattern.
        pinView.configure(this, password!!, theme, vibrate, false, useFinger, defaultBackgroundColor)
        pinView.configureTitle(this@FakeLock, adaptive, topMargin, bottomMargin, d!!)

        findViewById<LinearLayout>(R.id.password_view).addView(pinView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pinView.show()
    }

    private fun showLockView() {
        // pattern chooses both which view is built here and which cast onStart and releaseView
        // use; it is only set in onCreate, so they stay consistent.
        if (pattern) showPatternView() else showPinView()
    }

    private fun releaseView() {
        try {
            // When onCreate finished before setContentView, for example on the isLockedOrForgetted
            // path, the layout is absent and findViewById returns null, so there is nothing to
            // detach.
            if (findViewById<LinearLayout>(R.id.password_view) == null) return

            if (pattern) {
                (findViewById<LinearLayout>(R.id.password_view).findViewById(PASSWORD_VIEW_ID) as PatternView).detach()
            } else {
                (findViewById<LinearLayout>(R.id.password_view).findViewById(PASSWORD_VIEW_ID) as PinView).detach()
            }
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    companion object {
        // Callback of the lock screen currently shown, null when none is active
        var listener: LockerCallback? = null
            /**
             * Only FakeLock can assign listener; other code reads it through the getter or
             * fakeActivityCallBack.
             */
            private set

        /** The name the service uses for [listener]. */
        val fakeActivityCallBack get() = listener
    }
}
