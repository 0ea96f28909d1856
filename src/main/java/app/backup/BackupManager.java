/*
 * Builds and restores a Base64-encoded text backup of launcher settings, made of a header and a
 * series of tagged sections. buildBackup writes a header with the app version code and screen
 * size, then asks one helper per requested tag to serialize its section. restoreBackup decodes the
 * text, checks the header, and stores each recognized section in savedSections. A later
 * applySettings call hands each stored section back to its helper. The helpers get this object as
 * a DeviceInfo. The static fileVersion and the parsed size are shared state that the helpers can
 * read.
 */
package app.backup;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;

import app.gl.dialogs.AppSettings;
import app.gl.dialogs.ErrorLogger;
import app.gl.dialogs.R;
import g.app.gl.al.activity.HomeActivity;
import app.home.drag.ItemInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Passed as the DeviceInfo to every section helper, so helpers can read the current screen size,
 * the size stored in the backup and the API-level flag.
 */
public final class BackupManager implements DeviceInfo {

    /**
     * Static, so every instance shares it. It holds the version parsed from the last header read
     * by any instance, and keeps the initial 1 until a header is parsed.
     */
    private static int fileVersion = 1;
    private final boolean beforeOreo;
    private final int screenHeight;
    private final int screenWidth;
    private final Context context;
    /**
     * Set to "" when a build starts and replaced by the encoded text only when the build succeeds,
     * so readers see "" before a build, during one, or after a failed one.
     */
    private String backupData;
    private final String versionPrefix;
    private final String heightPrefix;
    private final String widthPrefix;
    private final String separator;
    /**
     * Zero until parseHeader reads a header; parseHeader also uses zero to mean "missing".
     */
    private int parsedHeight;
    private int parsedWidth;
    /**
     * Released by buildBackup so that waitForBackup callers can go on. Each build replaces it with
     * a fresh latch holding one count.
     */
    private CountDownLatch latch;
    private final int appVersionCode;
    /**
     * Maps a section tag to the full section text from the last restoreBackup, tag prefix
     * included. It keeps insertion order, and a repeated tag overwrites the earlier text.
     */
    private final Map<String, String> savedSections;
    /**
     * Filled only when applySettings handles the home layout tag; otherwise it stays empty.
     */
    private final List<ItemInfo> items;
    public static final Companion companion = new Companion();

    public BackupManager(Context mContext) {
        this.context = mContext;
        String versionStr = AppSettings.INSTANCE.getAugRepository().getContext().getString(R.string.version_code);
        // Throws NumberFormatException if the version resource is not a plain integer, so
        // construction fails.
        this.appVersionCode = Integer.parseInt(versionStr);
        this.versionPrefix = "VERSION=";
        this.heightPrefix = "height=";
        this.widthPrefix = "width=";
        this.separator = ",";
        this.backupData = "";
        this.latch = new CountDownLatch(1);
        // The screen size is read once here; later changes in size are not seen by this instance.
        Point screenSize = HomeActivity.Companion.getScreenSize();
        this.screenWidth = screenSize.x;
        this.screenHeight = screenSize.y;
        // True on API levels below 26.
        this.beforeOreo = Build.VERSION.SDK_INT < 26;
        this.savedSections = new LinkedHashMap();
        this.items = new ArrayList();
    }

    public static final int getFileVersion() {
        return fileVersion;
    }

    private final String buildHeader() {
        // For example, version code 30 on a 1080x1920 screen gives
        // "VERSION=30,height=1920,width=1080 <-[END]->". The trailing marker is the same one
        // restoreBackup splits on.
        return versionPrefix + appVersionCode + separator + heightPrefix + screenHeight + separator + widthPrefix + screenWidth + " <-[END]->";
    }

    private final String decodeBase64(String s) {
        // Decoding uses the same flag value as encodeBase64, so text made by buildBackup decodes
        // back byte for byte.
        byte[] b = Base64.decode(s, 1);
        Charset charset = Charsets.UTF_8;
        return new String(b, charset);
    }

    private final String encodeBase64(String s) {
        byte[] b = s.getBytes(Charsets.UTF_8);
        String encoded = Base64.encodeToString(b, 1);
        return encoded;
    }

    /**
     * Reads one header part, which has no end marker because restoreBackup's split removed it. It
     * returns true only if the version is accepted and both sizes are non-zero.
     */
    private final boolean parseHeader(String str) {
        // Both sizes are reset first, so a header missing height= or width= fails the check below
        // instead of keeping values from an earlier restore.
        this.parsedWidth = 0;
        this.parsedHeight = 0;
        String[] separators = {this.separator};
        // Each comma-separated piece is matched by prefix, so the field order does not matter.
        // Unknown pieces are ignored. A non-numeric value throws from parseInt, and restoreBackup
        // catches that.
        List<String> parts = StringsKt.split(str, separators, false, 0);
        for (String part : parts) {
            if (StringsKt.startsWith(part, this.versionPrefix, false)) {
                String value = part.substring(this.versionPrefix.length());
                // A rejected version ends the parse right away, so the size fields after it are
                // never read.
                if (!parseFileVersion(value)) {
                    return false;
                }
            } else if (StringsKt.startsWith(part, this.heightPrefix, false)) {
                String value = part.substring(this.heightPrefix.length());
                setParsedHeight(Integer.parseInt(value));
            } else if (StringsKt.startsWith(part, this.widthPrefix, false)) {
                String value = part.substring(this.widthPrefix.length());
                setParsedWidth(Integer.parseInt(value));
            }
        }
        // For example, "VERSION=25,height=1920" passes the version check but leaves width 0, so
        // the result is false.
        return (this.parsedWidth == 0 || this.parsedHeight == 0) ? false : true;
    }

    // Stores the version found in the backup; only versions above 20 are accepted.
    private final boolean parseFileVersion(String str) {
        // fileVersion is written before the check, so even a rejected value stays visible to
        // restoreBackup's version comparison and to the static getter.
        int version = Integer.parseInt(str);
        fileVersion = version;
        return version > 20;
    }

    @Override
    public boolean isBeforeOreo() {
        return this.beforeOreo;
    }

    @Override
    public int getHeight() {
        return this.screenHeight;
    }

    @Override
    public boolean isSameSize() {
        // Meaningful only after restoreBackup has parsed a header; before that the parsed sizes
        // are 0 and this returns false.
        return this.screenWidth == this.parsedWidth && this.screenHeight == this.parsedHeight;
    }

    @Override
    public int getWidth() {
        return this.screenWidth;
    }

    /**
     * Returns "SUCCESS" or "UNKNOWN ERROR"; the encoded text itself is read through getBackupData.
     * The output is the header followed by each section string in the order of keys.
     */
    public final String buildBackup(List<String> keys) {
        try {
            // A fresh latch is made per build, so a waiter that arrives after this point blocks
            // until this build counts down.
            this.latch = new CountDownLatch(1);
            this.backupData = "";
            StringBuilder builder = new StringBuilder(buildHeader());
            for (String key : keys) {
                // Empty keys are skipped and unknown keys add nothing. A duplicate key adds its
                // section twice. Sections appear in the order given in keys.
                if (key.length() > 0) {
                    String data = "";
                    // The switch uses the key's hash to pick a branch and then equals to confirm
                    // it. A key whose hash matches a tag but whose text differs leaves data as ""
                    // and adds nothing.
                    switch (key.hashCode()) {
                        case -1847750554:
                            if (key.equals("[DOCK-BK]->")) {
                                data = new DockBackup(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case -1730249645:
                            if (key.equals("[SECURITY]->")) {
                                data = new SecuritySettings(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case -1683715675:
                            if (key.equals("[FOLDER]->")) {
                                data = new FolderSettings(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case -575864113:
                            if (key.equals("[SWIPE]->")) {
                                data = new SwipeSettings(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case 164740629:
                            if (key.equals("[LOOK-FEEL]->")) {
                                data = new LookFeelSettings(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case 196465871:
                            if (key.equals("[HOME-GES-UI]->")) {
                                data = new HomeGestureSettings(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case 795619719:
                            if (key.equals("[WALLPAPER]->")) {
                                data = new WallpaperSettings(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case 1159264955:
                            if (key.equals("[LOCKER]->")) {
                                data = new LockedAppsStore(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case 1492666580:
                            if (key.equals("[HOME]->")) {
                                data = new HomeLayoutConfig(this).serialize();
                                break;
                            } else {
                                break;
                            }
                        case 1747665654:
                            if (key.equals("[APP-DRAWER]->")) {
                                data = new DrawerSettings(this).toSettingsString();
                                break;
                            } else {
                                break;
                            }
                        case 2056022264:
                            if (key.equals("[HOME-GESTURE]->")) {
                                data = new GestureBackup(this).serialize();
                                break;
                            } else {
                                break;
                            }
                    }
                    builder.append(data);
                }
            }
            String sb = builder.toString();
            this.backupData = sb;
            // The whole plain text, header and sections together, is encoded in one step;
            // restoreBackup reverses it with one decode.
            this.backupData = encodeBase64(sb);
            // Reached only on success. If an exception is thrown, the latch keeps its count and
            // waitForBackup runs out its full timeout.
            this.latch.countDown();
            return "SUCCESS";
        } catch (Exception e) {
            // Any failure in a section helper aborts the whole build, and backupData stays "".
            ErrorLogger.instance.logError(e);
            return "UNKNOWN ERROR";
        }
    }

    public final String getBackupData() {
        // Holds "" until a build succeeds.
        return this.backupData;
    }

    // Waits up to 10 seconds for buildBackup to finish.
    public final void waitForBackup() {
        try {
            // The wait's result and any interruption are ignored, so callers cannot tell a
            // finished build from a timeout.
            this.latch.await(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    public final List<ItemInfo> getItems() {
        return this.items;
    }

    /**
     * Returns a status list. On success it is "SUCCESS" followed by the tags found, in file order.
     * On failure it is a single error string: "NOT VALID FILE", "HIGHER VERSION", "NOT VALID
     * VERSION" or "UNKNOWN ERROR".
     */
    public final List<String> restoreBackup(String restoreData) {
        List result = new ArrayList();
        try {
            String decoded = decodeBase64(restoreData);
            // The decoded text must begin with the header, or nothing is parsed and savedSections
            // is left as it was.
            if (!StringsKt.startsWith(decoded, this.versionPrefix, false)) {
                return CollectionsKt.mutableListOf(new String[]{"NOT VALID FILE"});
            }
            String[] separators = {" <-[END]->"};
            // Splitting on the end marker yields the header, then one piece per section. The empty
            // piece after the last marker matches no prefix and is skipped.
            List<String> parts = StringsKt.split(decoded, separators, false, 0);
            for (String part : parts) {
                if (StringsKt.startsWith(part, this.versionPrefix, false)) {
                    if (parseHeader(part)) {
                        // Inserted at index 0, so "SUCCESS" comes first even though it is added
                        // while the loop is running.
                        result.add(0, "SUCCESS");
                    } else if (this.appVersionCode < fileVersion) {
                        return CollectionsKt.mutableListOf(new String[]{"HIGHER VERSION"});
                    } else {
                        return CollectionsKt.mutableListOf(new String[]{"NOT VALID VERSION"});
                    }
                } else if (StringsKt.startsWith(part, "[APP-DRAWER]->", false)) {
                    // Stores the whole piece with its tag, because each helper strips the tag
                    // itself. A tag that appears twice is listed twice in the result, but only its
                    // last text is kept.
                    this.savedSections.put("[APP-DRAWER]->", part);
                    result.add("[APP-DRAWER]->");
                } else if (StringsKt.startsWith(part, "[HOME]->", false)) {
                    this.savedSections.put("[HOME]->", part);
                    result.add("[HOME]->");
                } else if (StringsKt.startsWith(part, "[DOCK-BK]->", false)) {
                    this.savedSections.put("[DOCK-BK]->", part);
                    result.add("[DOCK-BK]->");
                } else if (StringsKt.startsWith(part, "[HOME-GES-UI]->", false)) {
                    this.savedSections.put("[HOME-GES-UI]->", part);
                    result.add("[HOME-GES-UI]->");
                } else if (StringsKt.startsWith(part, "[LOOK-FEEL]->", false)) {
                    this.savedSections.put("[LOOK-FEEL]->", part);
                    result.add("[LOOK-FEEL]->");
                } else if (StringsKt.startsWith(part, "[SECURITY]->", false)) {
                    this.savedSections.put("[SECURITY]->", part);
                    result.add("[SECURITY]->");
                } else if (StringsKt.startsWith(part, "[SWIPE]->", false)) {
                    this.savedSections.put("[SWIPE]->", part);
                    result.add("[SWIPE]->");
                } else if (StringsKt.startsWith(part, "[WALLPAPER]->", false)) {
                    this.savedSections.put("[WALLPAPER]->", part);
                    result.add("[WALLPAPER]->");
                } else if (StringsKt.startsWith(part, "[HOME-GESTURE]->", false)) {
                    this.savedSections.put("[HOME-GESTURE]->", part);
                    result.add("[HOME-GESTURE]->");
                } else if (StringsKt.startsWith(part, "[LOCKER]->", false)) {
                    this.savedSections.put("[LOCKER]->", part);
                    result.add("[LOCKER]->");
                } else if (StringsKt.startsWith(part, "[FOLDER]->", false)) {
                    this.savedSections.put("[FOLDER]->", part);
                    result.add("[FOLDER]->");
                }
            }
            // If the header piece held no "VERSION=" piece before a section, no status is added
            // and the list holds only tags.
            return result;
        } catch (Exception e) {
            ErrorLogger.instance.logError(e);
            // Bad Base64, non-UTF-8 content or a non-numeric header value all end here.
            return CollectionsKt.mutableListOf(new String[]{"UNKNOWN ERROR"});
        }
    }

    /**
     * Applies saved sections in the order of keys. An exception is logged and stops the loop, so
     * keys after it are not applied, and then false is returned.
     */
    public final boolean applySettings(List<String> keys) {
        try {
            for (String key : keys) {
                // Dispatches the same way as buildBackup, hash then equals, so unknown keys are
                // skipped without error.
                switch (key.hashCode()) {
                    case -1847750554:
                        if (key.equals("[DOCK-BK]->")) {
                            DockBackup dockBackup = new DockBackup(this);
                            String dockData = this.savedSections.get(key);
                            // A key that restoreBackup never stored passes "", and the helper then
                            // decides what that means. The dock helper throws on it, and the catch
                            // below handles that.
                            dockBackup.applyBackup(dockData != null ? dockData : "");
                            break;
                        } else {
                            break;
                        }
                    case -1730249645:
                        if (key.equals("[SECURITY]->")) {
                            SecuritySettings securitySettings = new SecuritySettings(this);
                            String securityData = this.savedSections.get(key);
                            securitySettings.parse(securityData != null ? securityData : "");
                            break;
                        } else {
                            break;
                        }
                    case -1683715675:
                        if (key.equals("[FOLDER]->")) {
                            FolderSettings folderSettings = new FolderSettings(this);
                            String folderData = this.savedSections.get(key);
                            folderSettings.parseSettings(folderData != null ? folderData : "");
                            break;
                        } else {
                            break;
                        }
                    case -575864113:
                        if (key.equals("[SWIPE]->")) {
                            SwipeSettings swipeSettings = new SwipeSettings(this);
                            String swipeData = this.savedSections.get(key);
                            swipeSettings.parse(swipeData != null ? swipeData : "");
                            break;
                        } else {
                            break;
                        }
                    case 164740629:
                        if (key.equals("[LOOK-FEEL]->")) {
                            LookFeelSettings lookFeelSettings = new LookFeelSettings(this);
                            String lookFeelData = this.savedSections.get(key);
                            lookFeelSettings.parse(lookFeelData != null ? lookFeelData : "");
                            break;
                        } else {
                            break;
                        }
                    case 196465871:
                        if (key.equals("[HOME-GES-UI]->")) {
                            HomeGestureSettings homeGestureSettings = new HomeGestureSettings(this);
                            String homeGestureUiData = this.savedSections.get(key);
                            homeGestureSettings.deserialize(homeGestureUiData != null ? homeGestureUiData : "");
                            break;
                        } else {
                            break;
                        }
                    case 795619719:
                        if (key.equals("[WALLPAPER]->")) {
                            WallpaperSettings wallpaperSettings = new WallpaperSettings(this);
                            String wallpaperData = this.savedSections.get(key);
                            wallpaperSettings.parse(wallpaperData != null ? wallpaperData : "");
                            break;
                        } else {
                            break;
                        }
                    case 1159264955:
                        if (key.equals("[LOCKER]->")) {
                            LockedAppsStore lockedAppsStore = new LockedAppsStore(this);
                            String lockerData = this.savedSections.get(key);
                            lockedAppsStore.deserialize(lockerData != null ? lockerData : "");
                            break;
                        } else {
                            break;
                        }
                    case 1492666580:
                        if (key.equals("[HOME]->")) {
                            HomeLayoutConfig homeLayoutConfig = new HomeLayoutConfig(this);
                            String homeData = this.savedSections.get(key);
                            homeLayoutConfig.parseConfig(homeData != null ? homeData : "");
                            // The shared item list is replaced, not merged, each time the home
                            // section is applied.
                            getItems().clear();
                            getItems().addAll(homeLayoutConfig.getHomeItems());
                            break;
                        } else {
                            break;
                        }
                    case 1747665654:
                        if (key.equals("[APP-DRAWER]->")) {
                            DrawerSettings drawerSettings = new DrawerSettings(this);
                            String drawerData = this.savedSections.get(key);
                            drawerSettings.restoreFromString(drawerData != null ? drawerData : "");
                            break;
                        } else {
                            break;
                        }
                    case 2056022264:
                        if (key.equals("[HOME-GESTURE]->")) {
                            GestureBackup gestureBackup = new GestureBackup(this);
                            String gestureData = this.savedSections.get(key);
                            gestureBackup.restoreFrom(gestureData != null ? gestureData : "");
                            break;
                        } else {
                            break;
                        }
                }
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.instance.logError(e);
            return false;
        }
    }

    /**
     * Called by parseHeader; callers can also set these directly, which changes what isSameSize
     * reports.
     */
    public final void setParsedHeight(int height) {
        this.parsedHeight = height;
    }

    public final void setParsedWidth(int width) {
        this.parsedWidth = width;
    }

    /**
     * Static accessor for the shared fileVersion, giving the same value as the static
     * getFileVersion.
     */
    public static final class Companion {
        private Companion() {
        }

        public final int getFileVersion() {
            return BackupManager.getFileVersion();
        }
    }
}
