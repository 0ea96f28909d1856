/*
 * Pairs each event's entry point with a hook: the entry point's default body forwards to the hook,
 * and the hook's default body does nothing. An implementer overrides only the hooks it needs, and
 * the caller needs no knowledge of which. onDismiss stands alone, with no entry point before it.
 */
package callbacks

import androidx.fragment.app.FragmentActivity

/**
 * The app locker's lock, as the service drives it and as FakeLock (the lock as an activity) takes
 * part in it. Each pair of names is one event: the service calls the first, FakeLock overrides the
 * second, and each default hands on to it.
 */
interface LockerCallback {
    /** An activity of this app is in front and can host the fingerprint check. */
    fun onActivityReady(activity: FragmentActivity, fromPassword: Boolean) = onAttach(activity, fromPassword)
    fun onAttach(activity: FragmentActivity, fromPassword: Boolean) {}

    /** Show the lock. */
    fun onBeginLock() = onShow()
    fun onShow() {}

    /** The lock is passed: take it away, [instant] after a short fade. */
    fun onUnlock(instant: Boolean) = onFinish(instant)
    fun onFinish(instant: Boolean) {}

    /** FakeLock was passed. */
    fun onDismiss(instant: Boolean) {}
}
