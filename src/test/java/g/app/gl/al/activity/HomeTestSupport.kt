package g.app.gl.al.activity

import android.content.Intent
import android.os.Looper
import app.loader.LoadingLatches
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the launcher as the system does and waits until its app list is loaded and shown. */
fun startHome(): HomeActivity {
    val activity = Robolectric.buildActivity(
        HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    ).setup().get()
    LoadingLatches.instance.awaitLoadLatch()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}
