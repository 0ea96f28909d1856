package password

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.gl.dialogs.ThemeHelper
import app.gl.dialogs.R

/**
 * A lock screen: the locked app's icon, a message, the entry area of [PatternView] or [PinView], a
 * fingerprint hint and a "forgot" link. What is entered is compared with the stored secret (the
 * string PasswordActivity stores: the pattern's dots or the PIN's digits). A match calls
 * [LockCallback.onPatternReset]; a miss shows the error and clears the entry. In record mode
 * ([record]) nothing is compared: each entry goes to the recorder.
 */
abstract class LockView(context: Context) : LinearLayout(context) {
    private var callback: LockCallback? = null
    private var password = ""
    private var vibrate = false
    private var useFinger = false
    protected var hideTrail = false
    protected var accent = Color.WHITE
    /** The colour of the dots and keys that the theme gives; null: the colour of the text. */
    private var themeAccent: Int? = null
    private var backColor = 0
    private var recorder: ((String) -> Unit)? = null
    private var fingerSignal: CancellationSignal? = null

    private val iconView = ImageView(context)
    protected val messageView = TextView(context)
    private val fingerView = TextView(context)
    private val forgotView = TextView(context)

    /** The prompt, and the error shown after a wrong entry. */
    protected abstract val promptRes: Int
    protected abstract val wrongRes: Int

    /** The subclass's entry area, and how it empties itself. */
    protected abstract fun entryView(): View
    protected abstract fun clearEntry()

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Touches stop here, so none reaches what the lock covers.
        isClickable = true
        iconView.visibility = GONE
        addView(iconView, LayoutParams(dp(64), dp(64)).apply { topMargin = dp(24) })
        messageView.gravity = Gravity.CENTER
        messageView.textSize = 18f
        addView(messageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { setMargins(dp(16), dp(16), dp(16), dp(8)) })
        fingerView.setText(R.string.lock_use_fingerprint)
        fingerView.gravity = Gravity.CENTER
        fingerView.visibility = GONE
        forgotView.setText(R.string.lock_forgot)
        forgotView.gravity = Gravity.CENTER
        forgotView.setPadding(dp(16), dp(12), dp(16), dp(12))
        forgotView.setOnClickListener { callback?.onLockRequested() }
    }

    /** Adds the entry area between the message and the links; subclasses call it once they are built. */
    protected fun addEntryView() {
        addView(entryView(), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(fingerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(forgotView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Theme 0 shows the locker colour [bgColor] behind the lock; another theme a dark background
     * with that colour on the dots and keys. [hidePattern] draws no trail while a pattern is drawn.
     */
    fun setup(cb: LockCallback, password: String, theme: Int, vibrate: Boolean, hidePattern: Boolean, useFinger: Boolean, bgColor: Int) {
        callback = cb
        this.password = password
        this.vibrate = vibrate
        this.useFinger = useFinger
        hideTrail = hidePattern
        setColors(if (theme == 0) bgColor else 0xFF202020.toInt(), if (theme == 0) null else bgColor)
    }

    fun configure(cb: LockCallback, password: String, theme: Int, vibrate: Boolean, hidePattern: Boolean, useFinger: Boolean, bgColor: Int) =
        setup(cb, password, theme, vibrate, hidePattern, useFinger, bgColor)

    /** Keeps the lock clear of the status bar ([top]) and the navigation bar ([bottom]). */
    fun setInsets(activity: Activity?, top: Int, bottom: Int) = setPadding(paddingLeft, top, paddingRight, bottom)

    fun applyLayout(activity: Activity?, top: Int, bottom: Int) = setInsets(activity, top, bottom)

    fun setMargins(activity: Activity?, top: Int, bottom: Int) = setInsets(activity, top, bottom)

    /** Shows the locked app's icon; [adaptive] takes the background colour from the icon. */
    fun setAppIcon(adaptive: Boolean, icon: Drawable) {
        iconView.setImageDrawable(icon)
        iconView.visibility = VISIBLE
        if (adaptive) setColors(averageColor(icon), themeAccent)
    }

    fun configureTitle(activity: Activity?, adaptive: Boolean, top: Int, bottom: Int, icon: Drawable) {
        setInsets(activity, top, bottom)
        setAppIcon(adaptive, icon)
    }

    /** The activity in front that hosts the fingerprint check, when the lock itself is not one. */
    fun setActivity(activity: Activity) = listenForFinger()

    fun setCallback(activity: Activity) = setActivity(activity)

    fun attachListener(activity: Activity) = setActivity(activity)

    /** Shows the lock empty, with its prompt. */
    fun start() {
        clearEntry()
        messageView.setText(promptRes)
        if (context is Activity) listenForFinger()
    }

    fun activate() = start()

    fun show() = start()

    /** Empties the entry and stops the fingerprint check. */
    fun reset() {
        clearEntry()
        fingerSignal?.cancel()
        fingerSignal = null
    }

    fun release() = reset()

    fun detach() = reset()

    fun removeView() = reset()

    /** Turns the view into the entry of a new secret: each entry goes to [onEntry], uncompared. */
    fun record(textColor: Int, bgColor: Int, onEntry: (String) -> Unit) {
        recorder = onEntry
        useFinger = false
        forgotView.visibility = GONE
        setColors(bgColor, textColor)
    }

    /** Shows [res] as the message, and empties the entry for the next one. */
    fun showMessage(res: Int) {
        messageView.setText(res)
        clearEntry()
    }

    /** A finished entry: recorded, or compared with the stored secret. */
    protected fun enter(entry: String) {
        val recorder = recorder
        when {
            recorder != null -> recorder(entry)
            entry == password -> unlock()
            else -> {
                buzz()
                messageView.setText(wrongRes)
                clearEntry()
            }
        }
    }

    private fun unlock() {
        reset()
        callback?.onPatternReset()
    }

    protected fun buzz() {
        if (vibrate) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
    }

    @Suppress("DEPRECATION")
    private fun listenForFinger() {
        if (!useFinger || fingerSignal != null) return
        val manager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager? ?: return
        try {
            if (!manager.isHardwareDetected || !manager.hasEnrolledFingerprints()) return
            val signal = CancellationSignal()
            manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                    fingerSignal = null
                    unlock()
                }

                override fun onAuthenticationFailed() {
                    buzz()
                    messageView.setText(R.string.lock_fingerprint_failed)
                }
            }, null)
            fingerSignal = signal
            fingerView.visibility = VISIBLE
        } catch (e: SecurityException) {
            fingerView.visibility = GONE
        }
    }

    private fun setColors(back: Int, front: Int?) {
        themeAccent = front
        backColor = back
        setBackgroundColor(back)
        val text = if (ColorUtils.calculateLuminance(back) > 0.5) Color.BLACK else Color.WHITE
        accent = front ?: text
        for (view in listOf(messageView, fingerView, forgotView)) view.setTextColor(text)
        onColorsChanged(text)
    }

    /** The mean colour of the icon's opaque pixels. */
    private fun averageColor(icon: Drawable): Int {
        val bitmap = Bitmap.createScaledBitmap(ThemeHelper.drawableToBitmap(icon), 16, 16, true)
        val sums = IntArray(4)
        for (x in 0 until 16) for (y in 0 until 16) {
            val pixel = bitmap.getPixel(x, y)
            if (Color.alpha(pixel) < 128) continue
            sums[0] += Color.red(pixel)
            sums[1] += Color.green(pixel)
            sums[2] += Color.blue(pixel)
            sums[3]++
        }
        return if (sums[3] == 0) backColor else Color.rgb(sums[0] / sums[3], sums[1] / sums[3], sums[2] / sums[3])
    }

    /** Lets the entry area follow the colours: [text] is the colour of the messages. */
    protected open fun onColorsChanged(text: Int) = invalidate()

    protected fun dp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
