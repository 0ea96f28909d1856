/*
 * Rebuilds the drawer's folder and app lists in the shared AppSettings singleton from the folder
 * database, in one constructor pass. loadFolders turns each folder row into an AppItem with an
 * icon from FolderIconLoader, deletes folders whose icon comes back null, registers the rest in
 * the app map and sorts them by title. loadFolderApps reads every folderapps row into two parallel
 * lists. buildFolderList then reorders AppSettings apps with folders first and title-sorted apps
 * after. It also rebuilds the pinned list and folder count from the items not found in any folder
 * row.
 */
package app.gl.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bitmap.CursorChecks;
import app.bitmap.DatabaseManager;

import g.app.gl.al.activity.HomeActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FolderListLoader {
    /**
     * Holds the non-empty folders from loadFolders, already sorted by title, and is inserted as
     * one block at the front of the apps list.
     */
    private List<AppItem> folders;
    /**
     * memberClasses holds column 2 and memberPackages column 1 of every folderapps row, in row
     * order, so index i of both comes from the same row.
     */
    private List<String> memberClasses;
    private List<String> memberPackages;

    public FolderListLoader(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Order matters. buildFolderList reads the folders list and the folderapps columns filled
        // by the two loads. clearCaches then sets them to null, so buildFolderList and
        // isInFolder cannot run again on this instance.
        loadFolders(context);
        loadFolderApps();
        buildFolderList();
        clearCaches();
    }

    private final void clearCaches() {
        memberPackages = null;
        memberClasses = null;
        folders = null;
    }

    private final void buildFolderList() {
        List folderApps = new ArrayList<>();
        AppSettings settings = AppSettings.INSTANCE;
        List<AppItem> apps = settings.getApps();
        Intrinsics.checkNotNull(apps);
        // Any item already carrying the folder action is taken out, so the folders inserted below
        // are the only folder items in the list.
        for (AppItem item : apps) {
            if (Intrinsics.areEqual(item.getClassName(), settings.getFolderAction())) {
                folderApps.add(item);
            }
        }

        apps = settings.getApps();
        Intrinsics.checkNotNull(apps);
        // removeAll compares with equals, which AppItem does not override, so only these same
        // objects are removed.
        apps.removeAll(folderApps);
        apps = settings.getApps();
        Intrinsics.checkNotNull(apps);
        List<AppItem> hiddenApps = settings.getHiddenApps();
        Intrinsics.checkNotNull(hiddenApps);
        // Hidden apps are always removed first and appended back only when getLocked() is true, so
        // each hidden app object appears once at most after this step.
        apps.removeAll(hiddenApps);

        if (settings.getLocked()) {
            apps = settings.getApps();
            Intrinsics.checkNotNull(apps);
            hiddenApps = settings.getHiddenApps();
            Intrinsics.checkNotNull(hiddenApps);
            apps.addAll(hiddenApps);
        }

        apps = settings.getApps();
        Intrinsics.checkNotNull(apps);
        // Both sorts compare titles ignoring case and throw if any title is null. "apple",
        // "Banana" and "cherry" keep that order.
        CollectionsKt.sortWith(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem app1, AppItem app2) {
                String title1 = app1.getTitle();
                Intrinsics.checkNotNull(title1);
                String title2 = app2.getTitle();
                Intrinsics.checkNotNull(title2);
                return StringsKt.compareTo(title1, title2, true);
            }
        });
        hiddenApps = settings.getHiddenApps();
        Intrinsics.checkNotNull(hiddenApps);
        CollectionsKt.sortWith(hiddenApps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem app1, AppItem app2) {
                String title1 = app1.getTitle();
                Intrinsics.checkNotNull(title1);
                String title2 = app2.getTitle();
                Intrinsics.checkNotNull(title2);
                return StringsKt.compareTo(title1, title2, true);
            }
        });


        // Folders go before the sorted apps.
        apps = settings.getApps();
        Intrinsics.checkNotNull(apps);
        List<AppItem> folderList = folders;
        Intrinsics.checkNotNull(folderList);
        // Inserting after the sort keeps folders ahead of every app, in the title order
        // loadFolders gave them.
        apps.addAll(0, folderList);
        // The folder count and pinned list are rebuilt from scratch. For example, with 2 folders and
        // 10 apps and no folderapps match, folderCount becomes 2 and the pinned list holds 12 items,
        // folders first.
        settings.setFolderCount(0);
        settings.setPinnedApps((List) null);
        settings.setPinnedApps(new ArrayList());

        apps = settings.getApps();
        Intrinsics.checkNotNull(apps);
        for (AppItem item : apps) {
            // A nested folder's folderapps row holds its id in column 1 and the folder action in
            // column 2, as buildFolderIcon reads it. Nested folders therefore match here and are
            // neither pinned nor counted.
            if (!isInFolder(item.getFolderId(), item.getClassName())) {
                String className = item.getClassName();
                if (Intrinsics.areEqual(className, settings.getFolderAction())) {
                    settings.setFolderCount(settings.getFolderCount() + 1);
                }
                List<AppItem> appsPinned = settings.getPinnedApps();
                if (appsPinned != null) {
                    appsPinned.add(item);
                }
            }
        }
    }

    /**
     * Deletes folderId only when it has no member rows. Its gestures, the rows naming it as pname,
     * its own rows and its folder row are removed, and its unread count is reset. Each id found in
     * column 0 of those pname rows is then passed back in. Returns true after a deletion and false
     * when members remain or any error occurs; the callers here ignore the result.
     */
    private final boolean deleteFolderRecursively(final Context context, String folderId) {
        try {
            DatabaseManager dbManager = DatabaseManager.instance;
            Cursor cursor = dbManager.getFolderDb().rawQuery(Intrinsics.stringPlus("SELECT * FROM folderapps WHERE id=", folderId), null);
            if (cursor.getCount() < 1) {
                cursor.close();
                HomeActivity.Companion.removeFolderGesturesAsync(context, folderId);
                // Child ids are read before the pname rows are deleted, since the delete would
                // leave nothing to read.
                ArrayList<String> folderContents = new ArrayList<>();
                try {
                    Cursor childCursor = dbManager.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE pname=?", new String[]{folderId});
                    Intrinsics.checkNotNullExpressionValue(childCursor, "ee");
                    if (CursorChecks.isNotEmpty(childCursor)) {
                        while (childCursor.moveToNext()) {
                            String id = childCursor.getString(0);
                            folderContents.add(id);
                        }
                    }
                    childCursor.close();
                } catch (Exception e) {
                    ExceptionLog.logException(e);
                }
                dbManager.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{folderId});
                dbManager.getFolderDb().execSQL(Intrinsics.stringPlus("DELETE FROM folderapps WHERE id=", folderId));
                dbManager.getFolderDb().execSQL(Intrinsics.stringPlus("DELETE FROM folder WHERE id=", folderId));
                UnreadCountStore.INSTANCE.resetUnreadCount(folderId);

                // Nested folders of the removed folder are removed as well.
                for (String id : folderContents) {
                    Intrinsics.checkNotNullExpressionValue(id, "id");
                    deleteFolderRecursively(context, id);
                }
                return true;
            }
            cursor.close();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The two lookups are independent. The result is true when the package appears in any
     * folderapps row and the class name in any row, not necessarily the same row.
     */
    private final boolean isInFolder(String packageName, String className) {
        // Example: rows (a, X) and (b, Y) make isInFolder("a", "Y") true.
        List<String> memberPackages = this.memberPackages;
        Intrinsics.checkNotNull(memberPackages);
        if (CollectionsKt.contains(memberPackages, packageName)) {
            List<String> memberClasses = this.memberClasses;
            Intrinsics.checkNotNull(memberClasses);
            if (CollectionsKt.contains(memberClasses, className)) {
                return true;
            }
        }
        return false;
    }

    private final void loadFolderApps() {
        memberPackages = null;
        memberClasses = null;
        // Fresh lists on every call, so rows from an earlier load never remain.
        memberPackages = new ArrayList();
        memberClasses = new ArrayList();
        try {
            Cursor cursor = DatabaseManager.instance.getFolderDb().rawQuery("SELECT * FROM folderapps", null);

            while (cursor.moveToNext()) {
                List<String> memberPackages = this.memberPackages;
                Intrinsics.checkNotNull(memberPackages);
                String pack = cursor.getString(1);
                // A null column value fails this check. The exception is logged, and the lists
                // keep the rows read before it.
                Intrinsics.checkNotNullExpressionValue(pack, "ee.getString(1)");
                memberPackages.add(pack);
                List<String> memberClasses = this.memberClasses;
                Intrinsics.checkNotNull(memberClasses);
                String cls = cursor.getString(2);
                Intrinsics.checkNotNullExpressionValue(cls, "ee.getString(2)");
                memberClasses.add(cls);
            }

            cursor.close();
        } catch (Exception e) {
            ExceptionLog.logException(e);
        }
    }

    private final void loadFolders(final Context context) {
        folders = null;
        folders = new ArrayList();
        AppSettings settings = AppSettings.INSTANCE;
        // Emptying the cache forces getFolderIcon to reload or rebuild every folder icon in this
        // pass instead of returning older cached entries.
        settings.setEntries(null);
        settings.setEntries(new ArrayList());
        try {
            Cursor cursor = DatabaseManager.instance.getFolderDb().rawQuery("SELECT * FROM folder", null);
            Intrinsics.checkNotNullExpressionValue(cursor, "ee");

            // With no folder rows, the method returns here and leaves folders and entries empty.
            if (CursorChecks.isEmpty(cursor)) {
                cursor.close();
                return;
            }


            FolderIconLoader folderIconLoader = new FolderIconLoader();

            while (cursor.moveToNext()) {
                AppItem item = new AppItem();
                // Column 0 is read as an int, so the id string has no dot and removeFolderIcon in
                // FolderIconLoader accepts it.
                item.setFolderId(String.valueOf(cursor.getInt(0)));
                item.setClassName(settings.getFolderAction());
                AppSettings.AppEntry entry = folderIconLoader.getFolderIcon(item.getFolderId(), context);
                Intrinsics.checkNotNull(entry);
                item.setIconDrawable(entry.getIcon());
                
                // A folder without an icon is empty and gets removed.
                if (item.getIconDrawable() == null) {
                    DatabaseManager dbManager = DatabaseManager.instance;
                    SQLiteDatabase database = dbManager.getFolderDb();
                    String itemFolderId = item.getFolderId();
                    Intrinsics.checkNotNull(itemFolderId);
                    database.execSQL(Intrinsics.stringPlus("DELETE FROM folderapps WHERE id=", itemFolderId));
                    database.execSQL(Intrinsics.stringPlus("DELETE FROM folder WHERE id=", itemFolderId));
                    HomeActivity.Companion.removeFolderGesturesAsync(context, item.getFolderId());
                    UnreadCountStore unreadCountStore = UnreadCountStore.INSTANCE;
                    unreadCountStore.resetUnreadCount(itemFolderId);
                    // Column 0 ids of rows naming this folder as pname are gathered before those
                    // rows are deleted. Each is then handed to deleteFolderRecursively, which
                    // removes it only if it has no members of its own.
                    Cursor childCursor = dbManager.getFolderDb().rawQuery("SELECT * FROM folderapps WHERE pname=?", new String[]{item.getFolderId()});
                    ArrayList<String> folderContents = new ArrayList<>();
                    Intrinsics.checkNotNullExpressionValue(childCursor, "e");
                    if (CursorChecks.isNotEmpty(childCursor)) {
                        while (childCursor.moveToNext()) {
                            String id = childCursor.getString(0);
                            folderContents.add(id);
                        }
                    }
                    childCursor.close();
                    DatabaseManager.instance.getFolderDb().execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{item.getFolderId()});

                    for (String childId : folderContents) {
                        Intrinsics.checkNotNullExpressionValue(childId, "id");
                        deleteFolderRecursively(context, childId);
                    }
                } else {
                    // The badge, default icon and item icon all refer to the same drawable object.
                    item.setBadgeIcon(item.getIconDrawable());
                    item.setDefaultIcon(item.getIconDrawable());
                    item.setTitle(cursor.getString(1));
                    String itemTitle = item.getTitle();
                    Intrinsics.checkNotNull(itemTitle);
                    item.setSubtitle(itemTitle);
                    String itemFolderId2 = item.getFolderId();
                    Intrinsics.checkNotNull(itemFolderId2);
                    int unreadCount = UnreadCountStore.INSTANCE.getUnreadCount(itemFolderId2);
                    item.setPosition(unreadCount);
                    // The key is the folder id, a slash and the folder action, so folder id 7
                    // gives "7/" followed by the action string. An existing map entry with that
                    // key is replaced.
                    String key = item.getFolderId() + "/" + item.getClassName();
                    Map<String, AppItem> map = settings.getAppMap();
                    Intrinsics.checkNotNull(map);
                    map.put(key, item);
                    List<AppItem> folderList = folders;
                    Intrinsics.checkNotNull(folderList);
                    folderList.add(item);
                }
            }
            cursor.close();
        } catch (Exception e) {
            ExceptionLog.logException(e);
        }

        // Cached entries without an icon are dropped, so later getFolderIcon lookups cannot return
        // an empty folder from the cache.
        List idsToRemove = new ArrayList();
        List<AppSettings.AppEntry> entries = settings.getEntries();
        Intrinsics.checkNotNull(entries);
        for (AppSettings.AppEntry entry : entries) {
            if (entry.getIcon() == null) {
                idsToRemove.add(entry);
            }
        }
        entries = settings.getEntries();
        if (entries != null) {
            entries.removeAll(idsToRemove);
        }

        List<AppItem> sortedFolders = folders;
        Intrinsics.checkNotNull(sortedFolders);
        // Null titles cannot reach this sort, because the title is checked before an item is added
        // to folders.
        CollectionsKt.sortWith(sortedFolders, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem first, AppItem second) {
                String folderName1 = first.getTitle();
                Intrinsics.checkNotNull(folderName1);
                String folderName2 = second.getTitle();
                Intrinsics.checkNotNull(folderName2);
                return StringsKt.compareTo(folderName1, folderName2, true);
            }
        });
    }
}
