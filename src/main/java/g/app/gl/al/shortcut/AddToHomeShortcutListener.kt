/*
 * Handles the legacy `INSTALL_SHORTCUT` broadcast by turning its extras into a home-screen item.
 * The receiver serializes the shortcut Intent to a URI string. It then works out an owning package
 * and a PNG icon, either from an icon resource or from a bitmap extra. The item is stored through
 * `ItemDao` and shown on the live home screen if one exists. Errors are logged, and the user sees
 * a toast when the item is rejected or lacks a package or icon.
 */
package g.app.gl.al.shortcut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.Toast
import app.gl.dialogs.AppSettings
import app.gl.dialogs.ErrorLogger
import app.gl.dialogs.R
import app.home.drag.ItemDao
import app.home.drag.ItemInfo
import java.io.ByteArrayOutputStream

/**
 * Receives broadcasts from other apps requesting to add a shortcut
 * (INSTALL_SHORTCUT action).
 */
class AddToHomeShortcutListener : BroadcastReceiver() {
    /**
     * Every shortcut is stored as a 1x1 item. The database must be initialised before `addItem`,
     * and a null result from `addItem` counts as failure.
     */
    private fun addShortcut(itemInfo: ItemInfo?, context: Context): Boolean {
        if (itemInfo == null) return false

        itemInfo.spanX = 1
        itemInfo.spanY = 1
        ItemDao.INSTANCE.initDatabase(context)
        val added = ItemDao.INSTANCE.addItem(itemInfo) ?: return false

        // Show the new item on the home screen if there is one
        val home = AppSettings.homeScreen
        // With no home screen open, the item is still stored and returns success.
        home?.showAddedItem(added)
        return true
    }

    private fun handleInstallIntent(context: Context, intent: Intent) {
        // Every exception here is logged rather than thrown out of the receiver. This covers casts
        // on absent or mistyped extras and the `!!` checks.
        try {
            val extras = intent.extras
            if (extras == null) return

            val itemInfo = ItemInfo()
            // Throws if the shortcut-intent extra is missing or is not an Intent, ending in the
            // catch below.
            val shortcut = extras.get(Intent.EXTRA_SHORTCUT_INTENT) as Intent
            // `toUri(0)` stores the whole shortcut Intent as a string. An empty result ends
            // handling without a toast.
            itemInfo.intentUri = shortcut.toUri(0)
            if (itemInfo.intentUri.isEmpty()) return
            itemInfo.packageName = null
            // The name extra is required. Without it the `!!` throws and the error is logged.
            itemInfo.label = extras.get(Intent.EXTRA_SHORTCUT_NAME)!!.toString()
            val iconRes = extras.get(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE
            ) as Intent.ShortcutIconResource?
            val icon: ByteArray?
            if (iconRes != null) {
                itemInfo.packageName = iconRes.packageName
                val pm = context.packageManager
                val resources = pm.getResourcesForApplication(iconRes.packageName)
                // `resourceName` is a fully qualified resource name, so no default type or package
                // is passed.
                val id = resources.getIdentifier(iconRes.resourceName, null, null)
                icon = drawableToPng(
                    pm.getDrawable(iconRes.packageName, id, null)
                )
            } else {
                // The package comes from the Intent's explicit package, then its component, then
                // the activity it resolves to. It stays null if none of these applies.
                itemInfo.packageName = shortcut.`package` ?: shortcut.component?.packageName
                    ?: shortcut.resolveActivity(context.packageManager)?.packageName
                icon = bitmapToPng(
                    extras.get(Intent.EXTRA_SHORTCUT_ICON) as Bitmap?
                )
            }
            if (icon != null && itemInfo.packageName != null) {
                itemInfo.iconBytes = icon
                // `className` holds `AppSettings.plusMarker` instead of an activity class name for
                // these items.
                itemInfo.className = AppSettings.plusMarker
                if (!addShortcut(itemInfo, context)) {
                    Toast.makeText(
                        context, R.string.cant_add_shortcut, Toast.LENGTH_SHORT
                    ).show()
                }
            } else Toast.makeText(context, R.string.shortcut_without_app, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
        }
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Intrinsic sizes are -1 for drawables without a fixed size. Clamping to 1 keeps
        // `createBitmap` from throwing, so such a drawable renders into a 1x1 bitmap.
        var width = drawable.intrinsicWidth
        width = if (width > 0) width else 1
        var height = drawable.intrinsicHeight
        height = if (height > 0) height else 1

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)

        return bitmap
    }

    private fun bitmapToPng(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    private fun drawableToPng(drawable: Drawable?): ByteArray? {
        // A null drawable makes the `!!` throw, which `handleInstallIntent` catches and logs.
        return bitmapToPng(drawableToBitmap(drawable!!))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // The actions are matched as literal strings. Only install is acted on, and every other
        // action is ignored.
        if (action == null || action.isEmpty()) {
            // Nothing to handle
        } else if (action == "com.android.launcher.action.INSTALL_SHORTCUT") {
            handleInstallIntent(context, intent)
        } else if (action == "com.android.launcher.action.UNINSTALL_SHORTCUT") {
            // Removing shortcuts is not handled
        }
    }
}
