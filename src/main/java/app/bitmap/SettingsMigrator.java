/*
 * Brings the launcher's stored settings and databases up to the running version. On a first run,
 * migrate seeds every default. On an upgrade it runs, in ascending order, each step whose version
 * threshold is above the stored version, then records the new version. Most steps read and write
 * the shared AppSettings preferences and the tables reached through DatabaseManager, so a later
 * step sees whatever an earlier one committed. The layout steps turn the constructor's width and
 * height into row and column counts and cell, icon and text sizes, using dp, sp and millimetre
 * conversions, a measured TextView and LayoutSizer.
 */
package app.bitmap;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import app.cache.AppFileStore;
import app.home.drag.ItemDao;
import app.home.drag.ItemInfo;
import app.gl.dialogs.BadgeStyles;
import app.gl.dialogs.ErrorLogger;
import app.gl.dialogs.ExceptionLog;
import app.gl.dialogs.LayoutSizer;
import app.gl.dialogs.AppSettings;
import app.gl.dialogs.R;
import g.app.gl.al.activity.HomeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Holds only a context and the screen size in pixels. All other state lives in the AppSettings
 * preferences and the DatabaseManager databases, which is why many helpers commit their own
 * editors and why call order decides which values later helpers read.
 */
public final class SettingsMigrator {
  /**
   * Supplies resources and display metrics for unit conversion, the package manager for app
   * lookups, and access to private databases and file directories.
   */
  private final Context context;
  /**
   * Screen width in pixels. It is the base for every column, folder, dock and gesture width
   * computed below, and it is stored as WIDTH on a first run.
   */
  private final int width;
  private final int height;

  /**
   * The context must be non-null, and checkNotNullParameter throws if it is not. Width and height
   * are taken as given with no range check.
   */
  public SettingsMigrator(Context mContext, int width, int height) {
    Intrinsics.checkNotNullParameter(mContext, "mContext");
    this.context = mContext;
    this.width = width;
    this.height = height;
  }

  /**
   * Sizes the home grid from the height left over once the navigation bar, dock, status bar and
   * user-reserved strip are removed. The stored values for those heights are read, so this must
   * run after they are committed. The row and column counts come from computeGridDimensions, and
   * LayoutSizer derives the cell sizes from them.
   */
  private final void layoutHomeScreen() {
    int[] grid = computeGridDimensions();
    int rows = grid[0];
    int cols = grid[1];
    int height = this.height;
    int chrome = getNavHeight() + getDockHeight() + getStatusHeight();
    AppSettings prefs = AppSettings.INSTANCE;
    // Worked example at density 3: height 2340, nav 0, dock 255, status 72 and reserved 0 give
    // available = 2340 - 327 = 2013.
    int available = height - (chrome + dpToPx(prefs.getHomeReservedHeight()));
    // Splits one cell into tenths: ((2013 - 24) / 6 rows) / 10 = 33 with integer division. Three
    // tenths bound the label text and five tenths are the image budget passed to LayoutSizer.
    int cellUnit = (available - dpToPx(8)) / rows / 10;
    int textSize = fitTextSize(cellUnit * 3);
    int[] sizes =
        LayoutSizer.instance.computeHomeSizes(available, this.width, rows, cols, cellUnit * 5);
    // Takes LayoutSizer's third value less two as a text size cap. The smaller of this cap and the
    // measured fit wins, so the label never exceeds either limit.
    int textSizeCandidate = sizes[2] - 1 - 1;
    int imgHeight = sizes[3];
    int txtHeight = sizes[4];
    if (textSizeCandidate <= textSize) textSize = textSizeCandidate;
    // Each CURRENT key gets the same value as its base key, so the current sizes start equal to
    // the freshly computed ones. The gesture strings and flags are reset at the same time.
    prefs.getPrefs()
        .edit()
        .putInt("HOMETXTHEIGHT", txtHeight)
        .putInt("HOMETXTWIDTH", sizes[5])
        .putInt("HOMEIMGHEIGHT", imgHeight)
        .putInt("HOMEIMGHEIGHTCURRENT", imgHeight)
        .putInt("HOMECOLUMNNO", cols)
        .putInt("HOMEROWNO", rows)
        .putInt("HOMETXTCLR", -1)
        .putInt("HOMETXTSIZE", textSize)
        .putInt("HOMETXTSIZECURRENT", textSize)
        .putBoolean("HOMEPAGEINDICATOR", true)
        .putString("HOMEGESPOSITION", "fill")
        .putString("HOMEGESVERTICALSIZE", "smallVertical")
        .putString("HOMEGESHORIZONTALSIZE", "smallHorizontal")
        .putBoolean("HOMEGESONMAINHONLY", false)
        .commit();
  }

  /**
   * Unit 2 is TypedValue.COMPLEX_UNIT_SP, so font scaling applies. The cast truncates, unlike
   * dpToPx which rounds up: 10 sp at a scale of 2.75 gives 27.5, stored as 27.
   */
  private final int spToPx(int value) {
    return (int)
        TypedValue.applyDimension(
            2, value, this.context.getResources().getDisplayMetrics());
  }

  /**
   * Reads the platform's status_bar_height dimension by name. getIdentifier returns 0 when that
   * resource is absent, which selects the fallback.
   */
  private final int getStatusBarHeight() {
    Resources resources = this.context.getResources();
    int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
    // Fallback height is 24 dp from API 23 on and 25 dp before, rounded up. At density 2.625 that
    // is ceil(63.0) = 63 pixels.
    return identifier > 0
        ? resources.getDimensionPixelSize(identifier)
        : (int)
            Math.ceil(
                (Build.VERSION.SDK_INT >= 23 ? 24 : 25)
                    * resources.getDisplayMetrics().density);
  }

  // Shrinks the text size until a measured label fits into half of the given size.
  private final int fitTextSize(int size) {
    // Half of the given size is the height budget. For example, size 99 gives a budget of 49
    // pixels, and text sizes from 49 downward are tried.
    int half = size / 2;
    TextView view = new TextView(this.context);
    view.setPadding(dpToPx(4), 0, dpToPx(4), 0);
    // Unit 0 is COMPLEX_UNIT_PX, and measure(0, 0) passes MeasureSpec.UNSPECIFIED, so the measured
    // height is the natural height of one padded line at this text size.
    view.setTextSize(0, half);
    view.measure(0, 0);
    int measuredHeight = view.getMeasuredHeight();
    int candidate = half;
    // The budget in half never changes. Only the text size drops one pixel per pass, and the loop
    // re-measures after each step until the measured height is no more than the budget. The last
    // size tried is returned.
    for (; half < measuredHeight; measuredHeight = view.getMeasuredHeight()) {
      candidate--;
      view.setTextSize(0, candidate);
      view.measure(0, 0);
    }
    return candidate;
  }

  /**
   * Picks one of two fixed color values for both the header text and the icon color from THEME:
   * one value when THEME is 0 or missing, the other for any other theme.
   */
  private final void updateNavHeaderColors() {
    AppSettings prefs = AppSettings.INSTANCE;
    prefs.getPrefs()
        .edit()
        .putInt("NAVHEADERTXTCLR", prefs.getPrefs().getInt("THEME", 0) == 0 ? -16777216 : -1)
        .putInt("ICONCOLR", prefs.getPrefs().getInt("THEME", 0) != 0 ? -1 : -16777216)
        .putBoolean("CUSTOMHDRAWER", false)
        .commit();
  }

  private final void deleteLegacySwipes() {
    AppSettings.INSTANCE.getPrefs().getBoolean("ISPRO", false);
    // Never runs; the ISPRO value above is read but not used.
    if (!true) {
      GestureHelper gestureHelper = GestureHelper.INSTANCE;
      String query =
          "DELETE FROM swipe WHERE type='" + gestureHelper.getSwipeDown2Key() + "'";
      DatabaseManager databaseManager = DatabaseManager.instance;
      databaseManager.getSwipeDb().execSQL(query);
      String query2 =
          "DELETE FROM swipe WHERE type='" + gestureHelper.getSwipeUp2Key() + "'";
      databaseManager.getSwipeDb().execSQL(query2);
      String query3 =
          "DELETE FROM swipe WHERE type='" + gestureHelper.getSwipeLeft2Key() + "'";
      databaseManager.getSwipeDb().execSQL(query3);
      String query4 =
          "DELETE FROM swipe WHERE type='" + gestureHelper.getSwipeRight2Key() + "'";
      databaseManager.getSwipeDb().execSQL(query4);
    }
  }

  /**
   * Delegates to configureDock. Each call also raises the stored DOCKITEMSNO by one.
   */
  private final void migrateDockLayout() {
    configureDock();
  }

  /**
   * Rescales the folder, drawer, gesture and, from version 18, dock grids for the current screen.
   * It then moves files and quick shortcuts, sizes the home screen, chooses default apps and
   * creates a page.
   */
  private final void migrateLayoutSettings(int version) {
    AppSettings prefs = AppSettings.INSTANCE;
    SharedPreferences.Editor editor = prefs.getPrefs().edit();
    int cardColor = prefs.getPrefs().getInt("CARDBKGRNDCLR", -1);
    // Raises a low card background alpha to exactly 80 and keeps the RGB channels. Alpha 30 or 80
    // becomes 80, while alpha 200 is left unchanged.
    editor.putInt(
        "CARDBKGRNDCLR",
        Color.alpha(cardColor) <= 80
            ? Color.argb(
                80, Color.red(cardColor), Color.green(cardColor), Color.blue(cardColor))
            : cardColor);
    int folderTextSize = spToPx(prefs.getPrefs().getInt("FOLDERTXTSIZE", 10));
    int folderCols = prefs.getPrefs().getInt("FOLDERCLNNO", 4);
    // Folders are forced to at least three columns. The local copy is updated too, so
    // layoutFolderGrid uses the same value that is being written.
    if (folderCols < 3) {
      editor.putInt("FOLDERCLNNO", 3);
      folderCols = 3;
    }
    // Subtracting 16 dp leaves the horizontal margin. The same width is reused for the drawer
    // grid.
    int folderWidth = this.width - dpToPx(16);
    layoutFolderGrid(
        folderWidth, folderTextSize, prefs.getPrefs().getInt("FOLDERIMGHEIGHT", 50), folderCols);
    layoutMainGrid(
        spToPx(prefs.getPrefs().getInt("TXTSIZE", 10)),
        folderWidth,
        prefs.getPrefs().getInt("IMGHEIGHT", 50));
    layoutGestureGrid(
        spToPx(prefs.getPrefs().getInt("GESTXTSIZE", 10)),
        prefs.getPrefs().getInt("GESIMGHEIGHT", 50));
    // Only stored versions 18 and 19 reach this branch with version 18 or above. Older versions
    // already ran configureDock through migrateDockLayout, so the dock is recomputed here only
    // when that step was skipped.
    if (version >= 18) {
      int dockTextSize = spToPx(prefs.getPrefs().getInt("DOCKTXTSIZE", 8));
      int dockImgHeight = prefs.getPrefs().getInt("DOCKIMGHEIGHT", 50);
      int[] dock =
          LayoutSizer.instance.computeColumnSizes(
              this.width, prefs.getPrefs().getInt("DOCKITEMSNO", 5), dpToPx(80), dockImgHeight);
      int candidate = dock[2];
      int imgHeight = dock[3];
      int txtHeight = dock[4];
      // The dock text size is capped by LayoutSizer's third value. Unlike the grid layouts, the
      // cap is not reduced by two.
      if (candidate <= dockTextSize) dockTextSize = candidate;
      editor.putInt("DOCKTXTWIDTH", dock[5]);
      editor.putInt("DOCKTXTHEIGHT", txtHeight);
      editor.putInt("DOCKIMGHEIGHT", imgHeight);
      editor.putInt("DOCKIMGHEIGHTCURRENT", imgHeight);
      editor.putInt("DOCKTXTSIZE", dockTextSize);
      editor.putInt("DOCKTXTSIZECURRENT", dockTextSize);
      // DOCKHEIGHT adds 10 dp of padding to the icon and label heights. layoutHomeScreen later
      // reads it through getDockHeight.
      editor.putInt("DOCKHEIGHT", imgHeight + txtHeight + dpToPx(10));
    }
    editor.remove("HOMEGESPOS");
    // Carries the old header text color into USERNAMECLR, defaulting to a fixed color, and then
    // drops the old key. The read comes from committed preferences, not from this editor.
    editor.putInt("USERNAMECLR", prefs.getPrefs().getInt("NAVHEADERTXTCLR", -15886092));
    editor.remove("NAVHEADERTXTCLR");
    // Committing here, before layoutHomeScreen runs, makes the new dock height visible to
    // getDockHeight.
    editor.commit();
    // Each call below commits on its own. layoutHomeScreen must follow moveStorageFiles and
    // migrateQuickShortcuts only by this fixed order; none of them reads the other's keys.
    moveStorageFiles();
    migrateQuickShortcuts();
    layoutHomeScreen();
    setDefaultApps();
    ItemDao.INSTANCE.createPage();
  }

  /**
   * apply writes asynchronously. The in-memory preferences change at once, so later steps in the
   * same migrate still read the new flag.
   */
  private final void enableHomeFullGesture() {
    AppSettings.INSTANCE.getPrefs()
        .edit()
        .putBoolean("HOMEFULLGESTURE", true)
        .apply();
  }

  /**
   * Walks every drag-and-drop row. A row whose class name equals the folder action is handed to
   * addAppToFolder. Any other row whose class name starts with neither marker gets its label
   * replaced. Afterwards the old dock color is turned into the DOCKBK background keys.
   */
  private final void migrateDragDropTable() {
    Cursor cursor =
        DatabaseManager.instance
            .getViewDb()
            .rawQuery(
                "SELECT id,pageid,x,y,pname,cname FROM drag_drop_table", null);
    Intrinsics.checkNotNullExpressionValue(cursor, "e");
    if (CursorChecks.isNotEmpty(cursor)) {
      while (cursor.moveToNext()) {
        ItemInfo item = new ItemInfo();
        item.setId(cursor.getInt(0));
        item.setPageId(cursor.getInt(1));
        item.setCellX(cursor.getInt(2));
        item.setCellY(cursor.getInt(3));
        item.setPackageName(cursor.getString(4));
        item.setClassName(cursor.getString(5));
        String className = item.getClassName();
        AppSettings prefs = AppSettings.INSTANCE;
        if (Intrinsics.areEqual(className, prefs.getFolderAction())) {
          HomeActivity.Companion.addAppToFolder(item);
        } else {
          String className1 = item.getClassName();
          // A row with a null cname that is not the folder action makes checkNotNull throw a
          // NullPointerException, which leaves this method.
          Intrinsics.checkNotNull(className1);
          if (!StringsKt.startsWith(
              className1, prefs.getPlusMarker(), false)) {
            String className2 = item.getClassName();
            Intrinsics.checkNotNull(className2);
            if (!StringsKt.startsWith(
                className2, prefs.getBangMarker(), false)) {
              // The label is spliced into the SQL text. The row is matched by its numeric id read
              // from the same cursor.
              DatabaseManager.instance
                  .getViewDb()
                  .execSQL(
                      "UPDATE drag_drop_table SET label='"
                          + prefs.getBracketBang()
                          + "' WHERE id="
                          + item.getId());
            }
          }
        }
      }
    }
    cursor.close();
    AppSettings prefs = AppSettings.INSTANCE;
    // Gives the dock background a 1 dp stroke, square corners and no margins. The fill color is
    // carried over from DOCKCOLOUR, using a fixed value when that key is missing, and DOCKCOLOUR
    // is then removed.
    prefs.getPrefs()
        .edit()
        .putInt("DOCKBKstrokesize", dpToPx(1))
        .putInt("DOCKBKrighttop", 0)
        .putInt("DOCKBKrightbottom", 0)
        .putInt("DOCKBKlefttop", 0)
        .putInt("DOCKBKleftbottom", 0)
        .putInt("DOCKBKstrokeclr", 16777215)
        .putInt("DOCKBKbkclr", prefs.getPrefs().getInt("DOCKCOLOUR", 285212671))
        .putBoolean("DOCKBKmtop", false)
        .putBoolean("DOCKBKmbottom", false)
        .putBoolean("DOCKBKmright", false)
        .putBoolean("DOCKBKmleft", false)
        .putBoolean("DOCKBKdrawnavbar", isNavBarVisible())
        .remove("DOCKCOLOUR")
        .commit();
  }

  /**
   * Moves DICONCOLR into ICONCOLR, using a fixed default when it is missing, and deletes the old
   * key in the same commit.
   */
  private final void migrateIconColor() {
    AppSettings prefs = AppSettings.INSTANCE;
    SharedPreferences.Editor editor = prefs.getPrefs().edit();
    editor.putInt("ICONCOLR", prefs.getPrefs().getInt("DICONCOLR", -16777216));
    editor.remove("DICONCOLR");
    editor.commit();
  }

  /**
   * Forcing SWIPE on here means versions below 33 reach migrateSwipeAndLocker with SWIPE true, so
   * both finger-swipe keys turn on.
   */
  private final void enableSwipe() {
    SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
    editor.putBoolean("SWIPE", true);
    editor.commit();
  }

  /**
   * Runs the fingerprint setup first, which inserts its own augutils row. It then sets drawer and
   * animation defaults and derives VALID_PASSWORD from the passwordhide table.
   */
  private final void initPreferenceDefaults() {
    setupFingerprintLock();
    SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
    editor.putBoolean("DOCK_DRAG_TO_DRAWER", true);
    editor.putBoolean("DOCK_SWIPE_TO_DRAWER", true);
    editor.putBoolean("FOR_OWNER_ONLY", false);
    editor.putInt("HOMEANIM", 1);
    Cursor cursor =
        DatabaseManager.instance
            .getPasswordDb()
            .rawQuery("SELECT * FROM passwordhide", null);
    // VALID_PASSWORD is true when passwordhide holds at least one row. The columns are never read;
    // only the row count matters.
    editor.putBoolean("VALID_PASSWORD", cursor.getCount() > 0);
    cursor.close();
    editor.apply();
  }

  /**
   * Recomputes label widths for folders and the drawer with HomeActivity's dpToPx. It flags a
   * notch, deletes the old CreateDB database, records the status height and adds a position column
   * to folderapps.
   */
  private final void migrateFolderColumns() {
    AppSettings prefs = AppSettings.INSTANCE;
    SharedPreferences.Editor editor = prefs.getPrefs().edit();
    int folderCols = prefs.getPrefs().getInt("FOLDERCLNNO", 3);
    int screenWidth = this.width;
    HomeActivity.Companion companion = HomeActivity.Companion;
    // Width per column is (width - 16 dp - 2 dp per gap, counting cols + 1 gaps) / cols. At
    // density 3 with width 1080 and 4 columns: (1080 - 48 - 30) / 4 = 250.
    editor.putInt(
        "FOLDERTXTWIDTH",
        (screenWidth - companion.dpToPx(16) - companion.dpToPx((folderCols + 1) * 2))
            / folderCols);
    int cols = prefs.getPrefs().getInt("COLUMNNO", 4);
    editor.putInt(
        "TXTWIDTH",
        (this.width - companion.dpToPx(16) - companion.dpToPx((cols + 1) * 2)) / cols);
    editor.putBoolean("HAVE_NOTCH", hasNotch());
    editor.putBoolean("REMEMBERPOSDRAWER", true);
    editor.putBoolean("FOLDERCLOSEONLAUNCH", false);
    editor.putBoolean("GESCLOSEONLAUNCH", false);
    editor.putBoolean("KEEPDRAWERBK", false);
    editor.apply();
    this.context.deleteDatabase("CreateDB");
    ContentValues values = new ContentValues();
    values.put("name", "statusHeight");
    values.put("value", getStatusHeight());
    DatabaseManager databaseManager = DatabaseManager.instance;
    databaseManager.getPasswordDb().insert("augutils", null, values);
    // SQLite's ALTER TABLE fails if the column already exists, and nothing here catches that. The
    // step that zeroes positions runs later, for stored versions below 39.
    databaseManager
        .getFolderDb()
        .execSQL("ALTER TABLE folderapps ADD COLUMN position INTEGER DEFAULT 0");
  }

  /**
   * Sets position to 0 on every folderapps row. Any failure is logged and swallowed, so migrate
   * continues.
   */
  private final void resetFolderAppPositions() {
    try {
      ContentValues values = new ContentValues();
      values.put("position", 0);
      DatabaseManager.instance
          .getFolderDb()
          .update("folderapps", values, null, null);
    } catch (Exception e) {
      ErrorLogger.instance.logError(e);
    }
  }

  /**
   * Splits single settings into the newer paired keys. BLACKSYSTEMDECOR feeds both the nav and
   * status decor keys, ISINVISNAV feeds ISINVISSTATUS, and SWIPE feeds both finger counts. It then
   * removes the old decor key and adds the locker background row.
   */
  private final void migrateSwipeAndLocker() {
    try {
      AppSettings prefs = AppSettings.INSTANCE;
      boolean blackDecor = prefs.getPrefs().getBoolean("BLACKSYSTEMDECOR", false);
      boolean invisNav = prefs.getPrefs().getBoolean("ISINVISNAV", true);
      boolean swipe = prefs.getPrefs().getBoolean("SWIPE", true);
      prefs
          .getPrefs()
          .edit()
          .putBoolean("BLACKSYSTEMDECORNAV", blackDecor)
          .putBoolean("BLACKSYSTEMDECORSTATUS", blackDecor)
          .putBoolean("ISINVISSTATUS", invisNav)
          .putBoolean("SWIPE_ONE_FINGER", swipe)
          .putBoolean("SWIPE_TWO_FINGER", swipe)
          .remove("BLACKSYSTEMDECOR")
          .apply();
      // If this insert or the preference reads throw, the error is logged and migrate moves on.
      DatabaseManager.instance
          .getPasswordDb()
          .execSQL("INSERT INTO augutils VALUES('defaultLockerBk','-32768');");
    } catch (Exception e) {
      ExceptionLog.logException(e);
    }
  }

  /**
   * Copies the stored locker color into the existing augutils row. It then rewrites each CURRENT
   * size from resolveCurrentSize so that every one is set explicitly.
   */
  private final void migrateCurrentSizes() {
    int lockerColor = AppSettings.INSTANCE.getPrefs().getInt("DEF_LOCKERBKCLR", -32768);
    try {
      DatabaseManager.instance
          .getPasswordDb()
          .execSQL(
              "UPDATE augutils SET value='"
                  + lockerColor
                  + "' WHERE name='defaultLockerBk'");
    } catch (Exception e) {
      ExceptionLog.logException(e);
    }
    AppSettings prefs = AppSettings.INSTANCE;
    SharedPreferences.Editor editor = prefs.getPrefs().edit();
    editor.putInt("DEF_LOCKERBKCLR", lockerColor);
    // Writing ADAPTIVE back with its own value, true when absent, turns a missing key into a
    // stored one.
    editor.putBoolean("ADAPTIVE", prefs.getPrefs().getBoolean("ADAPTIVE", true));
    // Each pair follows the same rule. For example, IMGHEIGHTCURRENT 0 with IMGVISIBLE false stays
    // 0, while with IMGVISIBLE true or missing it becomes IMGHEIGHT.
    editor.putInt("TXTSIZECURRENT", resolveCurrentSize("TXTSIZECURRENT", "TXTSIZE", "TXTVISIBLE"));
    editor.putInt("IMGHEIGHTCURRENT", resolveCurrentSize("IMGHEIGHTCURRENT", "IMGHEIGHT", "IMGVISIBLE"));
    editor.putInt("HOMETXTSIZECURRENT", resolveCurrentSize("HOMETXTSIZECURRENT", "HOMETXTSIZE", "HOMETXTVISIBLE"));
    editor.putInt("HOMEIMGHEIGHTCURRENT", resolveCurrentSize("HOMEIMGHEIGHTCURRENT", "HOMEIMGHEIGHT", "HOMEIMGVISIBLE"));
    editor.putInt("GESTXTSIZECURRENT", resolveCurrentSize("GESTXTSIZECURRENT", "GESTXTSIZE", "GESTXTVISIBLE"));
    editor.putInt("GESIMGHEIGHTCURRENT", resolveCurrentSize("GESIMGHEIGHTCURRENT", "GESIMGHEIGHT", "GESIMGVISIBLE"));
    editor.putInt("DOCKTXTSIZECURRENT", resolveCurrentSize("DOCKTXTSIZECURRENT", "DOCKTXTSIZE", "DOCKTXTVISIBLE"));
    editor.putInt("DOCKIMGHEIGHTCURRENT", resolveCurrentSize("DOCKIMGHEIGHTCURRENT", "DOCKIMGHEIGHT", "DOCKIMGVISIBLE"));
    editor.putInt("FOLDERTXTSIZECURRENT", resolveCurrentSize("FOLDERTXTSIZECURRENT", "FOLDERTXTSIZE", "FOLDERTXTVISIBLE"));
    editor.putInt("FOLDERIMGHEIGHTCURRENT", resolveCurrentSize("FOLDERIMGHEIGHTCURRENT", "FOLDERIMGHEIGHT", "FOLDERIMGVISIBLE"));
    editor.commit();
  }

  /**
   * Moves per-app drawer edits from the database into AppFileStore, deletes every preference whose
   * key starts with DIY, and turns animation on. The cache table and the edit table are dropped
   * either way.
   */
  private final void migrateDrawerEdits() {
    DatabaseManager databaseManager = DatabaseManager.instance;
    databaseManager.getViewDb().execSQL("DROP TABLE IF EXISTS app_cache_table");
    try {
      SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
      Cursor cursor =
          databaseManager.getViewDb().rawQuery("SELECT * FROM drawer_edit_table", null);
      while (cursor.moveToNext()) {
        // Columns are read by position: package, class, icon blob and label. pName and cName must
        // be non-null or the check throws and the catch logs it.
        String pName = cursor.getString(0);
        String cName = cursor.getString(1);
        byte[] iconBytes = cursor.getBlob(2);
        String label = cursor.getString(3);
        AppFileStore appFileStore = AppFileStore.INSTANCE;
        Intrinsics.checkNotNullExpressionValue(pName, "pName");
        Intrinsics.checkNotNullExpressionValue(cName, "cName");
        appFileStore.saveIconBytes(pName, cName, iconBytes);
        appFileStore.saveLabel(pName, cName, label);
      }
      cursor.close();
      // Matching keys are gathered first and then removed through the editor, so the map returned
      // by getAll is only read.
      ArrayList list = new ArrayList();
      Map all = AppSettings.INSTANCE.getPrefs().getAll();
      Intrinsics.checkNotNullExpressionValue(all, "sp.all");
      for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
        Object key = entry.getKey();
        Intrinsics.checkNotNullExpressionValue(key, "mutableEntry.key");
        if (StringsKt.startsWith((String) key, "DIY", false)) {
          Object duplicateKey = entry.getKey();
          Intrinsics.checkNotNullExpressionValue(duplicateKey, "mutableEntry.key");
          list.add(duplicateKey);
        }
      }
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        editor.remove((String) iterator.next());
      }
      editor.putBoolean("ANIMATION", true);
      editor.apply();
    } catch (Exception e) {
      ExceptionLog.logException(e);
    }
    // This drop sits outside the try, so the edit table is removed even when copying its rows
    // failed part way.
    DatabaseManager.instance
        .getViewDb()
        .execSQL("DROP TABLE IF EXISTS drawer_edit_table");
  }

  /**
   * getActivityInfo throws when the component is unknown. Any exception, not just a missing
   * package, is reported as not installed.
   */
  private final boolean isActivityInstalled(String packageName, String className) {
    try {
      this.context
          .getPackageManager()
          .getActivityInfo(new ComponentName(packageName, className), 0);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Drops the two widget tables in WidgetDB. It then turns each row of quick into a saved item on
   * page -1, row 0, sized one by one, and finally drops quick.
   */
  private final void migrateQuickShortcuts() {
    SQLiteDatabase database =
        this.context.openOrCreateDatabase("WidgetDB", 0, null);
    database.execSQL("DROP TABLE IF EXISTS widgetdrawer");
    database.execSQL("DROP TABLE IF EXISTS widgetmain");
    database.close();
    // One ItemInfo is reused for every saved row. Only the fields set inside the loop change
    // between saves.
    ItemInfo item = new ItemInfo();
    item.setPageId(-1);
    item.setCellY(0);
    item.setSpanX(1);
    item.setSpanY(1);
    item.setLabel(AppSettings.INSTANCE.getBracketBang());
    item.setCurrentIconBytes(null);
    item.setIntentUri("");
    item.setIconBytes(null);
    Cursor cursor = DatabaseManager.instance.getViewDb().rawQuery("SELECT * FROM quick", null);
    Intrinsics.checkNotNullExpressionValue(cursor, "cursor");
    if (CursorChecks.isNotEmpty(cursor)) {
      while (cursor.moveToNext()) {
        // The id goes back to 0 before each save, because the same object carries the previous
        // row's values.
        item.setId(0);
        String idText = cursor.getString(0);
        Intrinsics.checkNotNullExpressionValue(idText, "cursor.getString(0)");
        // The cell column is the number after the first five characters, minus one. A value ending
        // in 3 after those five gives cellX 2, and non-digits make Integer.valueOf throw.
        String number = idText.substring(5);
        Intrinsics.checkNotNullExpressionValue(
            number, "this as java.lang.String).substring(startIndex)");
        item.setCellX(Integer.valueOf(number).intValue() - 1);
        item.setPackageName(cursor.getString(1));
        item.setClassName(cursor.getString(2));
        ItemDao.INSTANCE.saveItem(item);
      }
    }
    cursor.close();
    DatabaseManager.instance.getViewDb().execSQL("DROP TABLE IF EXISTS quick");
  }

  /**
   * Files are moved only while Environment reports external storage as mounted. Otherwise nothing
   * happens and no flag is set.
   */
  private final void moveStorageFiles() {
    if (!Intrinsics.areEqual(Environment.getExternalStorageState(), "mounted")) return;
    moveAppDataFile();
    moveUserImages();
  }

  /**
   * Moves the gesture library file from external app storage into internal files. When no such
   * file exists, gestures are migrated instead.
   */
  private final void moveAppDataFile() {
    File externalFilesDir = this.context.getExternalFilesDir(null);
    Intrinsics.checkNotNull(externalFilesDir);
    String path =
        Intrinsics.stringPlus(externalFilesDir.toString(), StoragePaths.instance.getGestureLibraryPath());
    File file = new File(path);
    if (file.exists()) {
      try {
        File filesDir = this.context.getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir, "mContext.filesDir");
        moveFile(file, filesDir);
        // The flag is set only after a successful move. Without it, moveFilesIfNeeded keeps
        // retrying on every launch where the version is unchanged.
        AppSettings.INSTANCE.getPrefs()
            .edit()
            .putBoolean("addExistingFilesToNewStorage", true)
            .apply();
      } catch (Exception e) {
      }
    } else {
      HomeActivity.Companion.migrateGesturesIfNeeded();
    }
  }

  /**
   * Moves the ownerimg and guestimg files into internal storage. Each move fails silently on its
   * own, so one failure does not stop the other.
   */
  private final void moveUserImages() {
    File externalFilesDir = this.context.getExternalFilesDir(null);
    Intrinsics.checkNotNull(externalFilesDir);
    String ownerPath =
        Intrinsics.stringPlus(externalFilesDir.toString(), "/ownerimg");
    File ownerFile = new File(ownerPath);
    if (ownerFile.exists()) {
      try {
        File filesDir = this.context.getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir, "mContext.filesDir");
        moveFile(ownerFile, filesDir);
      } catch (Exception e) {
      }
    }
    File guestDir = this.context.getExternalFilesDir(null);
    Intrinsics.checkNotNull(guestDir);
    String guestPath =
        Intrinsics.stringPlus(guestDir.toString(), "/guestimg");
    File guestFile = new File(guestPath);
    if (guestFile.exists()) {
      try {
        File filesDir = this.context.getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir, "mContext.filesDir");
        moveFile(guestFile, filesDir);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Chooses a default dialer from the apps that handle DIAL and stores the system default SMS
   * package. It then writes unread-badge defaults, with badge radii scaled from each area's icon
   * height.
   */
  private final void setDefaultApps() {
    Intent intent = new Intent("android.intent.action.DIAL");
    intent.addCategory("android.intent.category.DEFAULT");
    List<String> list = queryPackageNames(intent);
    Iterator<String> iterator = list.iterator();
    String dialer;
    String brandLower;
    // Prefer a stock or brand dialer; otherwise fall back to the first one found.
    do {
      if (!iterator.hasNext()) {
        dialer = null;
        break;
      }
      dialer = iterator.next();
      // The first package containing com.android ends the search at once. Otherwise the loop goes
      // on until a package contains the lowercased Build.BRAND.
      if (StringsKt.contains(dialer, "com.android", false)) break;
      String brand = Build.BRAND;
      Intrinsics.checkNotNullExpressionValue(brand, "BRAND");
      brandLower = brand.toLowerCase();
      Intrinsics.checkNotNullExpressionValue(brandLower, "this as java.lang.String).toLowerCase()");
    } while (!StringsKt.contains(dialer, brandLower, false));
    AppSettings prefs = AppSettings.INSTANCE;
    SharedPreferences.Editor editor = prefs.getPrefs().edit();
    // Example: with candidates x.dial and y.phone, neither matching, dialer ends null and x.dial,
    // the first entry, is stored. With no candidates, DEFAULTDIALLER is left untouched.
    if (dialer != null) {
      editor.putString("DEFAULTDIALLER", dialer);
    } else if (!list.isEmpty()) {
      editor.putString("DEFAULTDIALLER", list.get(0));
    }
    // getDefaultSmsPackage can return null. In that case DEFAULTMESSAGE stays as it was, and
    // initializeDefaults then falls back to the search shortcut.
    String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this.context);
    if (defaultSmsPackage != null) {
      editor.putString("DEFAULTMESSAGE", defaultSmsPackage);
    }
    editor.putBoolean("UNREADCOUNT_com.google.android.gm", false);
    editor.putBoolean("UNREADCOUNT_com.whatsapp", false);
    // Each radius is derived from the icon height currently stored for that area, defaulting to
    // 50. So this must run after the grid layouts have committed their heights.
    editor.putInt("UNREADBADGEAPPDRAWERRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(prefs.getPrefs().getInt("IMGHEIGHT", 50)));
    editor.putInt("UNREADBADGEGESITEMRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(prefs.getPrefs().getInt("GESIMGHEIGHT", 50)));
    editor.putInt("UNREADBADGEFOLDERRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(prefs.getPrefs().getInt("FOLDERIMGHEIGHT", 50)));
    editor.putInt("UNREADBADGEDOCKRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(prefs.getPrefs().getInt("DOCKIMGHEIGHT", 50)));
    editor.putInt("UNREADBADGEDRAGLAYERRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(prefs.getPrefs().getInt("HOMEIMGHEIGHT", 50)));
    editor.putInt("UNREADBADGEBKCLR", -65536);
    editor.putInt("UNREADBADGECORNER", 2);
    editor.putInt("UNREADBADGESIZE", 4);
    editor.putInt("UNREADBADGESTROKECLR", 1677721600);
    editor.putInt("UNREADBADGETEXTCLR", -1);
    editor.putInt("UNREADBADGESTYLE", 1);
    editor.putInt("UNREADBADGECORNERRADIUS", 4);
    editor.putBoolean("UNREADBADGEAPPDRAWER", true);
    editor.putBoolean("UNREADBADGEDOCK", true);
    editor.putBoolean("UNREADBADGEHOME", true);
    editor.putBoolean("UNREADBADGEFOLDER", true);
    editor.putBoolean("UNREADBADGEGESITEM", true);
    editor.commit();
  }

  /**
   * Runs on a first install. It empties the lock, password, folder, swipe and view tables, then
   * computes and writes every layout and color default. It seeds the lock, theme and augutils
   * rows, places up to five shortcuts and sets the default gestures.
   */
  private final void initializeDefaults() {
    DatabaseManager databaseManager = DatabaseManager.instance;
    databaseManager.getPasswordDb().execSQL("DELETE FROM passwordpattern");
    databaseManager.getPasswordDb().execSQL("DELETE FROM augutils");
    databaseManager.getPasswordDb().execSQL("DELETE FROM theme");
    databaseManager.getLockDb().execSQL("DELETE FROM locked");
    databaseManager.getLockDb().execSQL("DELETE FROM owner");
    databaseManager.getFolderDb().execSQL("DELETE FROM folder");
    databaseManager.getFolderDb().execSQL("DELETE FROM folderapps");
    databaseManager.getSwipeDb().execSQL("DELETE FROM swipe");
    databaseManager.getViewDb().execSQL("DELETE FROM drag_drop_folder_table");
    databaseManager.getViewDb().execSQL("DELETE FROM page_table");
    // The navigation bar height is counted only in landscape. In portrait it is stored as 0 and
    // ISNAVINDISP is false.
    boolean landscape = HomeActivity.Companion.isLandscape();
    AppSettings prefs = AppSettings.INSTANCE;
    SharedPreferences.Editor editor = prefs.getPrefs().edit();
    editor.putString("VERSION", this.context.getString(R.string.version_code));
    int navHeight;
    if (landscape) {
      navHeight = getNavBarHeight();
    } else {
      navHeight = 0;
    }
    editor.putInt("NAVHEIGHT", navHeight);
    editor.putBoolean("ISNAVINDISP", landscape);
    editor.putBoolean("HAVE_NOTCH", hasNotch());
    editor.putBoolean("REMEMBERPOSDRAWER", true);
    // The lock bottom offset is 10 dp above whatever navigation height was chosen: 30 pixels in
    // portrait at density 3.
    editor.putInt("LOCKBOTTOM", dpToPx(10) + navHeight);
    int statusBar = getStatusBarHeight();
    editor.putInt("STATUSHEIGHT", statusBar);
    editor.putInt("WIDTH", this.width);
    editor.putInt("HEIGHT", this.height);
    editor.putInt("DPVAL", dpToPx(1));
    // The install time is written only when none is stored, so running this again keeps the first
    // timestamp.
    if (prefs.getPrefs().getLong("INSTALLTIMEMLS", 0L) == 0L) {
      editor.putLong("INSTALLTIMEMLS", System.currentTimeMillis());
      editor.putBoolean("BECOMEFREE", false);
    }
    editor.putInt("HEIGHTONECELL", dpToPx(40));
    editor.putInt("WIDTHONECELL", this.width / 4);
    editor.putInt("WIDTHTOFPAGE", this.width);
    int[] grid = computeGridDimensions();
    int rows = grid[0];
    int cols = grid[1];
    int usableWidth = this.width - dpToPx(16);
    // The page height removes the nav and status bars and 74 dp. At density 3 with height 2340 and
    // status 72: 2340 - 0 - 72 - 222 = 2046.
    int pageHeight = this.height - navHeight - statusBar - dpToPx(74);
    editor.putInt("HEIGHTOFPAGE", pageHeight);
    // Traced with 6 rows: (2046 - 30) / 6 = 336 per cell. Then cellUnit is 33, the image is 165
    // and the text height is 171, with the text size fitted to 99.
    int cellHeight = (pageHeight - dpToPx((rows - 1) * 2)) / rows;
    int cellUnit = cellHeight / 10;
    int imgHeight = cellUnit * 5;
    int txtHeight = cellHeight - imgHeight;
    int txtSize = fitTextSize(cellUnit * 3);
    // With width 1080 and 5 columns: usable 1032, minus 24 for gaps, gives 1008 / 5 = 201 pixels
    // per cell.
    int cellWidth = (usableWidth - dpToPx((cols - 1) * 2)) / cols;
    editor.putInt("IMGHEIGHT", imgHeight);
    editor.putInt("IMGHEIGHTCURRENT", imgHeight);
    editor.putInt("TXTHEIGHT", txtHeight);
    editor.putInt("TXTWIDTH", cellWidth);
    editor.putInt("TXTSIZE", txtSize);
    editor.putInt("TXTSIZECURRENT", txtSize);
    editor.putInt("TXTCLR", -1);
    editor.putInt("COLUMNNO", cols);
    editor.putInt("ROWNO", rows);
    editor.putString("OWNERNAME", this.context.getString(R.string.owner));
    editor.putString("GUESTNAME", this.context.getString(R.string.guest));
    editor.putInt("HIDEDIMGHEIGHT", imgHeight);
    editor.putInt("HIDEDTXTWIDTH", cellWidth);
    editor.putInt("HIDEDTXTHEIGHT", txtHeight);
    editor.putInt("HIDEDTXTSIZE", txtSize);
    editor.putInt("HIDEDCLNNO", cols);
    // Folders start with the drawer's width, text size, icon height and column count. Their
    // computed sizes are committed separately.
    layoutFolderGrid(usableWidth, txtSize, imgHeight, cols);
    editor.putInt("FOLDERTXTWIDTH", cellWidth);
    editor.putInt("FOLDERCLNNO", cols);
    editor.putInt("FOLDERPOS", 3);
    editor.putInt("FOLDERICONCOLR", -16777216);
    editor.putInt("FOLDERTITLECLR", -16777216);
    editor.putInt("FOLDERICCLR", -1761607681);
    // Adding back 16 dp gives the full screen width. The gesture strip is laid out as five columns
    // of it.
    int gestureWidth = usableWidth + dpToPx(16);
    // At width 1080 and density 3: (1080 - 24) / 5 / 10 = 21. That gives a text budget of 63 and
    // an icon height of 126.
    int gestureUnit = (gestureWidth - dpToPx(8)) / 5 / 10;
    layoutGestureGrid(fitTextSize(gestureUnit * 3), gestureUnit * 6);
    editor.putInt("GESTXTWIDTH", gestureWidth / 5);
    editor.putInt("GESCOLUMNNO", 2);
    editor.putInt("GESTXTCLR", -1);
    editor.putInt("HOMEGESWIDTH", dpToPx(5));
    editor.putInt("DALERTTITLECLR", -16777216);
    editor.putInt("DALERTTXTCLR", -16777216);
    editor.putInt("DALERTBTNCLR", -16777216);
    editor.putInt("DALERTICCLR", -16777216);
    editor.putInt("DALERTTHEME", R.style.AppThemeforPrefW);
    editor.putInt("DALERTBKCLR", -394759);
    editor.putInt("ALERTTITLECLR", -32768);
    editor.putInt("ALERTTXTCLR", -16777216);
    editor.putInt("ALERTBTNCLR", -15623962);
    editor.putInt("ALERTICCLR", -16777216);
    editor.putInt("ALERTTHEME", R.style.AppThemeforPrefW);
    editor.putInt("ALERTBKCLR", -1);
    editor.putInt("DRAWERCLR", 16777215);
    editor.putInt("BACKALPHAWALL", 50);
    editor.putBoolean("CARDBKGRND", false);
    editor.putInt("CARDBKGRNDCLR", -1);
    editor.putInt("APPSCOLR", -1);
    editor.putBoolean("SHOWSTATUS", true);
    editor.putBoolean("VIBRATEPATTERN", false);
    editor.putInt("ICONCOLR", -16777216);
    editor.putBoolean("CUSTOMHDRAWER", false);
    editor.putBoolean("HIDEDOPENGEST", true);
    editor.putBoolean("HIDEDOPENSWIPE", true);
    editor.putBoolean("HIDEDSHOWWIDGET", false);
    editor.putBoolean("SHOWMENUBAR", true);
    editor.putBoolean("SWIPEDOWNTOCLOSEDRWER", true);
    editor.putBoolean("FASTSCROLLVERTICAL", true);
    editor.putInt("HOMEANIM", 1);
    editor.putInt("VIEWSTYLE", 0);
    editor.putInt("PAGEANIM", 0);
    editor.putInt("MAINHOMEPAGE", 0);
    editor.putBoolean("ANIMATION", true);
    editor.putBoolean("HOMEFULLGESTURE", true);
    editor.putBoolean("SWIPE_ONE_FINGER", true);
    editor.putBoolean("SWIPE_TWO_FINGER", true);
    editor.putBoolean("ADDED_VALUES", true);
    editor.putBoolean("ADDNEWAPPSTOHOME", true);
    editor.putBoolean("ADAPTIVE", true);
    editor.putInt("DEF_LOCKERBKCLR", -32768);
    editor.commit();
    // The commit above must come first, because configureDock, layoutHomeScreen and setDefaultApps
    // each read committed values such as DOCKITEMSNO, NAVHEIGHT, STATUSHEIGHT and IMGHEIGHT.
    configureDock();
    layoutHomeScreen();
    setDefaultApps();
    databaseManager.getLockDb().execSQL("INSERT INTO locked VALUES(0);");
    databaseManager.getLockDb().execSQL("INSERT INTO owner VALUES(0);");
    databaseManager.getPasswordDb().execSQL("INSERT INTO passwordpattern VALUES(0,0);");
    // The theme row stores 1, 0 and the lock bottom offset computed above.
    databaseManager.getPasswordDb().execSQL(
        "INSERT INTO theme VALUES(1,0," + (navHeight + dpToPx(10)) + ");");
    ContentValues values = new ContentValues();
    values.put("name", "statusHeight");
    values.put("value", statusBar);
    databaseManager.getPasswordDb().insert("augutils", null, values);
    databaseManager.getPasswordDb().execSQL("INSERT INTO augutils VALUES('defaultLockerBk','-32768');");
    // One item is reused for each default shortcut on page -1, row 0, in cells 0 to 4. Each is
    // saved only when its activity is installed, and the id is reset before each later save.
    ItemInfo item = new ItemInfo();
    item.setPageId(-1);
    item.setCellY(0);
    item.setCellX(0);
    item.setSpanX(1);
    item.setSpanY(1);
    item.setPackageName("com.google.android.gm");
    item.setClassName("com.google.android.gm.ConversationListActivityGmail");
    item.setLabel(prefs.getBracketBang());
    item.setCurrentIconBytes(null);
    item.setIntentUri("");
    item.setIconBytes(null);
    String pkg = item.getPackageName();
    Intrinsics.checkNotNull(pkg);
    String cls = item.getClassName();
    Intrinsics.checkNotNull(cls);
    if (isActivityInstalled(pkg, cls)) ItemDao.INSTANCE.saveItem(item);
    item.setCellX(1);
    item.setId(0);
    item.setPackageName("com.google.android.apps.maps");
    item.setClassName("com.google.android.maps.MapsActivity");
    item.setLabel(prefs.getBracketBang());
    String mapsPkg = item.getPackageName();
    Intrinsics.checkNotNull(mapsPkg);
    String mapsCls = item.getClassName();
    Intrinsics.checkNotNull(mapsCls);
    if (isActivityInstalled(mapsPkg, mapsCls)) ItemDao.INSTANCE.saveItem(item);
    item.setCellX(2);
    item.setId(0);
    item.setPackageName("com.android.vending");
    item.setClassName("com.android.vending.AssetBrowserActivity");
    item.setLabel(prefs.getBracketBang());
    String vendingPkg = item.getPackageName();
    Intrinsics.checkNotNull(vendingPkg);
    String vendingCls = item.getClassName();
    Intrinsics.checkNotNull(vendingCls);
    if (isActivityInstalled(vendingPkg, vendingCls)) ItemDao.INSTANCE.saveItem(item);
    // The message and dialer slots use the stored package's launch component. A package without a
    // launch intent makes checkNotNull throw, and the empty catch then skips every remaining slot.
    try {
      if (prefs.getPrefs().getString("DEFAULTMESSAGE", null) != null) {
        item.setCellX(3);
        item.setId(0);
        item.setPackageName(prefs.getPrefs().getString("DEFAULTMESSAGE", null));
        PackageManager packageManager = this.context.getPackageManager();
        String messagePackage = prefs.getPrefs().getString("DEFAULTMESSAGE", null);
        Intrinsics.checkNotNull(messagePackage);
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(messagePackage);
        Intrinsics.checkNotNull(launchIntentForPackage);
        ComponentName component = launchIntentForPackage.getComponent();
        Intrinsics.checkNotNull(component);
        item.setClassName(component.getClassName());
      } else {
        item.setCellX(3);
        item.setId(0);
        item.setPackageName("com.google.android.googlequicksearchbox");
        item.setClassName("com.google.android.googlequicksearchbox.SearchActivity");
      }
      item.setLabel(prefs.getBracketBang());
      String searchPkg = item.getPackageName();
      Intrinsics.checkNotNull(searchPkg);
      String searchCls = item.getClassName();
      Intrinsics.checkNotNull(searchCls);
      if (isActivityInstalled(searchPkg, searchCls)) ItemDao.INSTANCE.saveItem(item);
      // DEFAULTDIALLER was just written by setDefaultApps, so this normally takes the dialer
      // branch. The alternative branch applies only when no DIAL handler was found.
      if (prefs.getPrefs().getString("DEFAULTDIALLER", null) != null) {
        item.setCellX(4);
        item.setId(0);
        item.setPackageName(prefs.getPrefs().getString("DEFAULTDIALLER", null));
        PackageManager packageManager = this.context.getPackageManager();
        String dialerPackage = prefs.getPrefs().getString("DEFAULTDIALLER", null);
        Intrinsics.checkNotNull(dialerPackage);
        Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(dialerPackage);
        Intrinsics.checkNotNull(launchIntentForPackage);
        ComponentName component = launchIntentForPackage.getComponent();
        Intrinsics.checkNotNull(component);
        item.setClassName(component.getClassName());
      } else {
        item.setCellX(4);
        item.setId(0);
        item.setPackageName("com.google.android.youtube");
        item.setClassName("com.google.android.youtube.app.honeycomb.Shell$HomeActivity");
      }
      item.setLabel(prefs.getBracketBang());
      String dialerPkg = item.getPackageName();
      Intrinsics.checkNotNull(dialerPkg);
      String dialerCls = item.getClassName();
      Intrinsics.checkNotNull(dialerCls);
      if (isActivityInstalled(dialerPkg, dialerCls)) ItemDao.INSTANCE.saveItem(item);
    } catch (Exception e) {
    }
    // The gesture labels come from string resources. The matching swipe rows below must agree with
    // these action names.
    AppSettings.INSTANCE.getPrefs()
        .edit()
        .putString("longclickcna", "g.app.gl.al.OPTIONS")
        .putString("longclick", this.context.getString(R.string.show_option))
        .putString("swipeupcna", "g.app.gl.al.HomeActivity.AllApps")
        .putString("swipeup", this.context.getString(R.string.app_drawer))
        .putString("swipeleftcna", "g.app.gl.al.SWIPEPAGETOLEFT")
        .putString("swipeleft", this.context.getString(R.string.page_left))
        .putString("swiperightcna", "g.app.gl.al.SWIPEPAGETORIGHT")
        .putString("swiperight", this.context.getString(R.string.page_right))
        .putBoolean("DoubleLongSwipe", true)
        .commit();
    databaseManager.getSwipeDb().execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');");
    databaseManager.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swipeup','g.app.gl.al','g.app.gl.al.HomeActivity.AllApps');");
    databaseManager.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swipeleft','g.app.gl.al','g.app.gl.al.SWIPEPAGETOLEFT');");
    databaseManager.getSwipeDb().execSQL("INSERT INTO swipe VALUES('swiperight','g.app.gl.al','g.app.gl.al.SWIPEPAGETORIGHT');");
    // initPreferenceDefaults runs last, after the augutils rows above, and adds the fingerprint
    // and password flags.
    HomeActivity.Companion.migrateGesturesIfNeeded();
    ItemDao.INSTANCE.createPage();
    initPreferenceDefaults();
  }

  /**
   * Converts the screen size to millimetres, since unit 5 is COMPLEX_UNIT_MM, and buckets it into
   * rows and columns.
   */
  private final int[] computeGridDimensions() {
    DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
    int cols = 5;
    float unitSize = TypedValue.applyDimension(5, 1.0F, displayMetrics);
    int heightUnits = (int) (this.height / unitSize);
    int widthUnits = (int) (this.width / unitSize);
    // Height buckets: up to 80 mm gives 4 rows, 110 gives 5, 150 gives 6, 180 gives 7, and
    // anything larger gives 8.
    int rows = heightUnits <= 80 ? 4 : heightUnits <= 110 ? 5 : heightUnits <= 150 ? 6 : heightUnits <= 180 ? 7 : 8;
    // Width buckets: up to 50 mm gives 3 columns, 70 gives 4, 90 keeps 5, 110 gives 6, and
    // anything wider gives 7. A 65 by 140 mm screen gets 6 rows and 4 columns.
    if (widthUnits <= 50) {
      cols = 3;
    } else if (widthUnits <= 70) {
      cols = 4;
    } else if (widthUnits > 90) {
      cols = widthUnits <= 110 ? 6 : 7;
    }
    return new int[] { rows, cols };
  }

  // Returns true when no earlier values exist; otherwise records what the old CreateDB held.
  private final boolean checkLegacyDatabase() {
    AppSettings prefs = AppSettings.INSTANCE;
    // -10 is the missing-key sentinel. Any negative stored height is treated like no earlier
    // install.
    int statusHeight = prefs.getPrefs().getInt("STATUSHEIGHT", -10);
    if (statusHeight < 0) return true;
    SharedPreferences.Editor editor = prefs.getPrefs().edit();
    SQLiteDatabase database = this.context.openOrCreateDatabase("CreateDB", 0, null);
    Cursor cursor = database.rawQuery("SELECT * FROM createla", null);
    int count = cursor.getCount();
    cursor.close();
    database.close();
    // One or more rows mark values as added, and two or more also mark gestures. A single row
    // leaves ADDED_GESTURES false, so migrate then runs the gesture migration.
    editor.putBoolean("ADDED_VALUES", count > 0);
    editor.putBoolean("ADDED_GESTURES", count > 1);
    editor.commit();
    return false;
  }

  /**
   * Lays out the dock for one more item than DOCKITEMSNO holds, using 4 when it is missing. It
   * writes the sizes, a DOCKBK background with rounded corners and margins, and the new count.
   */
  private final void configureDock() {
    AppSettings prefs = AppSettings.INSTANCE;
    SharedPreferences.Editor editor = prefs.getPrefs().edit();
    int dockSpace = dpToPx(75);
    // Six tenths of the 75 dp dock space go to the icon. At density 3: 225 / 10 * 6 = 132, leaving
    // 93 for the fitted text.
    int imgBudget = dockSpace / 10 * 6;
    int itemCount = prefs.getPrefs().getInt("DOCKITEMSNO", 4) + 1;
    int txtSize = fitTextSize(dockSpace - imgBudget);
    int[] dock =
        LayoutSizer.instance.computeColumnSizes(this.width, itemCount, dpToPx(80), imgBudget);
    int candidate = dock[2];
    int imgHeight = dock[3];
    int txtHeight = dock[4];
    if (candidate <= txtSize) txtSize = candidate;
    editor.putInt("DOCKTXTHEIGHT", txtHeight);
    editor.putInt("DOCKIMGHEIGHT", imgHeight);
    editor.putInt("DOCKIMGHEIGHTCURRENT", imgHeight);
    editor.putInt("DOCKTXTSIZE", txtSize);
    int dockHeight = imgHeight + txtHeight + dpToPx(10);
    editor.putInt("DOCKHEIGHT", dockHeight);
    editor.putInt("DOCKTXTSIZECURRENT", txtSize);
    editor.putInt("DOCKTXTWIDTH", dock[5]);
    editor.putInt("DOCKTXTCLR", -1);
    // Corners are a quarter of the dock height. For example, a dock height of 252 gives a corner
    // of 63.
    int corner = dockHeight / 4;
    editor.putInt("DOCKBKstrokesize", dpToPx(1))
        .putInt("DOCKBKrighttop", corner)
        .putInt("DOCKBKrightbottom", corner)
        .putInt("DOCKBKlefttop", corner)
        .putInt("DOCKBKleftbottom", corner)
        .putInt("DOCKBKstrokeclr", 1073741824)
        .putInt("DOCKBKbkclr", 1090519039)
        .putBoolean("DOCKBKmtop", true)
        .putBoolean("DOCKBKmbottom", true)
        .putBoolean("DOCKBKmright", true)
        .putBoolean("DOCKBKmleft", true)
        .putBoolean("DOCKBKdrawnavbar", isNavBarVisible());
    editor.putInt("DOCKITEMSNO", itemCount);
    editor.commit();
  }

  /**
   * Unit 1 is COMPLEX_UNIT_DIP. The result is rounded up, so 1 dp at density 2.625 becomes 3
   * pixels.
   */
  private final int dpToPx(int dp) {
    return (int)
        Math.ceil(
            TypedValue.applyDimension(1, dp, this.context.getResources().getDisplayMetrics()));
  }

  /**
   * Retries the storage move on launches with an unchanged version, until moveAppDataFile sets the
   * flag.
   */
  private final void moveFilesIfNeeded() {
    if (!AppSettings.INSTANCE.getPrefs().getBoolean("addExistingFilesToNewStorage", false)) {
      moveStorageFiles();
    }
  }

  /**
   * Sets both fingerprint flags and inserts a matching augutils row. Below API 23 they are false,
   * from 23 to 27 they depend on detected hardware, and from 28 on they are true without a check.
   */
  private final void setupFingerprintLock() {
    int sdk = Build.VERSION.SDK_INT;
    String fingerQuery = "INSERT INTO augutils VALUES('finger','false');";
    SQLiteDatabase database;
    if (sdk >= 23) {
      if (sdk < 28) {
        FingerprintManager manager = getFingerprintManager();
        if (manager == null || !manager.isHardwareDetected()) {
          AppSettings.INSTANCE.getPrefs()
              .edit()
              .putBoolean("FINGER_SENSOR_AVAILABLE", false)
              .putBoolean("FINGER_LOCK", false)
              .commit();
          database = DatabaseManager.instance.getPasswordDb();
        } else {
          AppSettings.INSTANCE.getPrefs()
              .edit()
              .putBoolean("FINGER_SENSOR_AVAILABLE", true)
              .putBoolean("FINGER_LOCK", true)
              .commit();
          database = DatabaseManager.instance.getPasswordDb();
          fingerQuery = "INSERT INTO augutils VALUES('finger','true');";
        }
      } else {
        AppSettings.INSTANCE.getPrefs()
            .edit()
            .putBoolean("FINGER_SENSOR_AVAILABLE", true)
            .putBoolean("FINGER_LOCK", true)
            .commit();
        database = DatabaseManager.instance.getPasswordDb();
        fingerQuery = "INSERT INTO augutils VALUES('finger','true');";
      }
    } else {
      AppSettings.INSTANCE.getPrefs()
          .edit()
          .putBoolean("FINGER_SENSOR_AVAILABLE", false)
          .putBoolean("FINGER_LOCK", false)
          .commit();
      database = DatabaseManager.instance.getPasswordDb();
    }
    database.execSQL(fingerQuery);
  }

  /**
   * Returns the base size, or 50 if missing, when the current value is missing or the visibility
   * flag is true or missing. Otherwise it keeps the current value.
   */
  private final int resolveCurrentSize(String currentKey, String sizeKey, String visibleKey) {
    AppSettings prefs = AppSettings.INSTANCE;
    int current = prefs.getPrefs().getInt(currentKey, -1);
    return current == -1 || prefs.getPrefs().getBoolean(visibleKey, true)
        ? prefs.getPrefs().getInt(sizeKey, 50)
        : current;
  }

  /**
   * Falls back to 80 dp while no dock height is stored.
   */
  private final int getDockHeight() {
    return AppSettings.INSTANCE.getPrefs().getInt("DOCKHEIGHT", dpToPx(80));
  }

  /**
   * On API 23 the manager is requested without checking the fingerprint feature. Above 23 the
   * feature must be declared, otherwise null is returned.
   */
  private final FingerprintManager getFingerprintManager() {
    int sdk = Build.VERSION.SDK_INT;
    if (sdk == 23 || sdk > 23 && this.context.getPackageManager().hasSystemFeature("android.hardware.fingerprint")) {
      return this.context.getSystemService(FingerprintManager.class);
    }
    return null;
  }

  /**
   * Prefers the stored height, which is 0 in portrait after a first run. The system dimension is
   * only the default when no key exists.
   */
  private final int getNavHeight() {
    return AppSettings.INSTANCE.getPrefs().getInt("NAVHEIGHT", getNavBarHeight());
  }

  /**
   * Returns one package name per resolved activity in resolution order. A package with several
   * matching activities appears more than once.
   */
  private final List<String> queryPackageNames(Intent intent) {
    ArrayList<String> list = new ArrayList<>();
    List<ResolveInfo> resolveInfos = this.context
        .getPackageManager()
        .queryIntentActivities(intent, 0);
    Intrinsics.checkNotNullExpressionValue(
        resolveInfos, "mContext.packageManager.…tentActivities(intent, 0)");
    for (ResolveInfo info : resolveInfos) {
      list.add(info.activityInfo.packageName);
    }
    return list;
  }

  private final int getStatusHeight() {
    return AppSettings.INSTANCE.getPrefs().getInt("STATUSHEIGHT", getStatusBarHeight());
  }

  /**
   * A status bar taller than 25 dp is counted as a notch. For example, 30 dp returns true.
   */
  private final boolean hasNotch() {
    return getStatusBarHeight() > dpToPx(25);
  }

  private final boolean isNavBarVisible() {
    return AppSettings.INSTANCE.getPrefs().getBoolean("ISNAVINDISP", false);
  }

  // Moves source into destDir; if a file of that name is already there, only deletes source.
  private final void moveFile(File source, File destDir) throws IOException {
    File target = new File(destDir, source.getName());
    // An existing target is kept and the source is deleted, so the copy already in internal
    // storage wins.
    if (target.exists()) {
      source.delete();
      return;
    }
    FileChannel input = null;
    FileChannel output = null;
    try {
      output = new FileOutputStream(target).getChannel();
      input = new FileInputStream(source).getChannel();
      Intrinsics.checkNotNull(input);
      // A single transferTo call copies from offset 0 for the source's full size. The source is
      // deleted only after that call returns.
      input.transferTo(0L, input.size(), output);
      input.close();
      source.delete();
    } catch (FileNotFoundException ex) {
      ErrorLogger.instance.logError(ex);
    } finally {
      if (input != null) input.close();
      if (output != null) output.close();
    }
  }

  /**
   * Returns 0 when the platform has no navigation_bar_height dimension.
   */
  private final int getNavBarHeight() {
    Resources resources = this.context.getResources();
    int identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    return identifier > 0 ? resources.getDimensionPixelSize(identifier) : 0;
  }

  /**
   * Lays out the app drawer grid within the height left after the status bar, reserved strip and
   * navigation bar. The text size is capped the same way as on the home grid.
   */
  private final void layoutMainGrid(int textSize, int gridWidth, int imgHeight) {
    LayoutSizer layoutSizer = LayoutSizer.instance;
    int statusHeight = getStatusHeight();
    AppSettings prefs = AppSettings.INSTANCE;
    // This height excludes the status bar, the reserved height and the navigation bar. ROWNO and
    // COLUMNNO default to 5 and 4.
    int[] sizes =
        layoutSizer.computeGridSizes(
            this.height - (statusHeight + dpToPx(prefs.getDrawerReservedHeight()) + getNavHeight()),
            gridWidth,
            prefs.getPrefs().getInt("ROWNO", 5),
            prefs.getPrefs().getInt("COLUMNNO", 4),
            imgHeight);
    int candidate = sizes[2] - 1 - 1;
    int imgH = sizes[3];
    int txtHeight = sizes[4];
    int finalSize = candidate <= textSize ? candidate : textSize;
    prefs.getPrefs()
        .edit()
        .putInt("TXTHEIGHT", txtHeight)
        .putInt("TXTWIDTH", sizes[5])
        .putInt("IMGHEIGHT", imgH)
        .putInt("TXTSIZE", finalSize)
        .commit();
  }

  /**
   * Sizes folder cells for the given width and column count. The text size is capped at
   * LayoutSizer's third value less two, and each CURRENT key is written too.
   */
  private final void layoutFolderGrid(int gridWidth, int textSize, int imgHeight, int cols) {
    int[] sizes = LayoutSizer.instance.computeFolderSizes(gridWidth, cols, imgHeight);
    int candidate = sizes[2] - 1 - 1;
    int imgH = sizes[3];
    int txtHeight = sizes[4];
    if (candidate <= textSize) textSize = candidate;
    AppSettings.INSTANCE.getPrefs()
        .edit()
        .putInt("FOLDERTXTHEIGHT", txtHeight)
        .putInt("FOLDERIMGHEIGHT", imgH)
        .putInt("FOLDERIMGHEIGHTCURRENT", imgH)
        .putInt("FOLDERTXTSIZE", textSize)
        .putInt("FOLDERTXTSIZECURRENT", textSize)
        .putInt("FOLDERTXTWIDTH", sizes[5])
        .commit();
  }

  /**
   * Sizes the gesture strip across the full screen width. Its text cap is the second returned
   * value less two, unlike the other layouts, which use the third.
   */
  private final void layoutGestureGrid(int textSize, int imgHeight) {
    int[] sizes = LayoutSizer.instance.computeIconSizes(this.width, imgHeight);
    int candidate = sizes[1] - 1 - 1;
    int imgH = sizes[3];
    int txtHeight = sizes[4];
    if (candidate <= textSize) textSize = candidate;
    AppSettings.INSTANCE.getPrefs()
        .edit()
        .putInt("GESTXTHEIGHT", txtHeight)
        .putInt("GESIMGHEIGHT", imgH)
        .putInt("GESIMGHEIGHTCURRENT", imgH)
        .putInt("GESTXTSIZE", textSize)
        .putInt("GESTXTSIZECURRENT", textSize)
        .commit();
  }

  /**
   * Returns true when defaults were seeded or upgrade steps ran, and false when the stored and
   * current versions match. versionStr must be an integer string once it differs from the current
   * version.
   */
  public final boolean migrate(String versionStr, String currentVersionStr) {
    Intrinsics.checkNotNullParameter(versionStr, "versionStr");
    Intrinsics.checkNotNullParameter(currentVersionStr, "currentVersionStr");
    AppSettings prefs = AppSettings.INSTANCE;
    // Seeds defaults only if values were never added and checkLegacyDatabase finds no earlier
    // install. Any exception from seeding is swallowed, and true is still returned.
    if (!prefs.getPrefs().getBoolean("ADDED_VALUES", false) && checkLegacyDatabase()) {
      try {
        initializeDefaults();
      } catch (Exception e) {
      }
      return true;
    }
    // Runs on every call, including same-version launches, while ADDED_GESTURES is unset.
    if (!prefs.getPrefs().getBoolean("ADDED_GESTURES", false)) {
      HomeActivity.Companion.migrateGesturesIfNeeded();
    }
    if (Intrinsics.areEqual(versionStr, currentVersionStr)) {
      moveFilesIfNeeded();
      return false;
    }
    // A non-numeric stored version makes Integer.valueOf throw before any step runs.
    Integer version = Integer.valueOf(versionStr);
    Intrinsics.checkNotNullExpressionValue(version, "version");
    if (version.intValue() < 10) updateNavHeaderColors();
    // Adds the double-tap and long-click gestures to both the swipe table and the preferences,
    // once, guarded by DoubleLongSwipe.
    if (!prefs.getPrefs().getBoolean("DoubleLongSwipe", false)) {
      DatabaseManager databaseManager = DatabaseManager.instance;
      databaseManager.getSwipeDb().execSQL("INSERT INTO swipe VALUES('doubletap','g.app.gl.al','g.app.gl.al.CONTACT');");
      prefs.getPrefs()
          .edit()
          .putString("doubletapcna", "g.app.gl.al.CONTACT")
          .putString("doubletap", this.context.getString(R.string.contact_mode_small))
          .putString("longclickcna", "g.app.gl.al.OPTIONS")
          .putString("longclick", this.context.getString(R.string.show_option))
          .putBoolean("DoubleLongSwipe", true)
          .putBoolean("GESTUREINITIALIZED", true)
          .commit();
      databaseManager.getSwipeDb().execSQL("INSERT INTO swipe VALUES('longclick','g.app.gl.al','g.app.gl.al.OPTIONS');");
    }
    // The steps are cumulative. A stored version of 25 runs every step from the below-30 check
    // onward, in this order.
    if (version.intValue() < 15) deleteLegacySwipes();
    if (version.intValue() < 18) migrateDockLayout();
    if (version.intValue() < 20) migrateLayoutSettings(version);
    if (version.intValue() < 21) enableHomeFullGesture();
    if (version.intValue() < 30) migrateDragDropTable();
    if (version.intValue() < 32) migrateIconColor();
    if (version.intValue() < 33) enableSwipe();
    if (version.intValue() < 34) initPreferenceDefaults();
    if (version.intValue() < 37) migrateFolderColumns();
    if (version.intValue() < 39) resetFolderAppPositions();
    if (version.intValue() < 42) migrateSwipeAndLocker();
    if (version.intValue() < 44) migrateCurrentSizes();
    if (version.intValue() < 46) migrateDrawerEdits();
    // VERSION is written only after every step, so a step that throws leaves the old version to be
    // migrated again on the next call.
    prefs.getPrefs().edit().putString("VERSION", currentVersionStr).apply();
    return true;
  }
}
