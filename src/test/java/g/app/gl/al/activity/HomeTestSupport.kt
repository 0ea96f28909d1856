/*
 * Starts HomeActivity through the home intent and blocks until its app list has loaded.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.os.Looper
import app.loader.LoadingLatches
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the launcher as the system does and waits until its app list is loaded and shown. */
fun startHome(): HomeActivity = startHomeController().get()

fun startHomeController(): ActivityController<HomeActivity> {
    val controller = Robolectric.buildActivity(
        HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    ).setup()
    // setup() returns once the activity has resumed, but the list loads separately. Waiting on the
    // latch and then idling runs the main-thread posts that show it.
    LoadingLatches.instance.awaitLoadLatch()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}
