/*
 * Reads shortcut pin requests that the launcher receives as an Intent extra, and starts pinned
 * shortcuts. `fillShortcutInfo` copies the shortcut's icon, id, label and package into an
 * `ItemInfo` and then accepts the request. `startShortcut` later launches it using the same
 * package and id pair.
 */
package app.launcher.pin

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Parcelable
import android.os.Process
import app.gl.dialogs.ThemeHelper
import app.home.drag.ItemInfo

class LauncherPinHelper(
    private val context: Context
) {
    private val launcherApps =
        context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    private fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        // The safe cast yields null both when the extra is absent and when it holds another type.
        return intent.getParcelableExtra<Parcelable>(LauncherApps.EXTRA_PIN_ITEM_REQUEST) as? LauncherApps.PinItemRequest
    }

    /**
     * Fills an [ItemInfo] with data from a pin shortcut request.
     *
     * Returns `null` if there is no shortcut request or it could not be accepted.
     */
    fun fillShortcutInfo(itemInfo: ItemInfo, intent: Intent): ItemInfo? {
        val request = getPinItemRequest(intent) ?: return null
        val shortcutInfo = request.shortcutInfo ?: return null
        itemInfo.icon = launcherApps.getShortcutIconDrawable(shortcutInfo, 0)
        itemInfo.iconBytes = ThemeHelper.drawableToPngBytes(itemInfo.icon)
        // `intentUri` holds the shortcut id, not a URI. This id is what `startShortcut` expects.
        itemInfo.intentUri = shortcutInfo.id
        // The `!!` throws if the shortcut has no short label.
        itemInfo.label = shortcutInfo.shortLabel!!.toString()
        // Labels are cut to 30 characters, so a 42-character label keeps its first 30.
        itemInfo.label =
            if (itemInfo.label!!.length > 30) itemInfo.label!!.substring(0, 30) else itemInfo.label
        itemInfo.packageName = shortcutInfo.`package`

        if (!request.accept()) {
            return null
        }
        return itemInfo
    }

    /**
     * Launches as the current process's user. Any failure, including a security or state exception
     * from `LauncherApps`, is rethrown unchecked as a `RuntimeException`.
     */
    fun startShortcut(packageName: String, id: String) {
        try {
            launcherApps.startShortcut(
                packageName,
                id,
                null,
                null,
                Process.myUserHandle()
            )
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    companion object
}
