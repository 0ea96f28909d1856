/*
 * Builds the launcher's first view on a phone-sized screen, with five installed apps and some
 * unread notifications, and saves a picture of the home screen and then of the open drawer. save()
 * paints the activity's decor view into a bitmap of the view's current size. The test posts
 * notifications through the listener service and idles the main looper before each picture, so the
 * counts and the opened drawer are drawn.
 */
package g.app.gl.al

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import app.bitmap.installApp
import g.app.gl.al.activity.startHome
import g.app.gl.al.notification.NotificationListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The launcher's start (README): installs a few apps, starts the home screen as the system does
 * (MAIN + HOME), and saves pictures of its window to target/start/. Run with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    /**
     * The view must already be laid out, because its width and height size the bitmap, and
     * createBitmap rejects a size of zero.
     */
    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The fixed colour is painted first, so any part the window leaves undrawn shows that
        // colour in the picture.
        canvas.drawColor(0xFF3F6C8E.toInt())
        view.draw(canvas)
        val file = File("target/start/$name.png")
        // mkdirs creates target/start on the first run; the relative path resolves against the
        // directory the test runs in.
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    /** A notification that another app posts, as the system hands it to the notification listener. */
    private fun notification(pkg: String, id: Int) =
        StatusBarNotification(pkg, pkg, id, null, 10001, 0, Notification().apply { number = 1 }, Process.myUserHandle(), null, 0L)

    @Test
    fun start() {
        installApp("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail", "Gmail")
        installApp("com.google.android.apps.maps", "com.google.android.maps.MapsActivity", "Maps")
        installApp("com.android.vending", "com.android.vending.AssetBrowserActivity", "Play Store")
        installApp("com.example.notes", "com.example.notes.Main", "Notes")
        installApp("com.example.camera", "com.example.camera.Main", "Camera")
        val home = startHome()
        // Notes posts three notifications and Maps one: their icons show the unread counts.
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        for (id in 1..3) listener.onNotificationPosted(notification("com.example.notes", id))
        listener.onNotificationPosted(notification("com.google.android.apps.maps", 4))
        // Runs the queued updates so both apps' counts are on their icons before the first
        // picture.
        shadowOf(Looper.getMainLooper()).idle()
        val window = home.window.decorView
        save(window, "home")
        home.openDrawer()
        // Moves the looper clock on by a second, not only running tasks already due, so timed
        // steps of the drawer's opening finish before the second picture.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        save(window, "drawer")
    }
}
