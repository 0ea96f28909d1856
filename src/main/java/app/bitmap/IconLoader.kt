/*
 * Loads a daily icon from another app's resources and stores it on an AppItem. It reads a typed
 * array from that package and takes the entry at today's day of the month. Along the way it saves
 * that day in shared preferences. loadDrawable picks the pre-21 or current drawable API and
 * returns a mutated copy.
 */
package app.bitmap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;

import app.gl.dialogs.AppItem;
import app.gl.dialogs.AppSettings;
import app.gl.dialogs.ErrorLogger;

import java.util.Calendar;

@Suppress("DEPRECATION")
class IconLoader(private val context: Context) {

    fun loadIconFromApp(app: AppItem): Boolean {
        // dynamicIconArrayRes is an array resource id, so a value below 1 means there is nothing to
        // load.
        if (app.dynamicIconArrayRes < 1) {
            return false
        }

        val badges: TypedArray = try {
            // folderId is passed as the package name; if it is null, !! throws and the catch logs
            // it and returns false.
            context.packageManager.getResourcesForApplication(app.folderId!!)
                .obtainTypedArray(app.dynamicIconArrayRes)
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
            return false
        }

        // Day of the month, 1 to 31.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Written only when the stored day differs, so repeat calls on the same day skip the
        // write.
        if (AppSettings.prefs.getInt("TODAY_DATE", -1) != today) {
            AppSettings.prefs.edit().putInt("TODAY_DATE", today).apply()
        }

        try {
            // Index is day minus one: on the 15th, entry 14. Any failure is logged, the array is
            // recycled, and false is returned.
            app.badgeIcon = badges.getDrawable(today - 1)
        } catch (e: Exception) {
            ErrorLogger.instance.logError(e)
            badges.recycle()
            return false
        }

        // Recycled on the success path too; the array must not be used after this.
        badges.recycle()
        return true
    }

    fun getDrawable(id: Int): Drawable {
        return loadDrawable(context, id)
    }

    companion object{
        /**
         * API 21 is the level where Context.getDrawable is available.
         */
        private val IS_LEGACY_IMPL = Build.VERSION.SDK_INT < 21

        fun loadDrawable(context: Context, id: Int): Drawable {
            return if (IS_LEGACY_IMPL) {
                // mutate gives a drawable whose state changes do not reach other drawables loaded
                // from the same resource.
                context.resources.getDrawable(id).mutate()
            } else {
                context.getDrawable(id)!!.mutate()
            }
        }
    }
}
