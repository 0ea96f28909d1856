package app.gl.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.bitmap.CursorChecks;
import app.bitmap.DatabaseManager;
import app.bitmap.IconLoader;
import g.app.gl.al.activity.HomeActivity;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.text.StringsKt;

/**
 * Builds folder preview icons by drawing member icons in a two-column grid over the shared folder
 * background bitmap. Results are cached in AppSettings cached entries, matched by label, which is
 * always the folder id.
 */
public final class HomeFolderIconLoader {
    /**
     * Turns up to getMaxIcons() member rows into drawables, recursing into nested folders. The
     * entry is hidden when any counted member or nested folder is hidden. A folder with no usable
     * member is deleted and gets a null icon.
     */
    private final AppSettings.AppEntry loadFolder(String folderId, Context context, boolean cachedAppsOnly, boolean refresh) {
        ArrayList folderItems = new ArrayList();
        boolean isAnyHidden = false;
        Cursor cursor = null;

        // Query folder items
        try {
            // Columns are read by position below (0 id, 1 pname, 2 cname, 3 current_icon, 4 icon),
            // so the select list order must stay. ORDER BY x decides which members fill the
            // preview and in what order.
            cursor = DatabaseManager.instance.getViewDb().rawQuery(
                    "SELECT id,pname,cname,current_icon,icon,label FROM drag_drop_table WHERE pageid=" + folderId + " ORDER BY x ASC", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "e");
            // With no member rows, the rows whose pname is this folder and the folder record are
            // removed and its unread count is reset. The returned entry has a null icon and is not
            // cached.
            if (CursorChecks.isEmpty(cursor)) {
                cursor.close();
                DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{folderId});
                DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_folder_table WHERE id=" + folderId);
                UnreadCountStore.INSTANCE.resetUnreadCount(folderId);
                AppSettings.AppEntry fallbackEntry = new AppSettings.AppEntry();
                fallbackEntry.setIcon(null);
                fallbackEntry.setLabel(folderId);
                fallbackEntry.setHidden(false);
                return fallbackEntry;
            }

            // The limit counts only drawables actually added, so rows skipped or deleted below do
            // not use up a preview slot.
            while (cursor.moveToNext() && folderItems.size() != AppSettings.INSTANCE.getMaxIcons()) {
                AppItem item = new AppItem();
                item.setIndex(cursor.getInt(0));
                item.setFolderId(cursor.getString(1));
                item.setClassName(cursor.getString(2));

                // A row matching the folder action is a nested folder. One that names this same
                // folder is skipped, which stops recursion into itself.
                if (Intrinsics.areEqual(item.getClassName(), AppSettings.INSTANCE.getFolderAction())) {
                    if (!Intrinsics.areEqual(item.getFolderId(), folderId)) {
                        // Goes through getFolder, so the nested icon may come from the cache. A
                        // nested folder that turns out empty returns a null icon and adds nothing.
                        AppSettings.AppEntry subFolder = getFolder(item.getFolderId(), context, cachedAppsOnly, refresh);
                        if (subFolder.getIcon() != null) {
                            Drawable drawable = subFolder.getIcon();
                            Intrinsics.checkNotNull(drawable);
                            folderItems.add(drawable);
                            if (subFolder.getHidden()) {
                                isAnyHidden = true;
                            }
                        }
                    }
                } else {
                    String className = item.getClassName();
                    Intrinsics.checkNotNull(className);
                    // When true, only the stored blobs are used. Otherwise an empty current_icon
                    // falls back to an app detail lookup.
                    boolean isShortcut = StringsKt.startsWith(className, AppSettings.INSTANCE.getPlusMarker(), false);
                    item.setIconBytes(cursor.getBlob(3));

                    Drawable iconDrawable = null;
                    if (!isShortcut) {
                        if (item.getIconBytes() == null || item.getIconBytes().length == 0) {
                            // cachedAppsOnly selects the cached lookup over the installed-app lookup.
                            // When no app is found, the generic android icon still takes a slot.
                            AppItem appDetail = cachedAppsOnly
                                    ? HomeActivity.Companion.getCachedAppDetail(
                                    item.getFolderId(),
                                    item.getClassName()
                            )
                                    : HomeActivity.Companion.getInstalledAppDetail(
                                    item.getFolderId(),
                                    item.getClassName()
                            );
                            if (appDetail != null) {
                                if (appDetail.isHidden()) isAnyHidden = true;
                                Drawable rawIcon = appDetail.getIconDrawable();
                                Intrinsics.checkNotNull(rawIcon);
                                // A copy is drawn so bounds set during compositing do not change
                                // the drawable held by the app detail.
                                iconDrawable = Drawables.copyDrawable(rawIcon);
                            } else {
                                IconLoader fallbackLoader = new IconLoader(context);
                                Drawable fallbackIcon = fallbackLoader.getDrawable(R.drawable.android_icon);
                                iconDrawable = Drawables.copyDrawable(fallbackIcon);
                            }
                        } else {
                            // A blob that fails to decode counts as a broken row: it is deleted
                            // and the loop moves on without using a slot.
                            iconDrawable = decodeIcon(item.getIconBytes(), context);
                            if (iconDrawable == null) {
                                DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE id=" + item.getIndex());
                                continue;
                            }
                        }
                    } else {
                        if (item.getIconBytes() == null || item.getIconBytes().length == 0) {
                            // Column 4 is only a fallback when current_icon is null or empty.
                            item.setIconBytes(cursor.getBlob(4));
                        }
                        iconDrawable = decodeIcon(item.getIconBytes(), context);
                        if (iconDrawable == null) {
                            DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE id=" + item.getIndex());
                            continue;
                        }
                    }

                    folderItems.add(iconDrawable);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            // Any exception keeps the drawables collected so far. The folder is then composed from
            // that partial list, or, if nothing was collected, kept with the plain folder icon.
            ExceptionLog.logException(ex);
            if (cursor != null) cursor.close();
            if (folderItems.isEmpty()) return defaultFolder(folderId, isAnyHidden, context);
        }

        // Delete empty folders
        if (folderItems.isEmpty()) {
            // Beyond the empty-cursor cleanup, this also removes every member row (pageid), since
            // none produced a usable icon.
            DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pageid=" + folderId);
            DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{folderId});
            DatabaseManager.instance.getViewDb().execSQL("DELETE FROM drag_drop_folder_table WHERE id=" + folderId);
            UnreadCountStore.INSTANCE.resetUnreadCount(folderId);
            AppSettings.AppEntry emptyFolder = new AppSettings.AppEntry();
            emptyFolder.setIcon(null);
            emptyFolder.setLabel(folderId);
            emptyFolder.setHidden(false);
            return emptyFolder;
        }

        // Create folder icon composite
        AppSettings.AppEntry folderEntry;
        try {
            folderEntry = new AppSettings.AppEntry();
            // Only a composed icon is cached. The defaultFolder fallback is not, so the next
            // getFolder call tries composing again.
            folderEntry.setIcon(new BitmapDrawable(context.getResources(), composeIcons(folderItems)));
            folderEntry.setLabel(folderId);
            folderEntry.setHidden(isAnyHidden);
            AppSettings.INSTANCE.getCachedEntries().add(folderEntry);
        } catch (Exception e) {
            folderEntry = defaultFolder(folderId, isAnyHidden, context);
        }
        return folderEntry;
    }

    /**
     * Draws two icons per row, each at half the background size. With a 100x100 background and
     * getMaxIcons() of 4, the canvas is 130x130 (50*2 + 25 + 5) and icons sit at x/y 12 and 67, so
     * the second cell ends at 117.
     */
    private final Bitmap composeIcons(List<? extends Drawable> drs) {
        // Get default icon dimensions
        int defaultWidth = AppSettings.INSTANCE.getDefaultIcon().getWidth();
        int defaultHeight = AppSettings.INSTANCE.getDefaultIcon().getHeight();
        int smallWidth = defaultWidth / 2;
        int smallHeight = defaultHeight / 2;
        int itemCount = drs.size();
        // Rounds up: 3 items give 2 rows, leaving the last right cell empty.
        int rowCount = itemCount / 2;
        if (itemCount % 2 != 0) {
            rowCount++;
        }

        // Create composite bitmap
        Bitmap composite;
        try {
            // The target is always larger than the default icon ((w/2)*2 + w/4 + 5 > w), so
            // drawing happens on a new bitmap. On OutOfMemoryError the plain background is
            // returned without member icons.
            composite = Bitmap.createScaledBitmap(
                    AppSettings.INSTANCE.getDefaultIcon(),
                    smallWidth * 2 + smallWidth / 2 + 5,
                    smallHeight * 2 + smallHeight / 2 + 5,
                    false
            );
            Intrinsics.checkNotNullExpressionValue(composite, "createScaledBitmap(folde\u2026 height / 2 + gap, false)");
        } catch (OutOfMemoryError memError) {
            Bitmap fallbackBitmap = AppSettings.INSTANCE.getDefaultIcon();
            Intrinsics.checkNotNull(fallbackBitmap);
            return fallbackBitmap;
        }

        Canvas canvas = new Canvas(composite);
        Intrinsics.checkNotNull(drs);

        float x;
        float y;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < 2; col++) {
                int drawableIndex = col + 2 * row;
                if (itemCount - 1 < drawableIndex) break;

                Drawable drawable = drs.get(drawableIndex).mutate();
                Intrinsics.checkNotNullExpressionValue(drawable, "drs[n].mutate()");
                // Bounds are reset to the intrinsic size afterwards, not to whatever bounds the
                // drawable held before.
                int savedHeight = drawable.getIntrinsicHeight();
                int savedWidth = drawable.getIntrinsicWidth();

                if (col == 0) {
                    if (row == 0) {
                        // The margin uses integer division, (half width) / getMaxIcons(), e.g. 50
                        // / 4 = 12. Each later cell adds half a side plus 5 px.
                        x = (defaultWidth / 2) / AppSettings.INSTANCE.getMaxIcons();
                        y = (defaultHeight / 2) / AppSettings.INSTANCE.getMaxIcons();
                    } else {
                        x = (defaultWidth / 2) / AppSettings.INSTANCE.getMaxIcons();
                        y = row * (defaultHeight / 2) + ((defaultHeight / 2) / AppSettings.INSTANCE.getMaxIcons()) + row * 5;
                    }
                } else {
                    int colOffset = col * (defaultWidth / 2);
                    if (row == 0) {
                        x = colOffset + (defaultWidth / 2) / AppSettings.INSTANCE.getMaxIcons() + col * 5;
                        y = (defaultHeight / 2) / AppSettings.INSTANCE.getMaxIcons();
                    } else {
                        x = colOffset + (defaultWidth / 2) / AppSettings.INSTANCE.getMaxIcons() + col * 5;
                        y = row * (defaultHeight / 2) + ((defaultHeight / 2) / AppSettings.INSTANCE.getMaxIcons()) + row * 5;
                    }
                }

                // The translate is undone after each icon, so every offset is measured from the
                // canvas origin.
                canvas.translate(x, y);
                drawable.setBounds(0, 0, defaultWidth / 2, defaultHeight / 2);
                drawable.draw(canvas);
                drawable.setBounds(0, 0, savedWidth, savedHeight);
                canvas.translate(-x, -y);
            }
        }
        canvas.save();
        return composite;
    }

    /**
     * Bit 2 swaps in the context from getAugRepository(), bit 4 forces cachedAppsOnly false, and bit
     * 8 forces refresh false.
     */
    public static AppSettings.AppEntry getFolderWithDefaults(HomeFolderIconLoader loader, String folderId, Context context, boolean cachedAppsOnly, boolean refresh, int defaultsMask, Object defaultsMarker) {
        return loader.getFolder(folderId, (defaultsMask & 2) != 0 ? AppSettings.INSTANCE.getAugRepository().getContext() : context, (defaultsMask & 4) != 0 ? false : cachedAppsOnly, (defaultsMask & 8) != 0 ? false : refresh);
    }

    /**
     * Returns null for null bytes, undecodable data or any exception, and callers treat null as a
     * broken icon.
     */
    private final Drawable decodeIcon(byte[] iconBytes, Context context) {
        if (iconBytes == null) return null;
        try {
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            if (decodedBitmap == null) return null;
            return new BitmapDrawable(context.getResources(), decodedBitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Static folder drawable for a null id, a failed read of the members or a failed composition.
     * It is never added to the cache.
     */
    private final AppSettings.AppEntry defaultFolder(String folderId, boolean isHidden, Context context) {
        AppSettings.AppEntry defaultEntry = new AppSettings.AppEntry();
        defaultEntry.setIcon(IconLoader.Companion.loadDrawable(context, R.drawable.augl_folder));
        defaultEntry.setLabel(folderId);
        defaultEntry.setHidden(isHidden);
        return defaultEntry;
    }

    /**
     * Removes only the first cached entry whose label equals id; any later duplicate stays.
     */
    public final void removeCached(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        if (StringsKt.contains(id, ".", false)) return;

        AppSettings.AppEntry matchingEntry = null;
        Iterator cachedIterator = AppSettings.INSTANCE.getCachedEntries().iterator();
        while (true) {
            if (cachedIterator.hasNext()) {
                AppSettings.AppEntry candidate = (AppSettings.AppEntry) cachedIterator.next();
                if (Intrinsics.areEqual(candidate.getLabel(), id)) {
                    matchingEntry = candidate;
                    break;
                }
            } else break;
        }
        if (matchingEntry != null) {
            AppSettings.INSTANCE.getCachedEntries().remove(matchingEntry);
        }
    }

    /**
     * Lookup order is the cache (skipped and cleared when refresh is true), then a stored
     * current_icon on the row whose pname is the folder id, then composing from member rows.
     */
    public final AppSettings.AppEntry getFolder(String folderId, Context context, boolean cachedAppsOnly, boolean refresh) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (folderId == null) return defaultFolder(folderId, false, context);

        // Initialize background renderer if needed
        if (AppSettings.INSTANCE.getDefaultIcon() == null) {
            new FolderBackgroundRenderer(context);
        }

        AppSettings.AppEntry folderEntry = null;

        // Check for forced refresh
        if (refresh) {
            removeCached(folderId);
        } else {
            // Search cached entries
            Iterator entryIterator = AppSettings.INSTANCE.getCachedEntries().iterator();
            while (true) {
                if (entryIterator.hasNext()) {
                    AppSettings.AppEntry cachedEntry = (AppSettings.AppEntry) entryIterator.next();
                    if (Intrinsics.areEqual(cachedEntry.getLabel(), folderId)) {
                        folderEntry = cachedEntry;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (folderEntry != null) return folderEntry;
        }

        // Check database for folder icon
        try {
            Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery(
                    "SELECT current_icon FROM drag_drop_table WHERE pname=?", new String[]{folderId});
            Intrinsics.checkNotNullExpressionValue(cursor, "e");
            // Only the first matching row is used.
            if (CursorChecks.isNotEmpty(cursor) && cursor.moveToNext()) {
                byte[] iconData = cursor.getBlob(0);
                if (iconData != null && iconData.length != 0) {
                    AppSettings.AppEntry dbEntry = new AppSettings.AppEntry();
                    dbEntry.setLabel(folderId);
                    dbEntry.setHidden(false);
                    dbEntry.setIcon(decodeIcon(iconData, context));
                    // An undecodable stored icon is not deleted here; it falls through to
                    // composing from members.
                    if (dbEntry.getIcon() != null) {
                        folderEntry = dbEntry;
                        cursor.close();
                        AppSettings.INSTANCE.getCachedEntries().add(folderEntry);
                        return folderEntry;
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            ExceptionLog.logException(e);
        }

        // Load folder dynamically
        AppSettings.AppEntry dynamicFolder = loadFolder(folderId, context, cachedAppsOnly, refresh);
        return dynamicFolder;
    }
}
