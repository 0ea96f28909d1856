/*
 * Produces the icon entry for a folder id and caches results in the shared AppSettings entries
 * list, keyed by label. getFolderIcon tries the cached entries first, then an icon file from
 * AppFileStore, and last buildFolderIcon. buildFolderIcon reads the folder's member rows, gathers
 * up to the maximum number of member icons, recursing through getFolderIcon for nested folders,
 * and composes them with composeIconBitmap. A folder with no usable members is deleted from the
 * folder database and returned with a null icon, which FolderListLoader treats as empty.
 * removeFolderIcon drops a cached entry so the next lookup rebuilds or reloads it.
 */
package app.gl.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.bitmap.CursorChecks;
import app.bitmap.DatabaseManager;
import app.bitmap.IconLoader;
import app.cache.AppFileStore;

import g.app.gl.al.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FolderIconLoader {

    /**
     * The returned entry is labelled with folderId. Its icon is null when the folder was found
     * empty and deleted, a composed bitmap on success, or the stock folder drawable if composing
     * throws. Hidden becomes true when any included member app or nested folder is hidden.
     */
    private final AppSettings.AppEntry buildFolderIcon(String folderId, Context context) {
        boolean isHidden = false;
        ArrayList icons = new ArrayList();
        Cursor cursor = null;
        try {
            DatabaseManager dbManager = DatabaseManager.instance;
            // Rows come back in stored position order, so under the maxIcons limit the first
            // members by position are the ones drawn.
            cursor = dbManager.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE id=" + folderId + " ORDER BY position ASC", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "e");
            // An empty folder is removed together with every folderapps row naming it as pname,
            // and its unread count is reset. The entry returned has no icon and is not cached.
            if (CursorChecks.isEmpty(cursor)) {
                cursor.close();
                dbManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{folderId});
                dbManager.getFolderDb().execSQL(Intrinsics.stringPlus("DELETE FROM folder WHERE id=", folderId));
                UnreadCountStore.INSTANCE.resetUnreadCount(folderId);
                AppSettings.AppEntry appEntry = new AppSettings.AppEntry();
                appEntry.setIcon(null);
                appEntry.setLabel(folderId);
                appEntry.setHidden(false);
                return appEntry;
            } else {
                // The size test runs after moveToNext and stops once maxIcons drawables are held.
                // With a limit of 4 and seven members, only the first four rows contribute.
                while (cursor.moveToNext() && icons.size() != AppSettings.INSTANCE.getMaxIcons()) {
                    AppItem item = new AppItem();
                    // For a nested folder row, column 1 is the nested folder's id, which
                    // getFolderIcon receives below.
                    item.setFolderId(cursor.getString(1));
                    item.setClassName(cursor.getString(2));
                    // An entry with the folder action is a nested folder.
                    if (Intrinsics.areEqual(item.getClassName(), AppSettings.INSTANCE.getFolderAction())) {
                        // Skipping a row that points at this same folder keeps getFolderIcon from
                        // recursing into it again.
                        if (!Intrinsics.areEqual(item.getFolderId(), folderId)) {
                            AppSettings.AppEntry entry = getFolderIcon(item.getFolderId(), context);
                            // A nested folder adds its whole composed icon as one tile, and only
                            // when that icon is non-null.
                            if (entry != null && entry.getIcon() != null) {
                                Drawable drawable = entry.getIcon();
                                Intrinsics.checkNotNull(drawable);
                                icons.add(drawable);
                                if (entry.getHidden()) {
                                    isHidden = true;
                                }
                            }
                        }
                    } else {
                        Drawable icon;
                        try {
                            HomeActivity.Companion companion = HomeActivity.Companion;
                            String itemFolderId = item.getFolderId();
                            Intrinsics.checkNotNull(itemFolderId);
                            String itemPackageName = item.getClassName();
                            Intrinsics.checkNotNull(itemPackageName);
                            AppItem installedApp = companion.getInstalledAppDetail(itemFolderId, itemPackageName);
                            // An app missing from getInstalledAppDetail still fills a tile with
                            // the generic android icon. Hidden apps are still drawn and only set
                            // the hidden flag.
                            if (installedApp != null) {
                                if (installedApp.isHidden()) {
                                    isHidden = true;
                                }
                                Drawable defaultIcon = installedApp.getDefaultIcon();
                                Intrinsics.checkNotNull(defaultIcon);
                                icon = Drawables.copyDrawable(defaultIcon);
                            } else {
                                icon = Drawables.copyDrawable(new IconLoader(context).getDrawable(R.drawable.android_icon));
                            }
                            icons.add(icon);
                        } catch (Exception e2) {
                            ErrorLogger.instance.logError(e2);
                            dbManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{item.getFolderId()});
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e3) {
            ExceptionLog.logException(e3);
            if (cursor != null) cursor.close();
        }
        // Reached when no row produced an icon. This removes the folder's own rows, rows naming it
        // as pname and the folder row, and returns a null icon.
        if (icons.isEmpty()) {
            DatabaseManager dbManager = DatabaseManager.instance;
            dbManager.getFolderDb().execSQL(Intrinsics.stringPlus("DELETE FROM folderapps WHERE id=", folderId));
            dbManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{folderId});
            dbManager.getFolderDb().execSQL(Intrinsics.stringPlus("DELETE FROM folder WHERE id=", folderId));
            UnreadCountStore.INSTANCE.resetUnreadCount(folderId);
            AppSettings.AppEntry folderEntry = new AppSettings.AppEntry();
            folderEntry.setIcon(null);
            folderEntry.setLabel(folderId);
            folderEntry.setHidden(isHidden);
            return folderEntry;
        }
        try {
            AppSettings.AppEntry folderEntry = new AppSettings.AppEntry();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), composeIconBitmap(icons));
            folderEntry.setIcon(bitmapDrawable);
            folderEntry.setLabel(folderId);
            folderEntry.setHidden(isHidden);
            List<AppSettings.AppEntry> entries = AppSettings.INSTANCE.getEntries();
            Intrinsics.checkNotNull(entries);
            entries.add(folderEntry);
            return folderEntry;
        } catch (Exception e4) {
            AppSettings.AppEntry folderEntry = new AppSettings.AppEntry();
            folderEntry.setIcon(IconLoader.Companion.loadDrawable(context, R.drawable.augl_folder));
            folderEntry.setLabel(folderId);
            folderEntry.setHidden(isHidden);
            return folderEntry;
        }
    }

    // Draws the icons in a grid of two columns on a scaled copy of the default icon.
    private final Bitmap composeIconBitmap(List<? extends Drawable> icons) {
        AppSettings settings = AppSettings.INSTANCE;
        Bitmap defaultIcon = settings.getDefaultIcon();
        Intrinsics.checkNotNull(defaultIcon);
        // Each tile is drawn at w by h, half the default icon. For a 96 by 96 default icon, w and
        // h are 48 and the canvas is 48*2 + 24 + 5 = 125 pixels on each side.
        int w = defaultIcon.getWidth() / 2;
        defaultIcon = settings.getDefaultIcon();
        Intrinsics.checkNotNull(defaultIcon);
        int h = defaultIcon.getHeight() / 2;
        Bitmap b;
        try {
            Bitmap defaultBitmap = settings.getDefaultIcon();
            Intrinsics.checkNotNull(defaultBitmap);
            b = Bitmap.createScaledBitmap(defaultBitmap, (w * 2) + (w / 2) + 5, (h * 2) + (h / 2) + 5, false);
            Intrinsics.checkNotNullExpressionValue(b, "createScaledBitmap(\n    \u2026      false\n            )");
        } catch (OutOfMemoryError e2) {
            Bitmap defaultBitmap = settings.getDefaultIcon();
            Intrinsics.checkNotNull(defaultBitmap);
            return defaultBitmap;
        }
        Canvas c = new Canvas(b);
        int n = -1;
        Intrinsics.checkNotNull(icons);
        int s = icons.size();
        // r is the number of two-icon rows rounded up, so 5 icons give r = 3.
        int r = s / 2;
        int x = s % 2;
        if (x != 0) {
            r++;
        }
        for (int p = 0; p < r; p++) {
            for (int o = 0; o < 2; o++) {
                n++;
                if (s - 1 >= n) {
                    Drawable mutate = icons.get(n).mutate();
                    Intrinsics.checkNotNullExpressionValue(mutate, "drs[n].mutate()");
                    Drawable d = mutate;
                    int ih = d.getIntrinsicHeight();
                    int iw = d.getIntrinsicWidth();
                    float x2;
                    float y2;
                    // The p == 0 and o == 0 branches match the general formula with zeros put in:
                    // x = o*w + w/maxIcons + o*5 and y = p*h + h/maxIcons + p*5. With w = h = 48
                    // and maxIcons = 4, the tiles start at (12,12), (65,12), (12,65) and (65,65).
                    if (o == 0) {
                        if (p != 0) {
                            x2 = (float) (w / AppSettings.INSTANCE.getMaxIcons());
                            y2 = (float) ((p * h) + (h / AppSettings.INSTANCE.getMaxIcons()) + (p * 5));
                        } else {
                            x2 = (float) (w / AppSettings.INSTANCE.getMaxIcons());
                            y2 = (float) (h / AppSettings.INSTANCE.getMaxIcons());
                        }
                    } else {
                        int xDiff = o * w;
                        if (p != 0) {
                            x2 = (float) (xDiff + (w / AppSettings.INSTANCE.getMaxIcons()) + (o * 5));
                            y2 = (float) ((p * h) + (h / AppSettings.INSTANCE.getMaxIcons()) + (p * 5));
                        } else {
                            x2 = (float) (xDiff + (w / AppSettings.INSTANCE.getMaxIcons()) + (o * 5));
                            y2 = (float) (h / AppSettings.INSTANCE.getMaxIcons());
                        }
                    }
                    // The canvas is moved to the tile corner and back, so every tile is placed
                    // from the same origin. Bounds are w by h only while drawing and are then set
                    // to the intrinsic size.
                    c.translate(x2, y2);
                    d.setBounds(0, 0, w, h);
                    d.draw(c);
                    d.setBounds(0, 0, iw, ih);
                    c.translate(-x2, -y2);
                }
            }
        }
        c.save();
        return b;
    }

    /**
     * Ids containing a dot return at once; folder ids made by FolderListLoader come from an
     * integer column and have none. Otherwise the first cached entry with that label is removed.
     */
    public final void removeFolderIcon(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        if (StringsKt.contains(id, ".", false)) {
            return;
        }
        List<AppSettings.AppEntry> entries = AppSettings.INSTANCE.getEntries();
        Intrinsics.checkNotNull(entries);
        AppSettings.AppEntry entry = null;
        for (AppSettings.AppEntry it : entries) {
            if (Intrinsics.areEqual(it.getLabel(), id)) {
                entry = it;
                break;
            }
        }
        if (entry != null) {
            List<AppSettings.AppEntry> entries2 = AppSettings.INSTANCE.getEntries();
            Intrinsics.checkNotNull(entries2);
            entries2.remove(entry);
        }
    }

    public final AppSettings.AppEntry getFolderIcon(String id, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (id == null) {
            return null;
        }
        AppSettings settings = AppSettings.INSTANCE;
        // The renderer is constructed and discarded when no default icon bitmap is set.
        // composeIconBitmap needs settings.getDefaultIcon() to be non-null.
        if (settings.getDefaultIcon() == null) {
            new FolderBackgroundRenderer(context);
        }
        List<AppSettings.AppEntry> entries = settings.getEntries();
        Intrinsics.checkNotNull(entries);
        for (AppSettings.AppEntry folderEntry : entries) {
            if (Intrinsics.areEqual(folderEntry.getLabel(), id)) {
                return folderEntry;
            }
        }
        try {
            // A stored icon is used as is and cached, with hidden always false, skipping the
            // member query. Errors are logged and fall through to buildFolderIcon.
            Drawable d = AppFileStore.INSTANCE.getAppDrawerIcon(id, settings.getFolderAction());
            if (d != null) {
                AppSettings.AppEntry folder = new AppSettings.AppEntry();
                folder.setLabel(id);
                folder.setHidden(false);
                folder.setIcon(d);
                List<AppSettings.AppEntry> entries2 = settings.getEntries();
                Intrinsics.checkNotNull(entries2);
                entries2.add(folder);
                return folder;
            }
        } catch (Exception e) {
            ExceptionLog.logException(e);
        }
        return buildFolderIcon(id, context);
    }
}
