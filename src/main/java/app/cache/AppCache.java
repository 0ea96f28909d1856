/*
 * Writes every loaded AppItem through AppFileStore and rebuilds one from its stored label, icons
 * and flag text. saveAll stores the items before it writes the current locale to the list file,
 * and labelsMatchLocale compares that text with the locale now in use. The flag text that
 * getExtraText writes is the format that getAppItem reads back.
 */
package app.cache;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import app.bitmap.AppLoader;
import app.gl.dialogs.AppItem;
import app.gl.dialogs.AppSettings;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * The stored app cache: each launcher activity's label, icon and flags, kept by AppFileStore so
 * that the next start need not load every app again. The list file holds the locale that the
 * labels were loaded in.
 */
public final class AppCache {
    public static final AppCache INSTANCE = new AppCache();

    private AppCache() {
    }

    /** Stores every loaded app, then marks the cache as complete. */
    public final void saveAll() {
        Map<String, AppItem> appMap = AppSettings.INSTANCE.getAppMap();
        if (appMap != null) {
            for (AppItem item : appMap.values()) save(item);
        }
        // Locale.toString gives text such as "en_US"; the trim on reading ignores surrounding
        // whitespace in the file.
        FilesKt.writeText(AppFileStore.INSTANCE.getOrCreateAppsListFile(), Locale.getDefault().toString(), Charsets.UTF_8);
    }

    /** Stored labels stay valid while the locale they were loaded in is the current one. */
    public final boolean labelsMatchLocale() {
        File list = AppFileStore.INSTANCE.getOrCreateAppsListFile();
        return list.exists() && FilesKt.readText(list, Charsets.UTF_8).trim().equals(Locale.getDefault().toString());
    }

    public final void save(AppItem item) {
        AppFileStore.INSTANCE.saveAll(item);
    }

    /** The stored item, or null when its label or icon was never stored. */
    public final AppItem getAppItem(String pkg, String cls) {
        AppFileStore store = AppFileStore.INSTANCE;
        String label = store.readLabel(pkg, cls);
        Drawable icon = store.getAppIcon(pkg, cls);
        if (label == null || icon == null) return null;
        AppItem item = new AppItem();
        item.setFolderId(pkg);
        item.setClassName(cls);
        item.setSubtitle(label);
        item.setTitle(label);
        item.setBadgeIcon(icon);
        // The icon shown is the one stored with the item, an icon pack's icon if one was applied.
        item.setIconDrawable(store.getIcon(pkg, cls));
        item.setDefaultIcon(item.getIconDrawable());
        String extra = store.readExtra(pkg, cls);
        String[] flags = extra == null ? new String[0] : extra.split(",");
        // The flags are read only when exactly five fields are present; any other count keeps a
        // new AppItem's defaults. Example: "true,false,false,true,0" gives visible and locked, not
        // pinned or hidden, and array resource 0.
        if (flags.length == 5) {
            item.setVisible(Boolean.parseBoolean(flags[0]));
            item.setPinned(Boolean.parseBoolean(flags[1]));
            item.setHidden(Boolean.parseBoolean(flags[2]));
            item.setLocked(Boolean.parseBoolean(flags[3]));
            // A non-numeric fifth field throws NumberFormatException.
            item.setDynamicIconArrayRes(Integer.parseInt(flags[4]));
        }
        AppLoader.Companion.populateAppInfo(item);
        return item;
    }

    /** The flags of an item that its icon and label do not hold. */
    public final String getExtraText(AppItem item) {
        // The field order must match the indices that getAppItem reads.
        return item.isVisible() + "," + item.isPinned() + "," + item.isHidden() + "," + item.isLocked() + "," + item.getDynamicIconArrayRes();
    }
}
