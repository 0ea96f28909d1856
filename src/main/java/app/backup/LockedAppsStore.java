/*
 * Backs up and restores the list of locked app packages kept in the lockedapps table. serialize()
 * calls load() to fill the list from the table, then writes the prefix, "items=", each package
 * name followed by "[]", and an end marker. deserialize() strips the prefix, appends the names
 * found in the items entry to the same list, drops packages not installed on this device, and
 * save() rewrites the table from the list.
 */
package app.backup;

import android.content.pm.PackageManager;
import android.database.Cursor;

import app.bitmap.DatabaseManager;
import app.gl.dialogs.ErrorLogger;
import app.gl.dialogs.AppSettings;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LockedAppsStore {
    private final DeviceInfo device;

    private final String itemSeparator = ",";

    private final String pairSeparator = "=";

    /**
     * Follows every name, so splitting "a.b[]c.d[]" yields "a.b", "c.d" and a trailing empty piece
     * that deserialize() skips.
     */
    private final String listSeparator = "[]";
    private final String itemsKey;
    private final PackageManager packageManager;
    private List<String> lockedPackages = new ArrayList<>();

    public LockedAppsStore(final DeviceInfo device) {
        this.device = device;
        itemsKey = "items";
        // Taken once from the app context; checkNotNull fails construction if it is null.
        final PackageManager packageManager = AppSettings.INSTANCE.getAugRepository().getContext().getPackageManager();
        Intrinsics.checkNotNull(packageManager);
        this.packageManager = packageManager;
    }

    /**
     * getPackageInfo throws when the package is missing; any exception is logged and counted as
     * not installed.
     */
    private boolean isInstalled(final String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception exception) {
            ErrorLogger.instance.logError(exception);
            return false;
        }
    }

    /**
     * Rebuilds the list, keeping installed packages in their original order.
     */
    public void removeUninstalled() {
        final List<String> items = new ArrayList<String>();
        for (final String packageName : lockedPackages) {
            if (!isInstalled(packageName)) {
                continue;
            }
            items.add(packageName);
        }
        lockedPackages = items;
    }

    public String serialize() {
        // load replaces the list with the database rows.
        load();
        final StringBuilder builder = new StringBuilder(prefix()).append(itemsKey).append(pairSeparator());
        for (final String packageName : lockedPackages) {
            builder.append(packageName).append(listSeparator);
        }
        builder.append(" <-[END]->");
        return builder.toString();
    }

    public String itemSeparator() {
        return itemSeparator;
    }

    public String pairSeparator() {
        return pairSeparator;
    }

    public String prefix() {
        return "[LOCKER]->";
    }

    /**
     * Takes column 0 of each row as the package name, and closes the cursor after the loop. The
     * list is emptied first, so it holds the rows alone.
     */
    public void load() {
        lockedPackages.clear();
        final Cursor cursor = DatabaseManager.instance.getLockDb().rawQuery("SELECT * FROM lockedapps", null);
        while (cursor.moveToNext()) {
            lockedPackages.add(cursor.getString(0));
        }
        cursor.close();
    }

    /**
     * Names are appended to whatever the list already holds; it is not cleared here.
     */
    public void deserialize(final String str) {
        final String substring = str.substring(prefix().length());
        for (final String s : StringsKt.split(substring, new String[]{itemSeparator()}, false, 0)) {
            if (StringsKt.startsWith(s, itemsKey, false)) {
                // Offset 5 + 1 skips "items=".
                final String value = s.substring(itemsKey.length() + pairSeparator().length());
                Iterator<String> iterator = StringsKt.split(value, new String[]{listSeparator}, false, 0).iterator();
                while (iterator.hasNext()) {
                    final String next = iterator.next();
                    if (next.length() > 0) {
                        lockedPackages.add(next);
                    }
                }
            }
        }
        removeUninstalled();
        save();
    }

    public void save() {
        // resetLockedApps runs before the inserts, which add one row per list entry, duplicates
        // included; each name is bound as a parameter rather than placed in the SQL text.
        DatabaseManager.instance.resetLockedApps();
        final Iterator<String> iterator = lockedPackages.iterator();
        while (iterator.hasNext()) {
            final String packageName = iterator.next();
            DatabaseManager.instance.getLockDb().execSQL("INSERT INTO lockedapps VALUES(?);", new Object[]{packageName});
        }
    }
}
