/*
 * Turns the drawer's grid, colour and visibility settings, its folders and its per-app icon and
 * label overrides into one backup line, and restores them from such a line. Export runs through
 * toSettingsString, which first calls loadPreferences to refill the fields from SharedPreferences,
 * the folder database and the app drawer file store, then writes each field and list in a fixed
 * order. Import runs through restoreFromString, which parses the line into the same fields and
 * into folderList and appList, fits the sizes to the current screen with recalcLayout, and then
 * writes everything back with savePreferences. The nested AppEntry and FolderEntry types each
 * parse and write their own piece of the line, and folder entries also read their member rows from
 * the folder database. The instance fields are the state shared by these paths, so the order of
 * calls decides which source a field last came from.
 */
package app.backup;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import app.bitmap.DatabaseManager;
import app.cache.AppFileStore;
import folder.FolderApps;
import app.gl.dialogs.AppItem;
import app.gl.dialogs.AppSettings;
import app.gl.dialogs.BadgeStyles;
import app.gl.dialogs.LayoutSizer;
import app.gl.dialogs.ThemeHelper;
import g.app.gl.al.activity.HomeActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts the app drawer's settings, its folders and its per-app icon and label overrides to and
 * from one line of text. The format is
 * "[APP-DRAWER]->key=value,key=value,...,folders=F[]F[],diy=A[]A[] <-[END]->", where F is a folder
 * string and A is an app string. Each list level uses its own separator ("," then "[]", then "!"
 * or "&", then "{}"), so a value containing one of these breaks parsing at that level. App labels
 * therefore go as Base64.
 */
public final class DrawerSettings {
    /**
     * Backup-line keys. Several differ from the prefs keys for the same field: drawerColor is
     * written as bkClr, appsColor as menuClr and fastScroll as showScrollIndex, and cellWidth is
     * read from the TXTWIDTH pref.
     */
    private final String bkColorKey;
    private final String cardColorKey;
    private final String cardEnabledKey;
    private final String cellWidthKey;
    private final String columnNoKey;
    /**
     * Working copy of the drawer settings, together with the fields below: loadPreferences fills
     * it from prefs, restoreFromString from a backup line, recalcLayout adjusts the sizes, and
     * savePreferences writes it back.
     */
    private int cardColor;
    private boolean cardEnabled;
    private int wallpaperAlpha;
    private boolean rememberPosition;
    private final String diyKey;
    /**
     * Ends each entry in the folders and diy lists, so two folders read F1[]F2[] and splitting
     * leaves an empty last piece, which the parsers skip by length.
     */
    private final String emptyMarker;
    private final String foldersKey;
    /**
     * Per-app overrides, filled by loadFileApps from the file store or by restoreFromString from
     * the diy list; only entries passing AppEntry.isValid are added.
     */
    private List<AppEntry> appList;
    /**
     * Folders, filled by loadFolders from the database or by restoreFromString from the folders
     * list; only entries passing FolderEntry.isValid are added.
     */
    private List<FolderEntry> folderList;
    private final String imgHeightCurrentKey;
    private final String imgHeightKey;
    private final String imgVisibilityKey;
    /**
     * Parsers never search for this character; they skip the key's length plus one, so a value may
     * itself contain "=" without breaking the cut.
     */
    private final String kvSeparator;
    /**
     * Top-level separator between key=value pairs; restoreFromString splits the whole body at
     * every occurrence.
     */
    private final String listSeparator;
    private final String menuBarVisibleKey;
    private final String menuColorKey;
    /**
     * Used only by isPackageInstalled to check whether a package from a backup exists on this
     * device.
     */
    private final PackageManager packageManager;
    private final String pageAnimationKey;
    private final String rememberPositionKey;
    private final String rowNoKey;
    private final String showScrollIndexKey;
    private final String swipeDownToCloseKey;
    private final String textColorKey;
    private final String textSizeCurrentKey;
    private final String textSizeKey;
    private final String txtHeightKey;
    private final String txtVisibilityKey;
    private final String viewStyleKey;
    private final String wallpaperAlphaKey;
    /**
     * recalcLayout reads the screen height and width from it and does no fitting when it reports
     * the size unchanged.
     */
    private final DeviceInfo device;
    /**
     * drawerColor, appsColor and the rest are plain ints and booleans; until loadPreferences or
     * restoreFromString runs, the ints are 0 and only the booleans set in the constructor are
     * true.
     */
    private int drawerColor;
    private int appsColor;
    private int viewStyle;
    private boolean showMenuBar;
    private int columnNo;
    private int rowNo;
    private boolean fastScroll;
    private boolean swipeDownToClose;
    private int imgHeight;
    private int imgHeightCurrent;
    private boolean imgVisible;
    private int txtHeight;
    private int textSizeCurrent;
    private boolean txtVisible;
    private int textSize;
    private int cellWidth;
    private int textColor;
    private int pageAnimation;

    /**
     * One app's override, keyed by package and class name: its icon as PNG bytes and its label.
     * Built from the file store by the File constructor or from one diy piece by the String
     * constructor, and written back by toSettingsString.
     */
    private static final class AppEntry {
        /**
         * Separates the fields inside one app piece; the constructor splits on it before matching
         * keys.
         */
        private final String ampersand;

        private String pNameKey;

        private String className;

        private String cNameKey;

        /**
         * PNG bytes of the stored icon, or null when the store had no icon or the backup held the
         * NULL marker.
         */
        private byte[] iconBytes;

        private String iconBlobKey;

        /**
         * Starts as AppSettings' bracket-bang value, which isValid treats as no label stored.
         */
        private String label;

        /**
         * Key of the older form in which the label is stored as it is; it is only read, and
         * toSettingsString writes the text key instead.
         */
        private String labelKey;

        private String textKey;

        private final String equalsSign;

        /**
         * Written in place of the icon when iconBytes is null, and turned back into null by
         * decodeIcon.
         */
        private String nullMarker;

        private String packageName;

        /**
         * Parses one diy piece. Unknown keys are ignored, and a key that appears twice keeps its
         * last value.
         */
        public AppEntry(String str) {
            Intrinsics.checkNotNullParameter(str, "str");
            this.ampersand = "&";
            this.equalsSign = "=";
            this.pNameKey = "pName";
            this.cNameKey = "cName";
            this.iconBlobKey = "iconBlob";
            this.labelKey = "label";
            this.textKey = "text";
            this.nullMarker = "NULL";
            this.packageName = "";
            this.className = "";
            this.label = AppSettings.INSTANCE.getBracketBang();
            // Format: "pName=P&cName=C&iconBlob=B&text=L". The icon and the label are Base64, whose
            // characters never include "&", ",", "!", "[]" or "{}". Older backups hold the label as
            // it is, under "label".
            List<String> segments = StringsKt.split(str, new String[]{ampersand}, false, 0);
            // A piece with no "&" splits into a single segment and is not parsed, so both names
            // stay empty and isValid rejects it. This is how the " <-[END]->" trailer, which ends
            // up as the last diy piece, gets dropped.
            if (segments.size() > 1) {
                for (String segment : segments) {
                    // Each segment is matched by key prefix, and the value is everything after the
                    // key and one "=". Example: "cName=a.b.C" gives className "a.b.C".
                    if (StringsKt.startsWith(segment, getPackageNameKey(), false)) {
                        String rawValue = segment.substring(getPackageNameKey().length() + getEqualsSign().length());
                        Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                        setPackageName(rawValue);
                    } else if (StringsKt.startsWith(segment, getCNameKey(), false)) {
                        String rawValue = segment.substring(getCNameKey().length() + getEqualsSign().length());
                        Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                        setClassName(rawValue);
                    } else if (StringsKt.startsWith(segment, getLabelKey(), false)) {
                        // The raw label of older backups is taken as it is; if both label and text
                        // are present, whichever comes later in the piece wins.
                        String rawValue = segment.substring(getLabelKey().length() + getEqualsSign().length());
                        Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                        setLabel(rawValue);
                    } else if (StringsKt.startsWith(segment, getIconBlobKey(), false)) {
                        String rawValue = segment.substring(getIconBlobKey().length() + getEqualsSign().length());
                        Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                        // A malformed Base64 value makes Base64.decode throw
                        // IllegalArgumentException, which leaves this constructor and
                        // restoreFromString before anything is saved.
                        setIconBytes(decodeIcon(rawValue));
                    } else if (StringsKt.startsWith(segment, this.textKey, false)) {
                        // The text value goes through PrefPairs.decodeText, the counterpart of the
                        // encodeText call in toSettingsString.
                        String rawValue = segment.substring(this.textKey.length() + getEqualsSign().length());
                        setLabel(PrefPairs.decodeText(rawValue));
                    }
                }
            }
        }

        public final String getPackageNameKey() {
            return this.pNameKey;
        }

        /**
         * Flag 0 is Base64.DEFAULT, the same flag encodeIcon uses, so a written icon decodes back
         * to the same bytes.
         */
        private final byte[] decodeIcon(String str) {
            return Intrinsics.areEqual(str, this.nullMarker) ? null : Base64.decode(str, 0);
        }

        /**
         * An entry needs both names and at least one override: an icon, or a label other than the
         * bracket-bang default. Example: both names set, no icon, label still the default gives
         * false, so nothing is kept or restored for that app.
         */
        public final boolean isValid() {
            if (this.packageName.length() <= 0) {
                return false;
            }
            if (this.className.length() <= 0) {
                return false;
            }
            return (this.iconBytes == null && Intrinsics.areEqual(this.label, AppSettings.INSTANCE.getBracketBang())) ? false : true;
        }

        /**
         * Writes all four fields in the fixed order pName, cName, iconBlob, text, e.g.
         * "pName=p&cName=c&iconBlob=NULL&text=..." when no icon is stored; the label always goes
         * through encodeText, never under the older label key.
         */
        public final String toSettingsString() {
            return this.pNameKey + this.equalsSign + this.packageName + this.ampersand + this.cNameKey + this.equalsSign + this.className + this.ampersand + this.iconBlobKey + this.equalsSign + encodeIcon() + this.ampersand + this.textKey + this.equalsSign + PrefPairs.encodeText(this.label);
        }

        public final void setPackageName(String packageName) {
            Intrinsics.checkNotNullParameter(packageName, "<set-?>");
            this.packageName = packageName;
        }

        public final String getPackageName() {
            return this.packageName;
        }

        public final void setClassName(String className) {
            Intrinsics.checkNotNullParameter(className, "<set-?>");
            this.className = className;
        }

        public final String getClassName() {
            return this.className;
        }

        public final String getCNameKey() {
            return this.cNameKey;
        }

        public final String getEqualsSign() {
            return this.equalsSign;
        }

        public final byte[] getIconBytes() {
            return this.iconBytes;
        }

        public final void setIconBytes(byte[] iconBytes) {
            this.iconBytes = iconBytes;
        }

        public final String getIconBlobKey() {
            return this.iconBlobKey;
        }

        public final void setLabel(String label) {
            Intrinsics.checkNotNullParameter(label, "<set-?>");
            this.label = label;
        }

        public final String getLabel() {
            return this.label;
        }

        public final String getLabelKey() {
            return this.labelKey;
        }

        /**
         * Builds the entry from the file store, where the file's name is the class name and pName
         * is the name of its package directory (see loadFileApps).
         */
        public AppEntry(String pName, File file) {
            Intrinsics.checkNotNullParameter(pName, "pName");
            Intrinsics.checkNotNullParameter(file, "file");
            this.ampersand = "&";
            this.equalsSign = "=";
            this.pNameKey = "pName";
            this.cNameKey = "cName";
            this.iconBlobKey = "iconBlob";
            this.labelKey = "label";
            this.textKey = "text";
            this.nullMarker = "NULL";
            this.packageName = "";
            this.className = "";
            this.label = AppSettings.INSTANCE.getBracketBang();
            setPackageName(pName);
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "file.name");
            setClassName(name);
            final AppFileStore appFileStore = AppFileStore.INSTANCE;
            Drawable appDrawerIcon = appFileStore.getAppDrawerIcon(pName, getClassName());
            // A stored icon is turned into PNG bytes so it can be written as Base64; no stored
            // icon leaves iconBytes null.
            byte[] iconData = appDrawerIcon == null ? null : ThemeHelper.INSTANCE.drawableToPngBytes(appDrawerIcon);
            setIconBytes(iconData);
            String storedLabel = appFileStore.getAppDrawerLabel(pName, getClassName());
            // A missing label falls back to the bracket-bang default, so an app with neither icon
            // nor label fails isValid and is not added.
            setLabel(storedLabel == null ? AppSettings.INSTANCE.getBracketBang() : storedLabel);
        }

        /**
         * Returns the NULL marker for a missing icon, otherwise the Base64.DEFAULT text of the
         * bytes, which decodeIcon turns back with the same flag.
         */
        private final String encodeIcon() {
            byte[] iconBytes = this.iconBytes;
            return iconBytes == null
                    ? this.nullMarker
                    : Base64.encodeToString(iconBytes, 0) != null
                    ? Base64.encodeToString(iconBytes, 0)
                    : this.nullMarker;
        }
    }

    /**
     * One drawer folder: its id, name and members with their positions. Read from the folder
     * tables by the Cursor constructor or from one folders piece by the String constructor, and
     * written as "id=N!name=S!items=I{}I{}".
     */
    private static final class FolderEntry {

        private final String equalsSign;

        private final String itemsKey;

        private final String fieldSeparator;

        /**
         * Ends each item in the items value, as "[]" does for whole folders, so two items read
         * I1{}I2{} and the empty last piece is skipped when parsing.
         */
        private final String emptyItemsMarker;

        /**
         * Written and parsed as it is, so a name containing ",", "[]" or "!" breaks parsing of the
         * whole line at that level.
         */
        private String name;

        private final String nameKey;

        private List<FolderItem> items;

        /**
         * 0 until a row or an id key supplies it; isValid rejects any id below 1.
         */
        private int id;

        private final String idKey;

        /**
         * One app inside a folder and its slot, written as "pName=P&cName=C&position=N".
         */
        public static final class FolderItem {
            private final String ampersand;

            private String className;

            private String cNameKey;

            /**
             * -1 until a row or a position key supplies it; a position is not needed to pass
             * isValid.
             */
            private int position;

            private String pNameKey;

            private final String equalsSign;

            private String packageName;

            private String positionKey;

            /**
             * Expects the column order of the members query in FolderEntry's Cursor constructor:
             * package at 0, class at 1, position at 2.
             */
            public FolderItem(Cursor cursor) {
                Intrinsics.checkNotNullParameter(cursor, "cursor");
                this.ampersand = "&";
                this.equalsSign = "=";
                this.packageName = "";
                this.className = "";
                this.position = -1;
                this.pNameKey = "pName";
                this.cNameKey = "cName";
                this.positionKey = "position";
                String string = cursor.getString(0);
                Intrinsics.checkNotNullExpressionValue(string, "cursor.getString(0)");
                setPackageName(string);
                String classString = cursor.getString(1);
                Intrinsics.checkNotNullExpressionValue(classString, "cursor.getString(1)");
                setClassName(classString);
                this.position = cursor.getInt(2);
            }

            /**
             * Example: package p, class c, position 2 gives "pName=p&cName=c&position=2".
             */
            public final String toSettingsString() {
                return this.pNameKey + this.equalsSign + this.packageName + this.ampersand + this.cNameKey + this.equalsSign + this.className + this.ampersand + this.positionKey + this.equalsSign + this.position;
            }

            public final void setPackageName(String packageName) {
                Intrinsics.checkNotNullParameter(packageName, "<set-?>");
                this.packageName = packageName;
            }

            public final String getPackageName() {
                return this.packageName;
            }

            public final String getPackageNameKey() {
                return this.pNameKey;
            }

            public final void setClassName(String className) {
                Intrinsics.checkNotNullParameter(className, "<set-?>");
                this.className = className;
            }

            public final String getClassName() {
                return this.className;
            }

            public final String getCNameKey() {
                return this.cNameKey;
            }

            public final String getEqualsSign() {
                return this.equalsSign;
            }

            public final int getPosition() {
                return this.position;
            }

            public final void setPosition(int position) {
                this.position = position;
            }

            public final String getPositionKey() {
                return this.positionKey;
            }

            /**
             * Both names must be non-empty; the position is not checked, so an item may keep -1.
             */
            public final boolean isValid() {
                if (this.packageName.length() <= 0) {
                    return false;
                }
                return this.className.length() > 0;
            }

            /**
             * Parses one item piece; unknown keys are ignored and a repeated key keeps its last
             * value.
             */
            public FolderItem(String str) {
                Intrinsics.checkNotNullParameter(str, "str");
                this.ampersand = "&";
                this.equalsSign = "=";
                this.packageName = "";
                this.className = "";
                this.position = -1;
                this.pNameKey = "pName";
                this.cNameKey = "cName";
                this.positionKey = "position";
                List<String> segments = StringsKt.split(str, new String[]{ampersand}, false, 0);
                // A piece without "&" is not parsed, leaving both names empty, so the enclosing
                // parser drops it through isValid.
                if (segments.size() > 1) {
                    for (String segment : segments) {
                        if (StringsKt.startsWith(segment, getPackageNameKey(), false)) {
                            String rawValue = segment.substring(getPackageNameKey().length() + getEqualsSign().length());
                            Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                            setPackageName(rawValue);
                        } else if (StringsKt.startsWith(segment, getCNameKey(), false)) {
                            String rawValue = segment.substring(getCNameKey().length() + getEqualsSign().length());
                            Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                            setClassName(rawValue);
                        } else if (StringsKt.startsWith(segment, getPositionKey(), false)) {
                            String rawValue = segment.substring(getPositionKey().length() + getEqualsSign().length());
                            Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                            // A non-numeric position throws NumberFormatException, which leaves
                            // this constructor and aborts restoreFromString.
                            setPosition(Integer.parseInt(rawValue));
                        }
                    }
                }
            }
        }

        /**
         * Column 0 must be the id and column 1 the name, matching the folder table that
         * loadFolders reads with SELECT * and savePreferences fills with VALUES(id, name).
         */
        public FolderEntry(Cursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "cursor");
            this.fieldSeparator = "!";
            this.equalsSign = "=";
            this.name = "";
            this.items = new ArrayList();
            this.idKey = "id";
            this.nameKey = "name";
            this.itemsKey = "items";
            this.emptyItemsMarker = "{}";
            this.id = cursor.getInt(0);
            String string = cursor.getString(1);
            Intrinsics.checkNotNullExpressionValue(string, "cursor.getString(1)");
            setName(string);
            SQLiteDatabase db = DatabaseManager.instance.getFolderDb();
            // Runs one query per folder for its member rows; the members keep the row order of
            // this query.
            Cursor itemsCursor = db.rawQuery("SELECT pname,cname,position FROM folderapps WHERE id=" + this.id, null);
            while (itemsCursor.moveToNext()) {
                Intrinsics.checkNotNullExpressionValue(itemsCursor, "c");
                this.items.add(new FolderItem(itemsCursor));
            }
            // The members cursor is closed here before the constructor returns, while the folder
            // cursor stays open for loadFolders to advance.
            itemsCursor.close();
        }

        /**
         * Example: a folder with id 0, or one whose members query returned no rows, is left out of
         * both export and restore.
         */
        public final boolean isValid() {
            return (this.id > 0) && !this.items.isEmpty();
        }

        public final void setName(String name) {
            Intrinsics.checkNotNullParameter(name, "<set-?>");
            this.name = name;
        }

        public final String getName() {
            return this.name;
        }

        public final List<FolderItem> getItems() {
            return this.items;
        }

        public final void setId(int id) {
            this.id = id;
        }

        public final String getIdKey() {
            return this.idKey;
        }

        public final String getNameKey() {
            return this.nameKey;
        }

        public final String getItemsKey() {
            return this.itemsKey;
        }

        public final String getEmptyItemsMarker() {
            return this.emptyItemsMarker;
        }

        /**
         * Returns "" for an invalid folder, but loadFolders and restoreFromString only keep valid
         * ones. Example: id 3, name Tools, one item gives
         * "id=3!name=Tools!items=pName=p&cName=c&position=0{}".
         */
        public final String toSettingsString() {
            if (!isValid()) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            builder.append(this.idKey);
            builder.append(this.equalsSign);
            builder.append(this.id);
            builder.append(this.fieldSeparator);
            builder.append(this.nameKey);
            builder.append(this.equalsSign);
            builder.append(this.name);
            builder.append(this.fieldSeparator);
            builder.append(this.itemsKey);
            builder.append(this.equalsSign);
            // Every item, including the last, is followed by "{}", which the String constructor
            // relies on when splitting.
            for (FolderItem item : this.items) {
                builder.append(item.toSettingsString());
                builder.append(getEmptyItemsMarker());
            }
            String output = builder.toString();
            Intrinsics.checkNotNullExpressionValue(output, "builder.toString()");
            return output;
        }

        public final int getId() {
            return this.id;
        }

        public final String getEqualsSign() {
            return this.equalsSign;
        }

        /**
         * Parses one folders piece split at "!"; the id, name and items fields may come in any
         * order.
         */
        public FolderEntry(String str) {
            Intrinsics.checkNotNullParameter(str, "str");
            this.fieldSeparator = "!";
            this.equalsSign = "=";
            this.name = "";
            this.items = new ArrayList();
            this.idKey = "id";
            this.nameKey = "name";
            this.itemsKey = "items";
            this.emptyItemsMarker = "{}";
            List<String> segments = StringsKt.split(str, new String[]{fieldSeparator}, false, 0);
            for (String segment : segments) {
                // The "id" check cannot take an "items=" piece, since that piece starts with "it";
                // this is why the id and items keys can be tested in this order.
                if (StringsKt.startsWith(segment, getIdKey(), false)) {
                    String rawValue = segment.substring(getIdKey().length() + getEqualsSign().length());
                    Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                    // A non-numeric id throws NumberFormatException, which aborts
                    // restoreFromString before anything is saved.
                    setId(Integer.parseInt(rawValue));
                } else if (StringsKt.startsWith(segment, getNameKey(), false)) {
                    String rawValue = segment.substring(getNameKey().length() + getEqualsSign().length());
                    Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                    setName(rawValue);
                } else if (StringsKt.startsWith(segment, getItemsKey(), false)) {
                    String rawValue = segment.substring(getItemsKey().length() + getEqualsSign().length());
                    Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                    // Splitting at "{}" leaves an empty last piece after the trailing marker; the
                    // length check skips it, and items failing isValid are dropped one by one.
                    for (String itemStr : StringsKt.split(rawValue, new String[]{getEmptyItemsMarker()}, false, 0)) {
                        if (itemStr.length() > 0) {
                            FolderItem item = new FolderItem(itemStr);
                            if (item.isValid()) {
                                getItems().add(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the keys and a few defaults only. The PackageManager comes from the app context held by
     * AppSettings, and checkNotNull throws at construction if it is null.
     */
    public DrawerSettings(DeviceInfo device) {
        Intrinsics.checkNotNullParameter(device, "utilRepo");
        this.device = device;
        this.listSeparator = ",";
        this.kvSeparator = "=";
        this.emptyMarker = "[]";
        this.showMenuBar = true;
        this.imgVisible = true;
        this.txtVisible = true;
        this.rememberPosition = true;
        this.fastScroll = true;
        this.swipeDownToClose = true;
        this.folderList = new ArrayList();
        this.appList = new ArrayList();
        this.bkColorKey = "bkClr";
        this.wallpaperAlphaKey = "wallpaperAlpha";
        this.menuColorKey = "menuClr";
        this.cardColorKey = "cardClr";
        this.showScrollIndexKey = "showScrollIndex";
        this.cardEnabledKey = "cardEnabled";
        this.viewStyleKey = "viewStyle";
        this.menuBarVisibleKey = "menuBarVisible";
        this.columnNoKey = "clmnNo";
        this.rowNoKey = "rowNo";
        this.imgHeightKey = "imgHeight";
        this.imgVisibilityKey = "imgVisibility";
        this.imgHeightCurrentKey = "imgHeightCurrent";
        this.txtHeightKey = "txtHeight";
        this.txtVisibilityKey = "txtVisibility";
        this.textSizeKey = "textSize";
        this.textSizeCurrentKey = "textSizeCurrent";
        this.textColorKey = "textClr";
        this.cellWidthKey = "cellWidth";
        this.foldersKey = "folders";
        this.diyKey = "diy";
        this.rememberPositionKey = "rememberPosition";
        this.swipeDownToCloseKey = "swipeDownToClose";
        this.pageAnimationKey = "pageAnimation";
        PackageManager pm = AppSettings.INSTANCE.getAugRepository().getContext().getPackageManager();
        Intrinsics.checkNotNull(pm);
        this.packageManager = pm;
    }

    public String getListSeparator() {
        return this.listSeparator;
    }

    public String getKvSeparator() {
        return this.kvSeparator;
    }

    /**
     * restoreFromString skips exactly this many characters (14) from the start of its input
     * without comparing them, so that input must begin with this prefix.
     */
    public String getPrefix() {
        return "[APP-DRAWER]->";
    }

    /**
     * Reports whether a package may take part in the restore; savePreferences uses it to filter
     * folder members and app overrides.
     */
    private final boolean isPackageInstalled(String packageName) {
        try {
            // Hidden apps count as present without asking PackageManager.
            if (HomeActivity.Companion.isHiddenApp(packageName)) return true;
            // getPackageInfo throws NameNotFoundException for an unknown package, which the catch
            // turns into false; any other exception also gives false.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads every row of the folder table and appends valid folders to folderList, so the caller
     * must empty the list first, as loadPreferences does.
     */
    private final void loadFolders() {
        SQLiteDatabase db = DatabaseManager.instance.getFolderDb();
        Cursor cursor = db.rawQuery("SELECT * FROM folder", null);
        while (cursor.moveToNext()) {
            Intrinsics.checkNotNullExpressionValue(cursor, "c");
            FolderEntry entry = new FolderEntry(cursor);
            if (entry.isValid()) folderList.add(entry);
        }
        cursor.close();
    }

    /**
     * Walks the file store as one directory per package holding one file per class, and turns each
     * class file into an AppEntry.
     */
    private final void loadFileApps() {
        final AppFileStore appFileStore = AppFileStore.INSTANCE;
        // A null result, which File.listFiles-style listings give when the directory cannot be
        // read, means no app overrides and leaves appList empty.
        File[] packageDirs = appFileStore.listAppDrawerItems();
        if (packageDirs != null) {
            int length = packageDirs.length;
            int index = 0;
            while (index < length) {
                File packageDir = packageDirs[index];
                index++;
                // listFiles returns null for something that is not a readable directory; such a
                // package is skipped instead of failing the whole load.
                File[] classFiles = packageDir.listFiles();
                if (classFiles != null) {
                    int classCount = classFiles.length;
                    int classIndex = 0;
                    while (classIndex < classCount) {
                        File classFile = classFiles[classIndex];
                        classIndex++;
                        String packageName = packageDir.getName();
                        Intrinsics.checkNotNullExpressionValue(packageName, "it.name");
                        Intrinsics.checkNotNullExpressionValue(classFile, "cNameFile");
                        // The directory name is the package and the file is the class; entries
                        // with neither icon nor label are dropped by isValid.
                        AppEntry entry = new AppEntry(packageName, classFile);
                        if (entry.isValid()) this.appList.add(entry);
                    }
                }
            }
        }
    }

    /**
     * Reads every field from prefs and then fills the emptied lists with the folders and file apps.
     * imgHeight and textSize must be read before their "Current" partners, because they are those
     * partners' defaults.
     */
    public void loadPreferences() {
        rowNo = AppSettings.INSTANCE.getPrefs().getInt("ROWNO", 5);
        columnNo = AppSettings.INSTANCE.getPrefs().getInt("COLUMNNO", 4);
        imgHeight = AppSettings.INSTANCE.getPrefs().getInt("IMGHEIGHT", 50);
        imgVisible = AppSettings.INSTANCE.getPrefs().getBoolean("IMGVISIBLE", true);
        imgHeightCurrent = AppSettings.INSTANCE.getPrefs().getInt("IMGHEIGHTCURRENT", imgHeight);
        txtHeight = AppSettings.INSTANCE.getPrefs().getInt("TXTHEIGHT", 20);
        txtVisible = AppSettings.INSTANCE.getPrefs().getBoolean("TXTVISIBLE", true);
        rememberPosition = AppSettings.INSTANCE.getPrefs().getBoolean("REMEMBERPOSDRAWER", true);
        textSize = AppSettings.INSTANCE.getPrefs().getInt("TXTSIZE", 10);
        textSizeCurrent = AppSettings.INSTANCE.getPrefs().getInt("TXTSIZECURRENT", textSize);
        textColor = AppSettings.INSTANCE.getPrefs().getInt("TXTCLR", -1);
        // cellWidth is kept under the TXTWIDTH pref key, not under a key named after cell width.
        cellWidth = AppSettings.INSTANCE.getPrefs().getInt("TXTWIDTH", 70);
        fastScroll = AppSettings.INSTANCE.getPrefs().getBoolean("FASTSCROLLVERTICAL", true);
        swipeDownToClose = AppSettings.INSTANCE.getPrefs().getBoolean("SWIPEDOWNTOCLOSEDRWER", true);
        showMenuBar = AppSettings.INSTANCE.getPrefs().getBoolean("SHOWMENUBAR", true);
        viewStyle = AppSettings.INSTANCE.getPrefs().getInt("VIEWSTYLE", 0);
        cardEnabled = AppSettings.INSTANCE.getPrefs().getBoolean("CARDBKGRND", false);
        cardColor = AppSettings.INSTANCE.getPrefs().getInt("CARDBKGRNDCLR", -1);
        appsColor = AppSettings.INSTANCE.getPrefs().getInt("APPSCOLR", -16777216);
        wallpaperAlpha = AppSettings.INSTANCE.getPrefs().getInt("BACKALPHAWALL", 50);
        drawerColor = AppSettings.INSTANCE.getPrefs().getInt("DRAWERCLR", -1);
        pageAnimation = AppSettings.INSTANCE.getPrefs().getInt("PAGEANIM", 0);
        // Both lists are emptied before reloading; without this, each export would append the
        // folders and apps again and the line would list them twice.
        folderList.clear();
        appList.clear();
        loadFolders();
        loadFileApps();
    }

    /**
     * Writes the fields to prefs, rebuilds the folder tables from folderList, then writes the
     * per-app overrides. Folder members and overrides whose package is neither installed nor
     * hidden are skipped, so a backup from another device restores only what exists here.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
        editor.putInt("ROWNO", rowNo);
        editor.putInt("COLUMNNO", columnNo);
        editor.putInt("IMGHEIGHT", imgHeight);
        editor.putBoolean("IMGVISIBLE", imgVisible);
        editor.putInt("IMGHEIGHTCURRENT", imgHeightCurrent);
        editor.putInt("TXTHEIGHT", txtHeight);
        editor.putBoolean("TXTVISIBLE", txtVisible);
        editor.putBoolean("REMEMBERPOSDRAWER", rememberPosition);
        editor.putBoolean("FASTSCROLLVERTICAL", fastScroll);
        editor.putBoolean("SWIPEDOWNTOCLOSEDRWER", swipeDownToClose);
        editor.putInt("TXTSIZE", textSize);
        editor.putInt("TXTSIZECURRENT", textSizeCurrent);
        editor.putInt("TXTCLR", textColor);
        editor.putInt("TXTWIDTH", cellWidth);
        editor.putBoolean("SHOWMENUBAR", showMenuBar);
        editor.putInt("VIEWSTYLE", viewStyle);
        editor.putBoolean("CARDBKGRND", cardEnabled);
        editor.putInt("CARDBKGRNDCLR", cardColor);
        editor.putInt("APPSCOLR", appsColor);
        editor.putInt("BACKALPHAWALL", wallpaperAlpha);
        editor.putInt("DRAWERCLR", drawerColor);
        editor.putInt("PAGEANIM", pageAnimation);
        // The badge fits the restored icon height, which the prefs hold only after the commit.
        int badgeIconPx = imgHeight;
        // second argument is left at its default value
        editor.putInt("UNREADBADGEAPPDRAWERRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(badgeIconPx));
        // commit writes the prefs synchronously, so they are stored before the folder tables are
        // rebuilt below.
        editor.commit();
        // The folder tables are reset once, before any folder is re-added, so the restored folders
        // replace the ones already on the device.
        DatabaseManager.instance.resetFolders();
        for (FolderEntry entry : folderList) {
            // A folder row is inserted only when at least one member survived both checks.
            // Example: a folder whose two members are both uninstalled gets no row and no addApp
            // calls.
            boolean hasItemsToSave = false;
            for (FolderEntry.FolderItem item : entry.getItems()) {
                if (!isPackageInstalled(item.getPackageName())) continue;
                // Items hidden by HomeActivity are left out even when their package is installed.
                if (HomeActivity.Companion.isHiddenItem(item.getPackageName(), item.getClassName())) continue;
                hasItemsToSave = true;
                // Members are added under the folder's original id and position before the folder
                // row itself is inserted below.
                FolderApps.addApp(entry.getId(), item.getPackageName(), item.getClassName(), item.getPosition());
            }
            if (hasItemsToSave) {
                // Single quotes in the name are doubled so the SQL string literal stays closed.
                // Example: It's becomes 'It''s'.
                DatabaseManager.instance.getFolderDb().execSQL("INSERT INTO folder VALUES(" + entry.getId() + ",'" + StringsKt.replace(entry.getName(), "'", "''", false) + "');");
                // The folder count update is keyed by the folder id as text.
                HomeActivity.Companion.updateDrawerFolderCount(String.valueOf(entry.getId()));
            }
        }
        // checkNotNull throws if AppSettings has no app map, which stops the restore after the
        // folders were already written.
        Map<String, AppItem> appMap = AppSettings.INSTANCE.getAppMap();
        Intrinsics.checkNotNull(appMap);
        for (Map.Entry<String, AppItem> entry : appMap.entrySet()) {
            AppItem value = entry.getValue();
            AppFileStore fileStore = AppFileStore.INSTANCE;
            String folderId = value.getFolderId();
            Intrinsics.checkNotNull(folderId);
            String className = value.getClassName();
            Intrinsics.checkNotNull(className);
            // A null label is written under every mapped app's folder id and class name, and null
            // icon bytes for selected apps; these writes run before the appList loop below.
            fileStore.saveLabel(folderId, className, null);
            if (value.isSelected()) {
                String folderId2 = value.getFolderId();
                Intrinsics.checkNotNull(folderId2);
                String className2 = value.getClassName();
                Intrinsics.checkNotNull(className2);
                fileStore.saveIconBytes(folderId2, className2, null);
            }
        }
        // Overrides for packages that are neither installed nor hidden are skipped; the rest have
        // both icon bytes and label written, in that order.
        for (AppEntry entry : appList) {
            if (!isPackageInstalled(entry.getPackageName())) continue;
            AppFileStore fileStore = AppFileStore.INSTANCE;
            fileStore.saveIconBytes(entry.getPackageName(), entry.getClassName(), entry.getIconBytes());
            fileStore.saveLabel(entry.getPackageName(), entry.getClassName(), entry.getLabel());
        }
    }

    /**
     * Fits the grid to the screen unless the device reports the size unchanged.
     */
    public void recalcLayout() {
        AppSettings.INSTANCE.getPrefs().getBoolean("ISPRO", false);
        // the condition is always false, so the page animation is never reset
        if ((1 ^ 1) != 0 && pageAnimation > 2) {
            pageAnimation = 0;
        }
        // When the size is unchanged, every size field keeps the value it came in with.
        if (device.isSameSize()) return;
        HomeActivity.Companion companion = HomeActivity.Companion;
        int navBarHeight = companion.getNavHeight();
        int statusBarHeight = companion.getCachedStatusBarHeight();
        // Example: a height of 2000 with a nav bar of 100, a status bar of 60 and a reserved
        // height of 150 px leaves 1690 for the grid.
        int appRegionHeight = device.getHeight() - (navBarHeight + statusBarHeight + companion.dpToPx(AppSettings.INSTANCE.getDrawerReservedHeight()));
        // 16 dp is taken off the screen width before the grid is sized.
        int appRegionWidth = device.getWidth() - companion.dpToPx(16);
        // The grid sizes come from the available height and width, the row and column counts and
        // the incoming icon height; indices 1 to 5 of the result are used below.
        int[] layoutSizes = LayoutSizer.instance.computeGridSizes(appRegionHeight, appRegionWidth, rowNo, columnNo, imgHeight);
        // The net effect of this line and the next is layoutSizes[2] minus 2. Example: 14 gives an
        // iconSize of 12.
        int iconSize = layoutSizes[2] - 1;
        iconSize -= 1;
        imgHeight = layoutSizes[3];
        txtHeight = layoutSizes[4];
        // Keeps the smaller of textSize and iconSize. Example: with iconSize 12, a textSize of 10
        // stays 10 and one of 16 drops to 12.
        textSize = iconSize > textSize ? textSize : iconSize;
        cellWidth = layoutSizes[5];
        // Caps imgHeightCurrent at layoutSizes[1]. Example: with layoutSizes[1] at 60, 50 stays 50
        // and 70 becomes 60.
        imgHeightCurrent = layoutSizes[1] > imgHeightCurrent ? imgHeightCurrent : layoutSizes[1];
        textSizeCurrent = iconSize > textSizeCurrent ? textSizeCurrent : iconSize;
    }

    /**
     * Reloads from prefs and the stores first, so the output reflects persisted state, not unsaved
     * field changes.
     */
    public String toSettingsString() {
        loadPreferences();
        StringBuilder builder = new StringBuilder();
        // The pair order below is the order restoreFromString sees; the folders and diy lists come
        // last, so the end trailer attaches to the diy list.
        builder.append(getPrefix());
        builder.append(this.bkColorKey);
        builder.append(getKvSeparator());
        builder.append(drawerColor);
        builder.append(getListSeparator());
        builder.append(this.wallpaperAlphaKey);
        builder.append(getKvSeparator());
        builder.append(this.wallpaperAlpha);
        builder.append(getListSeparator());
        builder.append(this.menuColorKey);
        builder.append(getKvSeparator());
        builder.append(this.appsColor);
        builder.append(getListSeparator());
        builder.append(this.cardColorKey);
        builder.append(getKvSeparator());
        builder.append(this.cardColor);
        builder.append(getListSeparator());
        builder.append(this.cardEnabledKey);
        builder.append(getKvSeparator());
        // Booleans are written as "true" or "false", which Boolean.parseBoolean reads back in
        // restoreFromString.
        builder.append(this.cardEnabled);
        builder.append(getListSeparator());
        builder.append(this.viewStyleKey);
        builder.append(getKvSeparator());
        builder.append(this.viewStyle);
        builder.append(getListSeparator());
        builder.append(this.menuBarVisibleKey);
        builder.append(getKvSeparator());
        builder.append(this.showMenuBar);
        builder.append(getListSeparator());
        builder.append(this.columnNoKey);
        builder.append(getKvSeparator());
        builder.append(this.columnNo);
        builder.append(getListSeparator());
        builder.append(this.rowNoKey);
        builder.append(getKvSeparator());
        builder.append(this.rowNo);
        builder.append(getListSeparator());
        builder.append(this.imgHeightKey);
        builder.append(getKvSeparator());
        builder.append(this.imgHeight);
        builder.append(getListSeparator());
        builder.append(this.imgVisibilityKey);
        builder.append(getKvSeparator());
        builder.append(this.imgVisible);
        builder.append(getListSeparator());
        builder.append(this.imgHeightCurrentKey);
        builder.append(getKvSeparator());
        builder.append(this.imgHeightCurrent);
        builder.append(getListSeparator());
        builder.append(this.txtHeightKey);
        builder.append(getKvSeparator());
        builder.append(this.txtHeight);
        builder.append(getListSeparator());
        builder.append(this.txtVisibilityKey);
        builder.append(getKvSeparator());
        builder.append(this.txtVisible);
        builder.append(getListSeparator());
        builder.append(this.rememberPositionKey);
        builder.append(getKvSeparator());
        builder.append(this.rememberPosition);
        builder.append(getListSeparator());
        builder.append(this.swipeDownToCloseKey);
        builder.append(getKvSeparator());
        builder.append(this.swipeDownToClose);
        builder.append(getListSeparator());
        builder.append(this.pageAnimationKey);
        builder.append(getKvSeparator());
        builder.append(this.pageAnimation);
        builder.append(getListSeparator());
        builder.append(this.textSizeKey);
        builder.append(getKvSeparator());
        builder.append(this.textSize);
        builder.append(getListSeparator());
        builder.append(this.textSizeCurrentKey);
        builder.append(getKvSeparator());
        builder.append(this.textSizeCurrent);
        builder.append(getListSeparator());
        builder.append(this.showScrollIndexKey);
        builder.append(getKvSeparator());
        builder.append(this.fastScroll);
        builder.append(getListSeparator());
        builder.append(this.textColorKey);
        builder.append(getKvSeparator());
        builder.append(this.textColor);
        builder.append(getListSeparator());
        builder.append(this.cellWidthKey);
        builder.append(getKvSeparator());
        builder.append(this.cellWidth);
        builder.append(getListSeparator());
        builder.append(this.foldersKey);
        builder.append(getKvSeparator());
        // Example: two folders give "folders=F1[]F2[]"; with none, "folders=" is followed directly
        // by ",diy=", and the restore skips the empty piece.
        for (FolderEntry folderEntry : this.folderList) {
            builder.append(folderEntry.toSettingsString());
            builder.append(this.emptyMarker);
        }
        builder.append(getListSeparator());
        builder.append(this.diyKey);
        builder.append(getKvSeparator());
        // Each app piece is followed by "[]" as the folders are, and the diy list is not followed
        // by a comma.
        for (AppEntry appEntry : this.appList) {
            builder.append(appEntry.toSettingsString());
            builder.append(this.emptyMarker);
        }
        // The trailer stays attached to the last diy piece when parsed; that piece has no "&", so
        // its AppEntry fails isValid and is dropped.
        builder.append(" <-[END]->");
        String output = builder.toString();
        Intrinsics.checkNotNullExpressionValue(output, "builder.toString()");
        return output;
    }

    /**
     * Parses a line made by toSettingsString, fits the layout and saves. Keys are matched by
     * prefix, so unknown keys are ignored and a missing key leaves its field at the current value.
     */
    public void restoreFromString(String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        // Only the prefix's length is skipped; the characters themselves are not compared.
        String configBody = str.substring(getPrefix().length());
        Intrinsics.checkNotNullExpressionValue(configBody, "this as java.lang.String).substring(startIndex)");
        // The whole body is cut at every comma, so no value may contain ",". This includes folder
        // names; app labels go as Base64. The trailing " <-[END]->" stays attached to the last
        // segment (the diy list).
        List<String> segments = StringsKt.split(configBody, new String[]{getListSeparator()}, false, 0);
        // The else-if chain stops at the first key that matches, so a key that is the prefix of a
        // longer one must be tested after it.
        for (String segment : segments) {
            if (StringsKt.startsWith(segment, this.bkColorKey, false)) {
                String rawValue = segment.substring(this.bkColorKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                // A non-numeric value throws NumberFormatException out of this method before
                // recalcLayout and savePreferences run, so prefs and tables are left unchanged.
                drawerColor = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.wallpaperAlphaKey, false)) {
                String rawValue = segment.substring(this.wallpaperAlphaKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                wallpaperAlpha = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.menuColorKey, false)) {
                String rawValue = segment.substring(this.menuColorKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                appsColor = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.cardColorKey, false)) {
                String rawValue = segment.substring(this.cardColorKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                cardColor = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.cardEnabledKey, false)) {
                String rawValue = segment.substring(this.cardEnabledKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // value becomes false.
                cardEnabled = Boolean.parseBoolean(rawValue);
            } else if (StringsKt.startsWith(segment, this.viewStyleKey, false)) {
                String rawValue = segment.substring(this.viewStyleKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                viewStyle = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.menuBarVisibleKey, false)) {
                String rawValue = segment.substring(this.menuBarVisibleKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                showMenuBar = Boolean.parseBoolean(rawValue);
            } else if (StringsKt.startsWith(segment, this.columnNoKey, false)) {
                String rawValue = segment.substring(this.columnNoKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                columnNo = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.rowNoKey, false)) {
                String rawValue = segment.substring(this.rowNoKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                rowNo = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.imgHeightCurrentKey, false)) {
                // Must be tested before imgHeight: "imgHeightCurrent=40" also starts with
                // "imgHeight", and that branch would cut after 10 characters, leave "urrent=40"
                // and fail in parseInt.
                String rawValue = segment.substring(this.imgHeightCurrentKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                imgHeightCurrent = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.imgHeightKey, false)) {
                String rawValue = segment.substring(this.imgHeightKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                imgHeight = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.imgVisibilityKey, false)) {
                String rawValue = segment.substring(this.imgVisibilityKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                imgVisible = Boolean.parseBoolean(rawValue);
            } else if (StringsKt.startsWith(segment, this.txtHeightKey, false)) {
                String rawValue = segment.substring(this.txtHeightKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                txtHeight = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.textSizeCurrentKey, false)) {
                // Must be tested before textSize for the same reason: "textSizeCurrent=12" also
                // starts with "textSize" and would leave "urrent=12" for parseInt.
                String rawValue = segment.substring(this.textSizeCurrentKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                textSizeCurrent = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.textSizeKey, false)) {
                String rawValue = segment.substring(this.textSizeKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                textSize = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.txtVisibilityKey, false)) {
                String rawValue = segment.substring(this.txtVisibilityKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                txtVisible = Boolean.parseBoolean(rawValue);
            } else if (StringsKt.startsWith(segment, this.rememberPositionKey, false)) {
                String rawValue = segment.substring(this.rememberPositionKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                rememberPosition = Boolean.parseBoolean(rawValue);
            } else if (StringsKt.startsWith(segment, this.showScrollIndexKey, false)) {
                String rawValue = segment.substring(this.showScrollIndexKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                fastScroll = Boolean.parseBoolean(rawValue);
            } else if (StringsKt.startsWith(segment, this.swipeDownToCloseKey, false)) {
                String rawValue = segment.substring(this.swipeDownToCloseKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                swipeDownToClose = Boolean.parseBoolean(rawValue);
            } else if (StringsKt.startsWith(segment, this.pageAnimationKey, false)) {
                String rawValue = segment.substring(this.pageAnimationKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                pageAnimation = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.textColorKey, false)) {
                String rawValue = segment.substring(this.textColorKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                textColor = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.cellWidthKey, false)) {
                String rawValue = segment.substring(this.cellWidthKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(rawValue, "this as java.lang.String).substring(startIndex)");
                cellWidth = Integer.parseInt(rawValue);
            } else if (StringsKt.startsWith(segment, this.foldersKey, false)) {
                // The folders value holds several folder pieces, each ending with "[]", split
                // below into FolderEntry parses.
                String foldersValue = segment.substring(this.foldersKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(foldersValue, "this as java.lang.String).substring(startIndex)");
                for (String folderStr : StringsKt.split(foldersValue, new String[]{this.emptyMarker}, false, 0)) {
                    if (folderStr.length() > 0) {
                        FolderEntry entry = new FolderEntry(folderStr);
                        // Folders are appended to whatever folderList already holds; this method
                        // does not empty it first.
                        if (entry.isValid()) folderList.add(entry);
                    }
                }
            } else if (StringsKt.startsWith(segment, this.diyKey, false)) {
                String appsValue = segment.substring(this.diyKey.length() + getKvSeparator().length());
                Intrinsics.checkNotNullExpressionValue(appsValue, "this as java.lang.String).substring(startIndex)");
                // The last piece here still carries " <-[END]->"; it is non-empty, so it is
                // parsed, and isValid drops it.
                for (String appStr : StringsKt.split(appsValue, new String[]{this.emptyMarker}, false, 0)) {
                    if (appStr.length() > 0) {
                        AppEntry entry = new AppEntry(appStr);
                        // Apps are appended to whatever appList already holds; this method does
                        // not empty it first.
                        if (entry.isValid()) appList.add(entry);
                    }
                }
            }
        }
        // Fitting runs before saving, so when the device reports a size change the sizes written
        // to prefs are the fitted ones rather than the backup's.
        recalcLayout();
        savePreferences();
    }
}
