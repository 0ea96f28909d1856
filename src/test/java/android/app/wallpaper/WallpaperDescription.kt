package android.app.wallpaper

import android.graphics.Rect
import android.util.SparseArray

/**
 * Robolectric 4.18's ShadowWallpaperManager names this class of Android 16 in its methods, and
 * SDK 35's android-all lacks it, so WallpaperManager cannot load in tests without it. Test-only.
 */
class WallpaperDescription {
    fun getCropHints(): SparseArray<Rect> = SparseArray()
}
