package password

/**
 * What a lock view reports: the right secret was entered, or the user forgot it. The screens name
 * these two events in their own ways; a view calls [onPatternReset] and [onLockRequested], and each
 * default hands on to the next name, so a screen overrides whichever name it uses.
 */
interface LockCallback {
    fun onPatternReset() = onUnlocked()
    fun onUnlocked() = onUnlock()
    fun onUnlock() {}
    fun onLockRequested() = onForgotPassword()
    fun onForgotPassword() {}
}
