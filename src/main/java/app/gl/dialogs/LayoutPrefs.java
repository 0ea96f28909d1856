/*
 * Reads three layout sizes from the shared preferences; when a key is unset, its -5000 default
 * comes back and is replaced by a dp value converted to pixels.
 */
package app.gl.dialogs;

import g.app.gl.al.activity.HomeActivity;

public final class LayoutPrefs {
    public static final int getLockBottom() {
        int lockBottom = AppSettings.INSTANCE.getPrefs().getInt("LOCKBOTTOM", -5000);
        // Only the exact -5000 sentinel triggers the 80dp fallback; any other stored value,
        // including zero or negatives, is returned unchanged.
        if (lockBottom == -5000) {
            HomeActivity.Companion companion = HomeActivity.Companion;
            return companion.dpToPx(80);
        }
        return lockBottom;
    }

    public static final int getGestureWidth() {
        int width = AppSettings.INSTANCE.getPrefs().getInt("HOMEGESWIDTH", -5000);
        if (width == -5000) {
            HomeActivity.Companion companion = HomeActivity.Companion;
            return companion.dpToPx(5);
        }
        return width;
    }

    public static final int getDockHeight() {
        int height = AppSettings.INSTANCE.getPrefs().getInt("DOCKHEIGHT", -5000);
        if (height == -5000) {
            HomeActivity.Companion companion = HomeActivity.Companion;
            return companion.dpToPx(80);
        }
        return height;
    }
}
