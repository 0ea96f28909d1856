/*
 * Reads and writes home items, folders and pages in the database returned by
 * DatabaseManager.instance.getViewDb(), which initDatabase opens. addItem is the placement path:
 * loadPageOrder lists pages nearest the home page first, findFreeCell scans them for room for the
 * item's span, a page is added when fewer than 10 exist and all are full, and saveItem writes the
 * row. Items live in drag_drop_table keyed by id, and their pageid is either a page_table id or a
 * negative folder id from createFolder. Cursors opened here are closed before returning, except
 * the one queryPages hands back.
 */
package app.home.drag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.bitmap.CursorChecks;
import app.bitmap.DatabaseManager;
import app.gl.dialogs.AppItem;
import app.gl.dialogs.ErrorLogger;
import app.gl.dialogs.AppSettings;

import java.util.ArrayList;
import java.util.List;

public final class ItemDao {
    public static final ItemDao INSTANCE = new ItemDao();

    private ItemDao() {
    }

    /**
     * Returns page ids ordered by distance from the home page, right side first. With 5 pages and
     * home index 2 the order is pageIds[2], [3], [1], [4], [0]. With no pages the order is
     * empty; a MAINHOMEPAGE past the last page counts as the last page.
     */
    private final int[] loadPageOrder() {
        Cursor cursor = queryPages();
        int[] pageIds = new int[cursor.getCount()];
        if (CursorChecks.isNotEmpty(cursor)) {
            int i = 0;
            while (cursor.moveToNext()) {
                pageIds[i] = cursor.getInt(0);
                i++;
            }
        }
        cursor.close();
        // MAINHOMEPAGE is an index into pageIds, not a page id.
        int homeIndex = AppSettings.INSTANCE.getPrefs().getInt("MAINHOMEPAGE", 0);
        int total = pageIds.length;
        int[] order = new int[total];
        if (total == 0) return order;
        homeIndex = Math.min(homeIndex, total - 1);
        int lastOffset = 0; // NOTE: it's just an offset
        order[0] = pageIds[homeIndex];
        // Each step asks resolveOffset for the next offset in the sequence +1, -1, +2, -2 …,
        // skipping whichever side has run out of pages.
        for (int i = 1; i < total; i++) {
            lastOffset = resolveOffset(lastOffset, total, homeIndex);
            order[i] = pageIds[homeIndex + lastOffset];
        }
        return order;
    }

    /**
     * A non-positive offset becomes its negation plus one, and a positive one becomes its
     * negation. When that leaves the range 0..size-1 around home, the step repeats so the
     * exhausted side is skipped. For size 3 and home 2, the +1 from 0 is past the end, so it
     * recurses and yields -1. A magnitude reaching size throws PageOverflowException, which
     * addItem logs.
     */
    private final int resolveOffset(int lastOffset, int size, int home) {
        // revert to consecutive number
        if (lastOffset <= 0) { // left
            lastOffset = -lastOffset + 1;
            // overflow on right side
            if (size <= home + lastOffset) {
                // on different side, using original home pos
                if (lastOffset >= size) throw new PageOverflowException();
                else lastOffset = resolveOffset(lastOffset, size, home);
            }
        } else { // right
            lastOffset = -lastOffset;
            // overflow on left side
            if (lastOffset <= -size) throw new PageOverflowException();
            else if (home + lastOffset < 0)
                lastOffset = resolveOffset(lastOffset, size, home);
        }
        return lastOffset;
    }

    /**
     * Largest id plus one, so an empty table gives 1.
     */
    private final int nextItemId() {
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT id FROM " + "drag_drop_table"
                + " ORDER BY id DESC LIMIT 1", null);
        int id = 0;
        if (CursorChecks.isNotEmpty(cursor) && cursor.moveToNext()) id = cursor.getInt(0);
        cursor.close();
        return id + 1;
    }

    /**
     * One past the largest x on the page, or 0 when the page has none; moveItemToFolder uses this
     * to append to a folder.
     */
    private final int nextXForPage(String pageid) {
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT x FROM " + "drag_drop_table"
                + " WHERE pageid=" + pageid + " ORDER BY x DESC LIMIT 1", null);
        int x = -1;
        if (CursorChecks.isNotEmpty(cursor) && cursor.moveToNext()) x = cursor.getInt(0);
        cursor.close();
        return x + 1;
    }

    /**
     * Fills the first free place for the item's span, scanning rows top to bottom and columns left
     * to right, on the first page in pageOrder that has one. Mutates and returns the given item;
     * null when every listed page is full.
     */
    private final ItemInfo findFreeCell(ItemInfo item, int[] pageOrder) {
        AppSettings settings = AppSettings.INSTANCE;
        // Grid defaults to 4 columns by 5 rows when the preferences are unset.
        int cellsOnPageX = settings.getPrefs().getInt("HOMECOLUMNNO", 4);
        int cellsOnPageY = settings.getPrefs().getInt("HOMEROWNO", 5);
        for (int pageid : pageOrder) {
            List<String> spaces = new ArrayList<>();
            Cursor c = DatabaseManager.instance.getViewDb().rawQuery("SELECT x,y,spanx,spany FROM " + "drag_drop_table"
                    + " WHERE pageid=?1", new String[]{String.valueOf(pageid)});
            if (CursorChecks.isNotEmpty(c)) {
                while (c.moveToNext()) {
                    int x = c.getInt(0);
                    int y = c.getInt(1);
                    int spanX = c.getInt(2);
                    // spanY here is the exclusive bottom row: an item at y 1 with span 2 marks
                    // rows 1 and 2.
                    int spanY = y + c.getInt(3);
                    // spanning occupied spaces
                    while (y < spanY) {
                        int x1 = x;
                        while (x1 < x + spanX) {
                            // Cells are keyed as x*y strings, the same form isAreaFree looks up;
                            // column 2, row 3 is 2*3.
                            spaces.add(x1 + "*" + y);
                            x1++;
                        }
                        y++;
                    }
                }
            }
            c.close();
            // Looking for the first free space that holds the whole span inside the grid
            for (int y = 0; y + item.getSpanY() <= cellsOnPageY; y++) {
                // A 2-wide item on 4 columns tries columns 0 to 2 only, since 3 + 2 exceeds 4.
                for (int i = 0; i + item.getSpanX() <= cellsOnPageX; i++) {
                    if (isAreaFree(spaces, i, y, item.getSpanX(), item.getSpanY())) {
                        item.setPageId(pageid);
                        item.setCellX(i);
                        item.setCellY(y);
                        c.close();
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when none of the spanX by spanY cells from (x,y) is in spaces.
     */
    private final boolean isAreaFree(List<String> spaces, int x, int y, int spanX, int spanY) {
        for (int y1 = y; y1 < y + spanY; y1++) {
            for (int x1 = x; x1 < x + spanX; x1++) {
                if (spaces.contains(x1 + "*" + y1)) return false;
            }
        }
        return true;
    }

    // Item related
    public final int saveItem(ItemInfo itemInfo) {
        // Id 0 marks a new item, which gets nextItemId. An existing id has its row deleted first,
        // so insertItem can write it again under the same id.
        if (itemInfo == null) return 0;
        if (itemInfo.getId() == 0)
            itemInfo.setId(nextItemId());
        else
            DatabaseManager.instance.getViewDb().execSQL("DELETE FROM " + "drag_drop_table"
                    + " WHERE " + "id" + "=" + itemInfo.getId());
        return insertItem(itemInfo);
    }

    /**
     * Writes every persisted field as a new row and returns the item's id without assigning one;
     * new items get their id through saveItem.
     */
    public final int insertItem(ItemInfo itemInfo) {
        if (itemInfo == null) return 0;
        ContentValues values = new ContentValues();
        values.put("id", itemInfo.getId());
        values.put("pageid", itemInfo.getPageId());
        values.put("x", itemInfo.getCellX());
        values.put("y", itemInfo.getCellY());
        values.put("spanx", itemInfo.getSpanX());
        values.put("spany", itemInfo.getSpanY());
        values.put("pname", itemInfo.getPackageName());
        values.put("cname", itemInfo.getClassName());
        values.put("label", itemInfo.getLabel());
        values.put("current_icon", itemInfo.getCurrentIconBytes());
        values.put("icon", itemInfo.getIconBytes());
        values.put("intent", itemInfo.getIntentUri());
        values.put("wiid", itemInfo.getWidgetId());
        DatabaseManager.instance.getViewDb().insert("drag_drop_table", null, values);
        return itemInfo.getId();
    }

    /**
     * Skips null or unsaved items. folderId must parse as an int, and the item goes to the next x
     * in that folder while cellY stays as it was.
     */
    public final void moveItemToFolder(ItemInfo item, String folderId) {
        if (item == null || item.getId() == 0) return;
        item.setPageId(Integer.parseInt(folderId));
        item.setCellX(nextXForPage(folderId));
        updateItem(item);
    }

    /**
     * Folder ids count down from the smallest stored one. An empty table yields -100, then -101
     * and so on, which keeps them negative.
     */
    public final String createFolder() {
        int folderId = -99;
        DatabaseManager dm = DatabaseManager.instance;
        Cursor cursor = dm.getViewDb().rawQuery("SELECT id FROM " + "drag_drop_folder_table"
                + " ORDER BY id ASC LIMIT 1", null);
        if (CursorChecks.isNotEmpty(cursor) && cursor.moveToNext()) folderId = cursor.getInt(0);
        cursor.close();
        --folderId;
        String sql = "INSERT INTO " + "drag_drop_folder_table" + " VALUES(" + folderId + ");";
        dm.getViewDb().execSQL(sql);
        return String.valueOf(folderId);
    }

    /**
     * Returns the placed and saved item. Returns null when no cell is free and 10 or more pages
     * exist, when even a new page has no room, or when any step throws; exceptions are logged, not
     * rethrown.
     */
    public final ItemInfo addItem(ItemInfo itemInfo) {
        try {
            int[] pageOrder = loadPageOrder();
            ItemInfo item = findFreeCell(itemInfo, pageOrder);
            if (item == null) {
                if (pageOrder.length < 10) {
                    int pageid = createPage();
                    // The retry searches only the newly created page.
                    item = findFreeCell(itemInfo, new int[]{pageid});
                    if (item != null) {
                        saveItem(item);
                        return item;
                    }
                }
                return null;
            }
            saveItem(item);
            return item;
        } catch (Exception e) {
            ErrorLogger.instance.logError(e);
        }
        return null;
    }

    // Page related
    public final int createPage() {
        int id = -1;
        DatabaseManager dm = DatabaseManager.instance;
        Cursor c = dm.getViewDb().rawQuery("SELECT pageid FROM " + "page_table"
                + " ORDER BY pageid DESC LIMIT 1", null);
        if (CursorChecks.isNotEmpty(c) && c.moveToNext()) id = c.getInt(0);
        c.close();
        id++;
        dm.getViewDb().execSQL("INSERT INTO " + "page_table" + " VALUES(" + id + ");");
        return id;
    }

    public final int getPageCount() {
        Cursor c = queryPages();
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * The caller closes the returned cursor, as getPageCount and loadPageOrder do.
     */
    public final Cursor queryPages() {
        return DatabaseManager.instance.getViewDb().rawQuery("SELECT * FROM " + "page_table", null);
    }

    public final void initDatabase(Context context) {
        DatabaseManager.instance.openViewDb(context);
    }

    /**
     * Swaps two page ids through the temporary id -10, so pos1 is vacated before pos2 takes it.
     * Item rows keep their pageid.
     */
    public final void swapPages(int pos1, int pos2) {
        DatabaseManager dm = DatabaseManager.instance;
        dm.getViewDb().execSQL("UPDATE page_table SET pageid=-10 WHERE pageid=".concat(String.valueOf(pos1)));
        dm.getViewDb().execSQL("UPDATE page_table SET pageid=".concat(String.valueOf(pos1) + " WHERE pageid=" + pos2));
        dm.getViewDb().execSQL("UPDATE page_table SET pageid=".concat(String.valueOf(pos2) + " WHERE pageid=-10"));
    }

    public final void deleteItemById(int id) {
        String sql = "DELETE FROM " + "drag_drop_table" + " WHERE " + "id" + "=" + id;
        DatabaseManager.instance.getViewDb().execSQL(sql);
    }

    public final void deleteItem(ItemInfo itemInfo) {
        deleteItemById(itemInfo.getId());
    }

    /**
     * Removes matching items on every page and in every folder; the name is bound as a parameter.
     */
    public final void deleteItemsByPackage(String packageName) {
        String sql = "DELETE FROM " + "drag_drop_table" + " WHERE " + "pname" + "=?";
        DatabaseManager.instance.getViewDb().execSQL(sql, new Object[]{packageName});
    }

    /**
     * Removes the page's items before the page row itself.
     */
    public final void deletePage(int pageid) {
        String sql = "DELETE FROM " + "drag_drop_table" + " WHERE pageid=" + pageid;
        DatabaseManager dm = DatabaseManager.instance;
        dm.getViewDb().execSQL(sql);
        sql = "DELETE FROM " + "page_table" + " WHERE pageid=" + pageid;
        dm.getViewDb().execSQL(sql);
    }

    /**
     * Changes only the x column, for the row whose id equals the AppItem's index.
     */
    public final void updateItemX(AppItem appDetail) {
        ContentValues values = new ContentValues();
        values.put("x", appDetail.getColumn());
        DatabaseManager.instance.getViewDb().update("drag_drop_table", values, "id=?",
                new String[]{String.valueOf(appDetail.getIndex())});
    }

    /**
     * Rewrites every persisted column of the row with this id. Null or id 0 is skipped, and an id
     * with no row changes nothing.
     */
    public final void updateItem(ItemInfo item) {
        if (item == null || item.getId() == 0) return;
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("pageid", item.getPageId());
        values.put("x", item.getCellX());
        values.put("y", item.getCellY());
        values.put("spanx", item.getSpanX());
        values.put("spany", item.getSpanY());
        values.put("pname", item.getPackageName());
        values.put("cname", item.getClassName());
        values.put("label", item.getLabel());
        values.put("current_icon", item.getCurrentIconBytes());
        values.put("icon", item.getIconBytes());
        values.put("intent", item.getIntentUri());
        values.put("wiid", item.getWidgetId());
        DatabaseManager.instance.getViewDb().update("drag_drop_table", values, "id=?",
                new String[]{String.valueOf(item.getId())});
    }
}
