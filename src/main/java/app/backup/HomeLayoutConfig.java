/*
 * Moves the home-screen layout between this device's settings and a single backup string.
 * serialize() first calls loadPreferences(), which reads the layout preferences and the page,
 * folder and drag-and-drop tables into fields and three lists. It then writes them as "[HOME]->"
 * key=value fields. parseConfig() reads such a string back into the same fields and lists, calls
 * updateLayout() to fit sizes to this screen, and then calls savePreferences(), which writes the
 * preferences and inserts pages, folders and kept items into the tables. DragItem carries one
 * table row and turns it to and from its own "&"-joined text.
 */
package app.backup;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Base64;

import app.bitmap.DatabaseManager;
import app.home.drag.ItemDao;
import app.home.drag.ItemInfo;

import app.gl.dialogs.AppSettings;
import app.gl.dialogs.BadgeStyles;
import app.gl.dialogs.ErrorLogger;
import app.gl.dialogs.LayoutSizer;
import g.app.gl.al.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * The fields start at the constructor's defaults. They are filled either from this device by
 * loadPreferences() or from a backup by parseConfig(). savePreferences() then writes whatever the
 * fields and lists hold at that moment, so the order of these calls decides what gets stored.
 */
public final class HomeLayoutConfig {
    /**
     * Supplies the screen width and height used by updateLayout(), isSameSize(), which lets
     * updateLayout() keep the stored sizes, and isBeforeOreo(), which savePreferences() checks
     * when deciding which items to restore.
     */
    private final DeviceInfo device;
    /**
     * Filled only by savePreferences(), with items whose class name starts with the bang marker;
     * they are collected here instead of being inserted through ItemDao. Nothing in this class
     * clears it, so a second savePreferences() on the same instance adds the same items again.
     */
    private final List<ItemInfo> homeItems = new ArrayList();
    /**
     * Splits the top-level fields. parseConfig() splits the whole body on it before anything else,
     * so a value that held it would be cut into two entries.
     */
    private final String fieldSeparator = ",";
    private final String keyValueSeparator = "=";
    /**
     * Follows every entry of the folders, pages and items lists, trailing one included. Parsing
     * such a list therefore yields an empty last piece, which the parsers skip by checking its
     * length.
     */
    private final String listItemSeparator = "[]";
    /**
     * Rows that passed DragItem.isValid(), filled by loadDragItems() or parseConfig() and walked
     * in order by serialize() and savePreferences().
     */
    private List<DragItem> dragItems;
    /**
     * Filled from drag_drop_folder_table, or from a backup where parseConfig() keeps only negative
     * ids.
     */
    private List<Integer> folderIds;
    /**
     * Filled from page_table, or from a backup where parseConfig() keeps only ids of 0 or more;
     * updateLayout() adds page 0 if the list ends up empty.
     */
    private List<Integer> pageIds;

    /**
     * Only the booleans get defaults here; every int field stays 0 until loadPreferences() or
     * parseConfig() sets it. When parseConfig() runs on a fresh instance, any key missing from the
     * backup leaves its field at these starting values.
     */
    public HomeLayoutConfig(DeviceInfo device) {
        this.device = device;
        PackageManager packageManager = AppSettings.INSTANCE.getAugRepository().getContext().getPackageManager();
        // Construction stops with an exception if no PackageManager is returned, so
        // isPackageInstalled() can use the field without a null check.
        Intrinsics.checkNotNull(packageManager);
        this.packageManager = packageManager;
        // These true values are what parseConfig() keeps for a backup that lacks the matching key;
        // loadPreferences() replaces all of them with stored or default preferences.
        this.homeImgVisible = true;
        this.homeTxtVisible = true;
        this.homeScrollWallpaper = true;
        this.homePageIndicator = true;
        this.showStatus = true;
        this.dockVisible = true;
        this.isInvisNav = true;
        this.dockImgVisible = true;
        this.dockTxtVisible = true;
        this.pageIds = new ArrayList();
        this.folderIds = new ArrayList();
        this.dragItems = new ArrayList();
    }

    /**
     * parseConfig() drops exactly this many characters, eight, from the front of its input without
     * checking them. The prefix written here and the length removed there must stay the same.
     */
    public String getPrefix() {
        return "[HOME]->";
    }

    public String getFieldSeparator() {
        return this.fieldSeparator;
    }

    public String getKeyValueSeparator() {
        return this.keyValueSeparator;
    }

    /**
     * parseConfig() tests these keys with startsWith in a fixed order, so a key that begins with
     * another key must be tested first: imgHeightCurrent before imgHeight, textSizeCurrent before
     * textSize, and the two dock pairs likewise. A new key that starts with an existing one needs
     * the same placement.
     */
    private final String clmnNoKey = "clmnNo";
    private final String rowNoKey = "rowNo";
    private final String imgHeightKey = "imgHeight";
    private final String imgHeightCurrentKey = "imgHeightCurrent";
    private final String imgVisibilityKey = "imgVisibility";
    private final String txtHeightKey = "txtHeight";
    private final String txtVisibilityKey = "txtVisibility";
    private final String textSizeKey = "textSize";
    private final String textSizeCurrentKey = "textSizeCurrent";
    private final String textClrKey = "textClr";
    private final String cellWidthKey = "cellWidth";
    private final String scrollWallpaperKey = "scrollWallpaper";
    private final String showPageIndicatorKey = "showPageIndicator";
    private final String statusBarVisibleKey = "statusBarVisible";
    private final String dockVisibleKey = "dockVisible";
    private final String darkDecorsKey = "darkDecors";
    private final String transparentNavKey = "transparentNav";
    private final String lockHomeKey = "lockHome";
    private final String statusColourKey = "statusColour";
    private final String navColourKey = "navColour";
    /**
     * Written from and read back into dockItemsNo, the number of dock items, which updateLayout()
     * uses as the dock's column count.
     */
    private final String dockClmnNoKey = "dockClmnNo";
    private final String dockRowNoKey = "dockRowNo";
    private final String dockImgHeightKey = "dockImgHeight";
    private final String dockImgVisibilityKey = "dockImgVisibility";
    private final String dockImgHeightCurrentKey = "dockImgHeightCurrent";
    private final String dockTxtHeightKey = "dockTxtHeight";
    private final String dockTxtVisibilityKey = "dockTxtVisibility";
    private final String dockTxtSizeKey = "dockTxtSize";
    private final String dockTxtSizeCurrentKey = "dockTxtSizeCurrent";
    private final String dockTxtClrKey = "dockTxtClr";
    private final String dockCellWidthKey = "dockCellWidth";
    private final String homeMenuCThemeKey = "homeMenuCTheme";
    private final String homeMenuBkClrKey = "homeMenuBkClr";
    private final String homeMenuTxtClrKey = "homeMenuTxtClr";
    private final String homeMenuIcClrKey = "homeMenuIcClr";
    /**
     * Carries mainHomePage, an index into pageIds rather than a page id.
     */
    private final String currentPageKey = "currentPage";
    /**
     * serialize() writes these three list fields last, after all header fields, in the order
     * folders, pages, items.
     */
    private String pagesKey = "pages";
    private String foldersKey = "folders";
    private String itemsKey = "items";

    public final List<ItemInfo> getHomeItems() {
        return this.homeItems;
    }

    /**
     * Used only by isPackageInstalled() to check that a restored item's package exists on this
     * device.
     */
    private final PackageManager packageManager;

    private boolean isInvisNav;

    private int dockTxtHeight;

    private boolean dockTxtVisible;

    private int dockTxtSizeCurrent;

    private int dockTxtSize;

    private int dockTxtClr;

    /**
     * loadPreferences() always sets this to 1, and savePreferences() does not store it. A value
     * parsed from a backup lives only in this instance until the next loadPreferences().
     */
    private int dockRowNo;

    /**
     * Saved as DOCKITEMSNO and passed to the dock sizing in updateLayout() as the number of dock
     * columns.
     */
    private int dockItemsNo;

    /**
     * In updateLayout() the Current image heights and text sizes, together with the dock and home
     * text sizes, can only shrink to the new caps. The image heights, text heights and cell widths
     * are replaced outright by the computed values.
     */
    private int dockImgHeightCurrent;

    private int dockImgHeight;

    private boolean dockImgVisible;

    private int dockCellWidth;

    private boolean dockVisible;

    private boolean showStatus;

    private boolean blackSystemDecor;

    private int statusBarClr;

    private int navBarClr;

    private int homeRowNo;

    private int homeColumnNo;

    private int homeImgHeight;

    private boolean homeImgVisible;

    private int homeImgHeightCurrent;

    private int homeTxtHeight;

    private boolean homeTxtVisible;

    private int homeTxtSize;

    private int homeTxtSizeCurrent;

    private int homeTxtClr;

    private int homeCellWidth;

    private boolean homeScrollWallpaper;

    private boolean homePageIndicator;

    private boolean homeLocked;

    private boolean customDrawer;

    private int customTxtClr;

    private int iconColr;

    private int customBkClr;

    /**
     * Saved as MAINHOMEPAGE and written under the currentPage key; updateLayout() compares it with
     * the size of pageIds.
     */
    private int mainHomePage;

    /**
     * Fits the stored layout to this screen. At least one page always remains, and mainHomePage is
     * reset to 0 when it does not index into pageIds. When device.isSameSize() is true, all
     * sizes are left as they are.
     */
    public void updateLayout() {
        if (this.pageIds.isEmpty()) {
            this.pageIds.add(0);
        }
        // The check compares against the list size, not the page ids. For example, with pageIds
        // [0, 3] and mainHomePage 2, it becomes 0, while mainHomePage 1 stays 1 even though no
        // page has id 1.
        if (this.mainHomePage >= this.pageIds.size()) {
            this.mainHomePage = 0;
        }
        // The page fixes above run before this return, so they apply even when the screen size
        // matches and every size is kept.
        if (this.device.isSameSize()) return;
        HomeActivity.Companion companion = HomeActivity.Companion;
        // The dock is sized from the full screen width, dockItemsNo columns, a 90 dp height and
        // the old dockImgHeight. The result is read by position: [1] caps the current image
        // height, [2] minus 2 caps both text sizes, and [3], [4] and [5] replace the image height,
        // text height and cell width.
        int[] cellSizes = LayoutSizer.instance.computeColumnSizes(this.device.getWidth(), this.dockItemsNo, companion.dpToPx(90), this.dockImgHeight);
        // Example: a cellSizes[2] of 14 gives a cap of 12, so a dockTxtSize of 16 drops to 12
        // while a size of 10 stays 10.
        int dockMaxTxtSize = cellSizes[2] - 1 - 1;
        this.dockImgHeight = cellSizes[3];
        this.dockTxtHeight = cellSizes[4];
        this.dockTxtSize = dockMaxTxtSize <= this.dockTxtSize ? dockMaxTxtSize : this.dockTxtSize;
        this.dockCellWidth = cellSizes[5];
        int dockMaxImgHeight = cellSizes[1];
        int dockImgHeightCurrent = this.dockImgHeightCurrent;
        // Keeps the smaller of the two. Example: with cellSizes[1] of 48, a current height of 56
        // becomes 48 and 40 stays 40; a tie takes cellSizes[1], which is the same number.
        this.dockImgHeightCurrent = dockMaxImgHeight <= dockImgHeightCurrent ? cellSizes[1] : dockImgHeightCurrent;
        int dockTxtSizeCurrent = this.dockTxtSizeCurrent;
        // Takes the same minimum as dockTxtSize, written with the comparison reversed; equal
        // values give the same result either way.
        this.dockTxtSizeCurrent = dockMaxTxtSize > dockTxtSizeCurrent ? dockTxtSizeCurrent : dockMaxTxtSize;
        // For example, a 2000 px screen height minus 120 nav, 60 status, a 100 px dock and 40 px
        // of reserved height leaves 1680 px for the home rows.
        int navHeight = companion.getNavHeight();
        int cachedStatusBarHeight = companion.getCachedStatusBarHeight();
        // The dock height uses the image and text heights fitted just above, plus a fixed 10 dp.
        // The dock must therefore be fitted before the home grid, whose height is what this leaves
        // over.
        int dockHeight = this.dockImgHeight + this.dockTxtHeight + companion.dpToPx(10);
        // the home grid gets the screen height left after system bars and the dock
        int[] homeSizes = LayoutSizer.instance.computeHomeSizes(this.device.getHeight() - (navHeight + cachedStatusBarHeight + dockHeight + companion.dpToPx(AppSettings.INSTANCE.getHomeReservedHeight())), this.device.getWidth(), this.homeRowNo, this.homeColumnNo, this.homeImgHeight);
        // Home values are capped the same way as the dock values: text at homeSizes[2] - 2, and
        // the current image height at homeSizes[1].
        int homeMaxTxtSize = homeSizes[2] - 1 - 1;
        // These come from computeHomeSizes, given the remaining height, the screen width,
        // homeRowNo, homeColumnNo and the old homeImgHeight. They are read at the same positions
        // as the dock's array: [3] image height, [4] text height, [5] cell width.
        this.homeImgHeight = homeSizes[3];
        this.homeTxtHeight = homeSizes[4];
        this.homeTxtSize = homeMaxTxtSize <= this.homeTxtSize ? homeMaxTxtSize : this.homeTxtSize;
        this.homeCellWidth = homeSizes[5];
        int homeMaxImgHeight = homeSizes[1];
        int homeImgHeightCurrent = this.homeImgHeightCurrent;
        this.homeImgHeightCurrent = homeMaxImgHeight <= homeImgHeightCurrent ? homeSizes[1] : homeImgHeightCurrent;
        int homeTxtSizeCurrent = this.homeTxtSizeCurrent;
        this.homeTxtSizeCurrent = homeMaxTxtSize > homeTxtSizeCurrent ? homeTxtSizeCurrent : homeMaxTxtSize;
    }

    /**
     * Copies each DragItem field onto a new ItemInfo: x and y become cellX and cellY, and the
     * intent text becomes the intent URI. savePreferences() uses the result both for ItemDao
     * inserts and for the homeItems list.
     */
    private final ItemInfo toHomeItem(DragItem dragItem) {
        ItemInfo itemInfo = new ItemInfo();
        itemInfo.setId(dragItem.getId());
        itemInfo.setPackageName(dragItem.getPName());
        itemInfo.setClassName(dragItem.getCName());
        itemInfo.setPageId(dragItem.getPageId());
        itemInfo.setCellX(dragItem.getX());
        itemInfo.setCellY(dragItem.getY());
        itemInfo.setSpanX(dragItem.getSpanX());
        itemInfo.setSpanY(dragItem.getSpanY());
        itemInfo.setLabel(dragItem.getLabel());
        itemInfo.setCurrentIconBytes(dragItem.getCurrentIcon());
        itemInfo.setIconBytes(dragItem.getIcon());
        itemInfo.setIntentUri(dragItem.getIntent());
        return itemInfo;
    }

    private final void loadFolderIds() {
        // Reads only the first column. Ids are appended in the order the query returns them, after
        // whatever the list already holds; loadPreferences() empties the list first.
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT id FROM drag_drop_folder_table", null);
        while (true) {
            if (!cursor.moveToNext()) {
                cursor.close();
                return;
            }
            this.folderIds.add(cursor.getInt(0));
        }
    }

    private final void loadDragItems() {
        // SELECT * feeds DragItem(Cursor), which reads columns by position 0 to 11, so the table's
        // column order must match that constructor.
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT * FROM drag_drop_table", null);
        while (true) {
            if (!cursor.moveToNext()) {
                cursor.close();
                return;
            }
            DragItem dragItem = new DragItem(cursor);
            // Drops rows with an id of 0 or less, or an empty package or class name, so they never
            // reach a backup.
            if (dragItem.isValid()) {
                this.dragItems.add(dragItem);
            }
        }
    }

    private final void loadPageIds() {
        // Appends each page id in query order, like loadFolderIds().
        Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT pageid FROM page_table", null);
        while (true) {
            if (!cursor.moveToNext()) {
                cursor.close();
                return;
            }
            this.pageIds.add(cursor.getInt(0));
        }
    }

    /**
     * getPackageInfo throws when the package is not found. The exception is logged through
     * ErrorLogger and reported as false, so each missing package during a restore leaves a log
     * entry.
     */
    private final boolean isPackageInstalled(String packageName) {
        try {
            this.packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            ErrorLogger.instance.logError(e);
            return false;
        }
    }

    /**
     * Reads the current preferences and tables, then writes the header fields, folders, pages and
     * items in that order, closing with " <-[END]->". parseConfig() splits on "," first, then on
     * "[]", then on "&" inside each item, so the items' labels and intents, which may hold those
     * strings, go as Base64.
     */
    public String serialize() {
        // Reloads from preferences and tables before writing, so any values that parseConfig()
        // left in the fields are replaced by this device's current ones.
        loadPreferences();
        // Every header field, the last one included, is followed by ",", so the folders field
        // starts straight after it. With default preferences the string begins
        // "[HOME]->dockRowNo=1,dockClmnNo=5,dockImgHeight=50,".
        String header = getPrefix() + this.dockRowNoKey + getKeyValueSeparator() + this.dockRowNo + getFieldSeparator() + this.dockClmnNoKey + getKeyValueSeparator() + this.dockItemsNo + getFieldSeparator() + this.dockImgHeightKey + getKeyValueSeparator() + this.dockImgHeight + getFieldSeparator() + this.dockImgVisibilityKey + getKeyValueSeparator() + this.dockImgVisible + getFieldSeparator() + this.dockImgHeightCurrentKey + getKeyValueSeparator() + this.dockImgHeightCurrent + getFieldSeparator() + this.dockTxtHeightKey + getKeyValueSeparator() + this.dockTxtHeight + getFieldSeparator() + this.dockTxtVisibilityKey + getKeyValueSeparator() + this.dockTxtVisible + getFieldSeparator() + this.dockTxtSizeKey + getKeyValueSeparator() + this.dockTxtSize + getFieldSeparator() + this.dockTxtSizeCurrentKey + getKeyValueSeparator() + this.dockTxtSizeCurrent + getFieldSeparator() + this.dockTxtClrKey + getKeyValueSeparator() + this.dockTxtClr + getFieldSeparator() + this.dockCellWidthKey + getKeyValueSeparator() + this.dockCellWidth + getFieldSeparator() + this.statusBarVisibleKey + getKeyValueSeparator() + this.showStatus + getFieldSeparator() + this.dockVisibleKey + getKeyValueSeparator() + this.dockVisible + getFieldSeparator() + this.darkDecorsKey + getKeyValueSeparator() + this.blackSystemDecor + getFieldSeparator() + this.transparentNavKey + getKeyValueSeparator() + this.isInvisNav + getFieldSeparator() + this.statusColourKey + getKeyValueSeparator() + this.statusBarClr + getFieldSeparator() + this.navColourKey + getKeyValueSeparator() + this.navBarClr + getFieldSeparator() + this.rowNoKey + getKeyValueSeparator() + this.homeRowNo + getFieldSeparator() + this.clmnNoKey + getKeyValueSeparator() + this.homeColumnNo + getFieldSeparator() + this.imgHeightKey + getKeyValueSeparator() + this.homeImgHeight + getFieldSeparator() + this.imgVisibilityKey + getKeyValueSeparator() + this.homeImgVisible + getFieldSeparator() + this.imgHeightCurrentKey + getKeyValueSeparator() + this.homeImgHeightCurrent + getFieldSeparator() + this.txtHeightKey + getKeyValueSeparator() + this.homeTxtHeight + getFieldSeparator() + this.txtVisibilityKey + getKeyValueSeparator() + this.homeTxtVisible + getFieldSeparator() + this.textSizeKey + getKeyValueSeparator() + this.homeTxtSize + getFieldSeparator() + this.textSizeCurrentKey + getKeyValueSeparator() + this.homeTxtSizeCurrent + getFieldSeparator() + this.textClrKey + getKeyValueSeparator() + this.homeTxtClr + getFieldSeparator() + this.cellWidthKey + getKeyValueSeparator() + this.homeCellWidth + getFieldSeparator() + this.scrollWallpaperKey + getKeyValueSeparator() + this.homeScrollWallpaper + getFieldSeparator() + this.showPageIndicatorKey + getKeyValueSeparator() + this.homePageIndicator + getFieldSeparator() + this.lockHomeKey + getKeyValueSeparator() + this.homeLocked + getFieldSeparator() + this.homeMenuCThemeKey + getKeyValueSeparator() + this.customDrawer + getFieldSeparator() + this.homeMenuBkClrKey + getKeyValueSeparator() + this.customBkClr + getFieldSeparator() + this.homeMenuTxtClrKey + getKeyValueSeparator() + this.customTxtClr + getFieldSeparator() + this.homeMenuIcClrKey + getKeyValueSeparator() + this.iconColr + getFieldSeparator() + this.currentPageKey + getKeyValueSeparator() + this.mainHomePage + getFieldSeparator();
        StringBuilder builder = new StringBuilder(header);
        builder.append(this.foldersKey);
        builder.append(getKeyValueSeparator());
        // Each id is followed by "[]". Two folders give "folders=-1[]-2[]," and no folders give
        // "folders=,", whose empty value parseConfig() skips.
        for (Integer folderId : this.folderIds) {
            builder.append(String.valueOf(folderId.intValue()));
            builder.append(this.listItemSeparator);
        }
        builder.append(getFieldSeparator());
        builder.append(this.pagesKey);
        builder.append(getKeyValueSeparator());
        for (Integer pageId : this.pageIds) {
            builder.append(String.valueOf(pageId.intValue()));
            builder.append(this.listItemSeparator);
        }
        builder.append(getFieldSeparator());
        builder.append(this.itemsKey);
        builder.append(getKeyValueSeparator());
        // Items are the last field and get no trailing ","; the end marker is appended right after
        // the last "[]".
        for (DragItem dragItem : this.dragItems) {
            builder.append(dragItem.serialize());
            builder.append(this.listItemSeparator);
        }
        // parseConfig() does not strip this marker. It becomes the last "[]" piece of the items
        // value, and DragItem(String) leaves that piece invalid because it holds no "&".
        return builder.append(" <-[END]->").toString();
    }

    public void loadPreferences() {
        // The dock always has one row here, so a dockRowNo from a backup does not outlive the next
        // load.
        this.dockRowNo = 1;
        this.dockItemsNo = AppSettings.INSTANCE.getPrefs().getInt("DOCKITEMSNO", 5);
        this.dockImgHeight = AppSettings.INSTANCE.getPrefs().getInt("DOCKIMGHEIGHT", 50);
        this.dockImgVisible = AppSettings.INSTANCE.getPrefs().getBoolean("DOCKIMGVISIBLE", true);
        // Defaults to the dockImgHeight read on the line before, so the two reads must stay in
        // this order. The same holds for each Current read and the base value before it.
        this.dockImgHeightCurrent = AppSettings.INSTANCE.getPrefs().getInt("DOCKIMGHEIGHTCURRENT", this.dockImgHeight);
        this.dockTxtHeight = AppSettings.INSTANCE.getPrefs().getInt("DOCKTXTHEIGHT", 20);
        this.dockTxtVisible = AppSettings.INSTANCE.getPrefs().getBoolean("DOCKTXTVISIBLE", true);
        this.dockTxtSize = AppSettings.INSTANCE.getPrefs().getInt("DOCKTXTSIZE", 10);
        this.dockTxtSizeCurrent = AppSettings.INSTANCE.getPrefs().getInt("DOCKTXTSIZECURRENT", this.dockTxtSize);
        this.dockTxtClr = AppSettings.INSTANCE.getPrefs().getInt("DOCKTXTCLR", -1);
        // DOCKTXTWIDTH is the preference behind dockCellWidth, as HOMETXTWIDTH is behind
        // homeCellWidth; savePreferences() uses the same names.
        this.dockCellWidth = AppSettings.INSTANCE.getPrefs().getInt("DOCKTXTWIDTH", 70);
        this.showStatus = AppSettings.INSTANCE.getPrefs().getBoolean("SHOWSTATUS", true);
        this.dockVisible = AppSettings.INSTANCE.getPrefs().getBoolean("DOCK", true);
        this.blackSystemDecor = AppSettings.INSTANCE.getPrefs().getBoolean("BLACKSYSTEMDECOR", false);
        this.isInvisNav = AppSettings.INSTANCE.getPrefs().getBoolean("ISINVISNAV", true);
        this.statusBarClr = AppSettings.INSTANCE.getPrefs().getInt("STATUSBARCLR", -16777216);
        this.navBarClr = AppSettings.INSTANCE.getPrefs().getInt("NAVBARCLR", -16777216);
        this.homeRowNo = AppSettings.INSTANCE.getPrefs().getInt("HOMEROWNO", 5);
        this.homeColumnNo = AppSettings.INSTANCE.getPrefs().getInt("HOMECOLUMNNO", 4);
        this.homeImgHeight = AppSettings.INSTANCE.getPrefs().getInt("HOMEIMGHEIGHT", 50);
        this.homeImgVisible = AppSettings.INSTANCE.getPrefs().getBoolean("HOMEIMGVISIBLE", true);
        this.homeImgHeightCurrent = AppSettings.INSTANCE.getPrefs().getInt("HOMEIMGHEIGHTCURRENT", this.homeImgHeight);
        this.homeTxtHeight = AppSettings.INSTANCE.getPrefs().getInt("HOMETXTHEIGHT", 20);
        this.homeTxtVisible = AppSettings.INSTANCE.getPrefs().getBoolean("HOMETXTVISIBLE", true);
        this.homeTxtSize = AppSettings.INSTANCE.getPrefs().getInt("HOMETXTSIZE", 10);
        this.homeTxtSizeCurrent = AppSettings.INSTANCE.getPrefs().getInt("HOMETXTSIZECURRENT", this.homeTxtSize);
        this.homeTxtClr = AppSettings.INSTANCE.getPrefs().getInt("HOMETXTCLR", -1);
        this.homeCellWidth = AppSettings.INSTANCE.getPrefs().getInt("HOMETXTWIDTH", 70);
        this.homeScrollWallpaper = AppSettings.INSTANCE.getPrefs().getBoolean("HOMESCROLLWALLPAPER", true);
        this.homePageIndicator = AppSettings.INSTANCE.getPrefs().getBoolean("HOMEPAGEINDICATOR", true);
        this.homeLocked = AppSettings.INSTANCE.getPrefs().getBoolean("HOMELOCKED", false);
        this.customDrawer = AppSettings.INSTANCE.getPrefs().getBoolean("CUSTOMHDRAWER", false);
        this.customTxtClr = AppSettings.INSTANCE.getPrefs().getInt("CUSTOMTXTCLR", -1);
        this.iconColr = AppSettings.INSTANCE.getPrefs().getInt("ICONCOLR", -16777216);
        this.customBkClr = AppSettings.INSTANCE.getPrefs().getInt("CUSTOMBKCLR", -16777216);
        // Not checked against the page list here; updateLayout() does that only on the restore
        // path.
        this.mainHomePage = AppSettings.INSTANCE.getPrefs().getInt("MAINHOMEPAGE", 0);
        // All three loaders append, so the lists are emptied first.
        this.dragItems.clear();
        this.folderIds.clear();
        this.pageIds.clear();
        // The three loads touch different lists, so their order does not change the result.
        loadDragItems();
        loadFolderIds();
        loadPageIds();
    }

    /**
     * Applies a backup to this instance. Each field present in the string overwrites its field,
     * absent fields keep their values, and the lists are added to without being cleared. A
     * malformed number throws NumberFormatException out of this method before anything is saved.
     */
    public void parseConfig(String str) {
        // The first eight characters are dropped whether or not they are "[HOME]->".
        String body = str.substring(getPrefix().length());
        // Splits on every "," with no case folding and no limit. An empty piece, or one with an
        // unknown key, matches no branch and is ignored.
        for (String entry : StringsKt.split(body, new String[]{getFieldSeparator()}, false, 0)) {
            if (StringsKt.startsWith(entry, this.clmnNoKey, false)) {
                // The value starts after the key and the one-character "="; for "clmnNo=4" that is
                // index 7, giving "4".
                String value = entry.substring(this.clmnNoKey.length() + getKeyValueSeparator().length());
                this.homeColumnNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.rowNoKey, false)) {
                String value = entry.substring(this.rowNoKey.length() + getKeyValueSeparator().length());
                this.homeRowNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.imgHeightCurrentKey, false)) {
                String value = entry.substring(this.imgHeightCurrentKey.length() + getKeyValueSeparator().length());
                this.homeImgHeightCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.imgHeightKey, false)) {
                String value = entry.substring(this.imgHeightKey.length() + getKeyValueSeparator().length());
                this.homeImgHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.imgVisibilityKey, false)) {
                String value = entry.substring(this.imgVisibilityKey.length() + getKeyValueSeparator().length());
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // value, including an empty one, gives false.
                this.homeImgVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.txtHeightKey, false)) {
                String value = entry.substring(this.txtHeightKey.length() + getKeyValueSeparator().length());
                this.homeTxtHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.txtVisibilityKey, false)) {
                String value = entry.substring(this.txtVisibilityKey.length() + getKeyValueSeparator().length());
                this.homeTxtVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.textSizeCurrentKey, false)) {
                String value = entry.substring(this.textSizeCurrentKey.length() + getKeyValueSeparator().length());
                this.homeTxtSizeCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.textSizeKey, false)) {
                String value = entry.substring(this.textSizeKey.length() + getKeyValueSeparator().length());
                this.homeTxtSize = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.textClrKey, false)) {
                String value = entry.substring(this.textClrKey.length() + getKeyValueSeparator().length());
                this.homeTxtClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.cellWidthKey, false)) {
                String value = entry.substring(this.cellWidthKey.length() + getKeyValueSeparator().length());
                this.homeCellWidth = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.scrollWallpaperKey, false)) {
                String value = entry.substring(this.scrollWallpaperKey.length() + getKeyValueSeparator().length());
                this.homeScrollWallpaper = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.showPageIndicatorKey, false)) {
                String value = entry.substring(this.showPageIndicatorKey.length() + getKeyValueSeparator().length());
                this.homePageIndicator = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.statusBarVisibleKey, false)) {
                String value = entry.substring(this.statusBarVisibleKey.length() + getKeyValueSeparator().length());
                this.showStatus = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.dockVisibleKey, false)) {
                String value = entry.substring(this.dockVisibleKey.length() + getKeyValueSeparator().length());
                this.dockVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.darkDecorsKey, false)) {
                String value = entry.substring(this.darkDecorsKey.length() + getKeyValueSeparator().length());
                this.blackSystemDecor = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.transparentNavKey, false)) {
                String value = entry.substring(this.transparentNavKey.length() + getKeyValueSeparator().length());
                this.isInvisNav = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.lockHomeKey, false)) {
                String value = entry.substring(this.lockHomeKey.length() + getKeyValueSeparator().length());
                this.homeLocked = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.statusColourKey, false)) {
                String value = entry.substring(this.statusColourKey.length() + getKeyValueSeparator().length());
                this.statusBarClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.navColourKey, false)) {
                String value = entry.substring(this.navColourKey.length() + getKeyValueSeparator().length());
                this.navBarClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockClmnNoKey, false)) {
                String value = entry.substring(this.dockClmnNoKey.length() + getKeyValueSeparator().length());
                this.dockItemsNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockRowNoKey, false)) {
                String value = entry.substring(this.dockRowNoKey.length() + getKeyValueSeparator().length());
                this.dockRowNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockImgHeightCurrentKey, false)) {
                String value = entry.substring(this.dockImgHeightCurrentKey.length() + getKeyValueSeparator().length());
                this.dockImgHeightCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockImgHeightKey, false)) {
                String value = entry.substring(this.dockImgHeightKey.length() + getKeyValueSeparator().length());
                this.dockImgHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockImgVisibilityKey, false)) {
                String value = entry.substring(this.dockImgVisibilityKey.length() + getKeyValueSeparator().length());
                this.dockImgVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.dockTxtHeightKey, false)) {
                String value = entry.substring(this.dockTxtHeightKey.length() + getKeyValueSeparator().length());
                this.dockTxtHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockTxtVisibilityKey, false)) {
                String value = entry.substring(this.dockTxtVisibilityKey.length() + getKeyValueSeparator().length());
                this.dockTxtVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.dockTxtSizeCurrentKey, false)) {
                String value = entry.substring(this.dockTxtSizeCurrentKey.length() + getKeyValueSeparator().length());
                this.dockTxtSizeCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockTxtSizeKey, false)) {
                String value = entry.substring(this.dockTxtSizeKey.length() + getKeyValueSeparator().length());
                this.dockTxtSize = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockTxtClrKey, false)) {
                String value = entry.substring(this.dockTxtClrKey.length() + getKeyValueSeparator().length());
                this.dockTxtClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.dockCellWidthKey, false)) {
                String value = entry.substring(this.dockCellWidthKey.length() + getKeyValueSeparator().length());
                this.dockCellWidth = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.homeMenuCThemeKey, false)) {
                String value = entry.substring(this.homeMenuCThemeKey.length() + getKeyValueSeparator().length());
                this.customDrawer = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, this.homeMenuBkClrKey, false)) {
                String value = entry.substring(this.homeMenuBkClrKey.length() + getKeyValueSeparator().length());
                this.customBkClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.homeMenuTxtClrKey, false)) {
                String value = entry.substring(this.homeMenuTxtClrKey.length() + getKeyValueSeparator().length());
                this.customTxtClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.homeMenuIcClrKey, false)) {
                String value = entry.substring(this.homeMenuIcClrKey.length() + getKeyValueSeparator().length());
                this.iconColr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.currentPageKey, false)) {
                String value = entry.substring(this.currentPageKey.length() + getKeyValueSeparator().length());
                this.mainHomePage = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, this.itemsKey, false)) {
                // Each non-empty "[]" piece goes to DragItem(String), and only valid items are
                // kept. For "items=A[]B[] <-[END]->" the pieces are A, B and " <-[END]->", and the
                // last is rejected.
                String value = entry.substring(this.itemsKey.length() + getKeyValueSeparator().length());
                for (String item : StringsKt.split(value, new String[]{this.listItemSeparator}, false, 0)) {
                    if (item.length() > 0) {
                        DragItem dragItem = new DragItem(item);
                        if (dragItem.isValid()) {
                            this.dragItems.add(dragItem);
                        }
                    }
                }
            } else if (StringsKt.startsWith(entry, this.foldersKey, false)) {
                String value = entry.substring(this.foldersKey.length() + getKeyValueSeparator().length());
                for (String item : StringsKt.split(value, new String[]{this.listItemSeparator}, false, 0)) {
                    if (item.length() > 0) {
                        int folderId = Integer.parseInt(item);
                        // only negative ids are taken as folders
                        if (folderId < 0) {
                            this.folderIds.add(folderId);
                        }
                    }
                }
            } else if (StringsKt.startsWith(entry, this.pagesKey, false)) {
                String value = entry.substring(this.pagesKey.length() + getKeyValueSeparator().length());
                for (String item : StringsKt.split(value, new String[]{this.listItemSeparator}, false, 0)) {
                    if (item.length() > 0) {
                        int pageId = Integer.parseInt(item);
                        // Keeps ids of 0 or more, the mirror of the negative-only rule for
                        // folders.
                        if (pageId >= 0) {
                            this.pageIds.add(pageId);
                        }
                    }
                }
            }
        }
        // Sizes are fitted to this screen before saving, so the stored sizes and the badge radii
        // derived from them use the fitted values.
        updateLayout();
        savePreferences();
    }

    /**
     * Writes every field except dockRowNo to preferences, then writes the tables from the lists.
     * Items are filtered on the way, and bang-marked items go to homeItems instead of the table.
     */
    public void savePreferences() {
        SharedPreferences.Editor edit = AppSettings.INSTANCE.getPrefs().edit();
        edit.putInt("DOCKITEMSNO", this.dockItemsNo);
        edit.putInt("DOCKIMGHEIGHT", this.dockImgHeight);
        edit.putBoolean("DOCKIMGVISIBLE", this.dockImgVisible);
        edit.putInt("DOCKIMGHEIGHTCURRENT", this.dockImgHeightCurrent);
        edit.putInt("DOCKTXTHEIGHT", this.dockTxtHeight);
        edit.putBoolean("DOCKTXTVISIBLE", this.dockTxtVisible);
        edit.putInt("DOCKTXTSIZE", this.dockTxtSize);
        edit.putInt("DOCKTXTSIZECURRENT", this.dockTxtSizeCurrent);
        edit.putInt("DOCKTXTCLR", this.dockTxtClr);
        edit.putInt("DOCKTXTWIDTH", this.dockCellWidth);
        edit.putBoolean("SHOWSTATUS", this.showStatus);
        edit.putBoolean("DOCK", this.dockVisible);
        edit.putBoolean("BLACKSYSTEMDECOR", this.blackSystemDecor);
        edit.putBoolean("ISINVISNAV", this.isInvisNav);
        edit.putInt("STATUSBARCLR", this.statusBarClr);
        edit.putInt("NAVBARCLR", this.navBarClr);
        edit.putInt("HOMEROWNO", this.homeRowNo);
        edit.putInt("HOMECOLUMNNO", this.homeColumnNo);
        edit.putInt("HOMEIMGHEIGHT", this.homeImgHeight);
        edit.putBoolean("HOMEIMGVISIBLE", this.homeImgVisible);
        edit.putInt("HOMEIMGHEIGHTCURRENT", this.homeImgHeightCurrent);
        edit.putInt("HOMETXTHEIGHT", this.homeTxtHeight);
        edit.putBoolean("HOMETXTVISIBLE", this.homeTxtVisible);
        edit.putInt("HOMETXTSIZE", this.homeTxtSize);
        edit.putInt("HOMETXTSIZECURRENT", this.homeTxtSizeCurrent);
        edit.putInt("HOMETXTCLR", this.homeTxtClr);
        edit.putInt("HOMETXTWIDTH", this.homeCellWidth);
        edit.putBoolean("HOMESCROLLWALLPAPER", this.homeScrollWallpaper);
        edit.putBoolean("HOMEPAGEINDICATOR", this.homePageIndicator);
        edit.putBoolean("HOMELOCKED", this.homeLocked);
        edit.putBoolean("CUSTOMHDRAWER", this.customDrawer);
        edit.putInt("CUSTOMTXTCLR", this.customTxtClr);
        edit.putInt("ICONCOLR", this.iconColr);
        edit.putInt("CUSTOMBKCLR", this.customBkClr);
        edit.putInt("MAINHOMEPAGE", this.mainHomePage);
        // Both badge radii are derived from the image heights in effect at save time, through
        // BadgeStyles.scaleBadgeSize.
        edit.putInt("UNREADBADGEDOCKRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(this.dockImgHeight));
        edit.putInt("UNREADBADGEDRAGLAYERRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(this.homeImgHeight));
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background; the table writes below do not wait for it.
        edit.apply();
        DatabaseManager.instance.resetDragDrop();
        for (DragItem dragItem : this.dragItems) {
            // An item whose class name equals the folder action skips every check in this block
            // and is always inserted.
            if (!Intrinsics.areEqual(dragItem.getCName(), AppSettings.INSTANCE.getFolderAction())) {
                // Any other item is dropped when its package is not installed on this device, or
                // when that package is a hidden app.
                if (!isPackageInstalled(dragItem.getPName())) {
                    continue;
                }
                HomeActivity.Companion companion = HomeActivity.Companion;
                if (companion.isHiddenApp(dragItem.getPName())) {
                    continue;
                }
                // Bang-marked items are collected in homeItems and are not inserted here; the
                // hidden-folder and double-plus checks below do not apply to them.
                if (StringsKt.startsWith(dragItem.getCName(), AppSettings.INSTANCE.getBangMarker(), false)) {
                    getHomeItems().add(toHomeItem(dragItem));
                    continue;
                }
                // && binds tighter than ||. Hidden folders are always dropped; double-plus items
                // are dropped only when device.isBeforeOreo().
                if (companion.isHiddenFolder(dragItem.getCName()) || StringsKt.startsWith(dragItem.getCName(), AppSettings.INSTANCE.getDoublePlus(), false) && this.device.isBeforeOreo()) {
                    continue;
                }
            }
            // Both folder-action items and items that passed every check arrive here, each
            // converted to an ItemInfo.
            ItemDao.INSTANCE.insertItem(toHomeItem(dragItem));
        }
        for (Integer pageId : this.pageIds) {
            // Inserts one row per page id, in list order.
            DatabaseManager.instance.getViewDb().execSQL("INSERT INTO page_table VALUES(" + pageId.intValue() + ")");
        }
        // Each folder id is inserted and then passed to updateHomeFolderCount as text.
        for (Integer folderId : this.folderIds) {
            DatabaseManager.instance.getViewDb().execSQL("INSERT INTO drag_drop_folder_table VALUES(" + folderId.intValue() + ")");
            HomeActivity.Companion.updateHomeFolderCount(String.valueOf(folderId.intValue()));
        }
    }

    /**
     * One drag-and-drop row. It is written as key=value pairs joined by "&", with the icons, the
     * label (key "text") and the intent (key "uri") as Base64 or "NULL". Older backups hold the
     * label and the intent as they are, under "label" and "intent". The spans default to 1, and
     * the id stays 0 (invalid) until it is set.
     */
    public static final class DragItem {
        /**
         * Both icons stay null when absent, and encodeBytes writes null as the "NULL" marker.
         */
        private byte[] currentIcon;
        private byte[] icon;
        private int id;
        private int pageId;
        private int x;
        private int y;
        private int spanX = 1;
        private int spanY = 1;
        /**
         * The default label is the same fallback that DragItem(Cursor) uses for a null label
         * column.
         */
        private String label = AppSettings.INSTANCE.getBracketBang();
        private String intent = "";
        /**
         * Pairs are split on this in DragItem(String), so a raw value that held "&" would be cut
         * into two pairs.
         */
        private final String pairSeparator = "&";
        private final String keyValueSeparator = "=";
        /**
         * Stands for a missing icon in both directions: encodeBytes writes it for null, and
         * decodeBytes turns it back into null.
         */
        private String nullMarker = "NULL";
        private String pName = "";
        private String cName = "";
        /**
         * No key in this list begins with a key that the constructor tests before it, so the test
         * order does not change which branch takes a pair.
         */
        private String idKey = "id";
        private String pNameKey = "pName";
        private String cNameKey = "cName";
        private String pageIdKey = "pageId";
        private String xKey = "x";
        private String yKey = "y";
        private String spanXKey = "spanX";
        private String spanYKey = "spanY";
        private String labelKey = "label";
        private String currentIconKey = "currentIcon";
        private String iconKey = "icon";
        private String intentKey = "intent";
        private String textKey = "text";
        private String uriKey = "uri";

        /**
         * A string with fewer than two "&" pieces leaves every field at its default, id 0
         * included, so isValid() rejects it. Pairs are applied in order, and a later pair for the
         * same field wins; for example, a "text" pair after a "label" pair sets the label.
         */
        public DragItem(String str) {
            List<String> split = StringsKt.split(str, new String[]{"&"}, false, 0);
            if (!(split.size() > 1)) {
                return;
            }
            for (String pair : split) {
                if (StringsKt.startsWith(pair, this.pNameKey, false)) {
                    String value = pair.substring(this.pNameKey.length() + this.keyValueSeparator.length());
                    setPName(value);
                } else if (StringsKt.startsWith(pair, this.cNameKey, false)) {
                    String value = pair.substring(this.cNameKey.length() + this.keyValueSeparator.length());
                    setCName(value);
                } else if (StringsKt.startsWith(pair, this.labelKey, false)) {
                    String value = pair.substring(this.labelKey.length() + this.keyValueSeparator.length());
                    setLabel(value);
                } else if (StringsKt.startsWith(pair, this.idKey, false)) {
                    String value = pair.substring(this.idKey.length() + this.keyValueSeparator.length());
                    // Integer.parseInt throws on a malformed number, and the exception leaves
                    // through parseConfig().
                    setId(Integer.parseInt(value));
                } else if (StringsKt.startsWith(pair, this.pageIdKey, false)) {
                    String value = pair.substring(this.pageIdKey.length() + this.keyValueSeparator.length());
                    setPageId(Integer.parseInt(value));
                } else if (StringsKt.startsWith(pair, this.xKey, false)) {
                    String value = pair.substring(this.xKey.length() + this.keyValueSeparator.length());
                    setX(Integer.parseInt(value));
                } else if (StringsKt.startsWith(pair, this.yKey, false)) {
                    String value = pair.substring(this.yKey.length() + this.keyValueSeparator.length());
                    setY(Integer.parseInt(value));
                } else if (StringsKt.startsWith(pair, this.spanXKey, false)) {
                    String value = pair.substring(this.spanXKey.length() + this.keyValueSeparator.length());
                    setSpanX(Integer.parseInt(value));
                } else if (StringsKt.startsWith(pair, this.spanYKey, false)) {
                    String value = pair.substring(this.spanYKey.length() + this.keyValueSeparator.length());
                    setSpanY(Integer.parseInt(value));
                } else if (StringsKt.startsWith(pair, this.intentKey, false)) {
                    String value = pair.substring(this.intentKey.length() + this.keyValueSeparator.length());
                    setIntent(value);
                } else if (StringsKt.startsWith(pair, this.iconKey, false)) {
                    String value = pair.substring(this.iconKey.length() + this.keyValueSeparator.length());
                    // Base64.decode throws IllegalArgumentException for input it cannot decode;
                    // only the exact "NULL" marker bypasses it.
                    setIcon(decodeBytes(value));
                } else if (StringsKt.startsWith(pair, this.currentIconKey, false)) {
                    String value = pair.substring(this.currentIconKey.length() + this.keyValueSeparator.length());
                    setCurrentIcon(decodeBytes(value));
                } else if (StringsKt.startsWith(pair, this.textKey, false)) {
                    String value = pair.substring(this.textKey.length() + this.keyValueSeparator.length());
                    setLabel(PrefPairs.decodeText(value));
                } else if (StringsKt.startsWith(pair, this.uriKey, false)) {
                    String value = pair.substring(this.uriKey.length() + this.keyValueSeparator.length());
                    setIntent(PrefPairs.decodeText(value));
                }
            }
        }

        /**
         * Decodes with flag 0, the same default flag that encodeBytes uses to encode.
         */
        private final byte[] decodeBytes(String str) {
            if (Intrinsics.areEqual(str, this.nullMarker)) {
                return null;
            }
            return Base64.decode(str, 0);
        }

        private final String encodeBytes(byte[] bytes) {
            if (bytes == null) {
                return this.nullMarker;
            }
            String encoded = Base64.encodeToString(bytes, 0);
            // A null result from the encoder is also written as the marker, so the field never
            // holds the text "null".
            return encoded == null ? this.nullMarker : encoded;
        }

        public DragItem(Cursor cursor) {
            // Columns are read by position, id first and intent last, so this must match the
            // column order of drag_drop_table.
            this.id = cursor.getInt(0);
            this.pageId = cursor.getInt(1);
            this.x = cursor.getInt(2);
            this.y = cursor.getInt(3);
            this.spanX = cursor.getInt(4);
            this.spanY = cursor.getInt(5);
            this.pName = cursor.getString(6);
            this.cName = cursor.getString(7);
            String label = cursor.getString(8);
            // A null label column becomes the same default that a new DragItem starts with.
            this.label = label == null ? AppSettings.INSTANCE.getBracketBang() : label;
            this.currentIcon = cursor.getBlob(9);
            this.icon = cursor.getBlob(10);
            this.intent = cursor.getString(11);
        }

        public final String serialize() {
            // Writes the label under "text" and the intent under "uri", never under "label" or
            // "intent". A row with no icons gives
            // "id=5&pageId=0&x=1&y=2&spanX=1&spanY=1&pName=…&cName=…&text=…&currentIcon=NULL&icon=NULL&uri=…".
            return this.idKey + this.keyValueSeparator + this.id + this.pairSeparator + this.pageIdKey + this.keyValueSeparator + this.pageId + this.pairSeparator + this.xKey + this.keyValueSeparator + this.x + this.pairSeparator + this.yKey + this.keyValueSeparator + this.y + this.pairSeparator + this.spanXKey + this.keyValueSeparator + this.spanX + this.pairSeparator + this.spanYKey + this.keyValueSeparator + this.spanY + this.pairSeparator + this.pNameKey + this.keyValueSeparator + this.pName + this.pairSeparator + this.cNameKey + this.keyValueSeparator + this.cName + this.pairSeparator + this.textKey + this.keyValueSeparator + PrefPairs.encodeText(this.label) + this.pairSeparator + this.currentIconKey + this.keyValueSeparator + encodeBytes(this.currentIcon) + this.pairSeparator + this.iconKey + this.keyValueSeparator + encodeBytes(this.icon) + this.pairSeparator + this.uriKey + this.keyValueSeparator + PrefPairs.encodeText(this.intent);
        }

        public final boolean isValid() {
            // Example: the end-marker piece has no "&", so its id stays 0 and this first test
            // fails; a row with id 3 and an empty cName fails the last test.
            if (this.id <= 0) return false;
            if (!(this.pName.length() > 0)) return false;
            return this.cName.length() > 0;
        }

        public final String getCName() {
            return this.cName;
        }

        public final byte[] getCurrentIcon() {
            return this.currentIcon;
        }

        public final byte[] getIcon() {
            return this.icon;
        }

        public final int getId() {
            return this.id;
        }

        public final String getIntent() {
            return this.intent;
        }

        public final String getLabel() {
            return this.label;
        }

        public final String getPName() {
            return this.pName;
        }

        public final int getPageId() {
            return this.pageId;
        }

        public final int getSpanX() {
            return this.spanX;
        }

        public final int getSpanY() {
            return this.spanY;
        }

        public final int getX() {
            return this.x;
        }

        public final int getY() {
            return this.y;
        }

        public final void setCName(String cName) {
            this.cName = cName;
        }

        public final void setCurrentIcon(byte[] bytes) {
            this.currentIcon = bytes;
        }

        public final void setIcon(byte[] bytes) {
            this.icon = bytes;
        }

        public final void setId(int id) {
            this.id = id;
        }

        /**
         * DragItem(String) calls this for both the raw "intent" pair and the decoded "uri" pair;
         * whichever appears later in the string wins.
         */
        public final void setIntent(String intent) {
            this.intent = intent;
        }

        public final void setLabel(String label) {
            this.label = label;
        }

        public final void setPName(String pName) {
            this.pName = pName;
        }

        public final void setPageId(int pageId) {
            this.pageId = pageId;
        }

        public final void setSpanX(int spanX) {
            this.spanX = spanX;
        }

        public final void setSpanY(int spanY) {
            this.spanY = spanY;
        }

        public final void setX(int x) {
            this.x = x;
        }

        public final void setY(int y) {
            this.y = y;
        }
    }
}
