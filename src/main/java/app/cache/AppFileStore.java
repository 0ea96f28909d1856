/*
 * Keeps per-app icons, labels, extra text and update stamps as files under the app's private files
 * folder, and deletes them per app, per home item or all at once. initPaths must run first: it
 * fills the static path fields, and most of them are String.format patterns whose "%s" parts take
 * a package name and then a class name. Each AppItem overload checks that getFolderId and
 * getClassName are non-null and passes them to the matching String overload, which builds the
 * File. Text is written as UTF-8 and read back trimmed, with null for a missing file. Icons are
 * stored as PNG through saveBitmap and read back as drawables through loadDrawable.
 */
package app.cache;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.bitmap.PackageQuery;
import app.gl.dialogs.AppItem;
import app.gl.dialogs.AppSettings;
import app.gl.dialogs.ExceptionLog;
import app.gl.dialogs.ThemeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class AppFileStore {

    /**
     * Single shared instance. The path fields below are static, so every caller sees the same
     * paths after one initPaths call.
     */
    public static final AppFileStore INSTANCE = new AppFileStore();

    /**
     * All path fields stay null until initPaths runs. Before that, String.format and new File
     * throw on the null pattern.
     */
    private static String appsFolder;
    private static String appInfoFolder;
    /**
     * Per-app patterns take two placeholders, package then class name. For example, "com.example"
     * and "com.example.Main" resolve to .../apps/details/com.example/com.example.Main/icon.
     */
    private static String appIconPattern;
    private static String customIconPattern;
    private static String appLabelPattern;
    private static String hideFile;
    private static String extraPattern;
    /**
     * Takes only the package placeholder, so there is one stamp per package, shared by all of its
     * classes.
     */
    private static String updatedTimePattern;

    /**
     * Fixed path with no placeholder. Only its existence and its parent folder are managed here.
     */
    private static String listFile;

    /**
     * One placeholder for a numeric home item id. Each item gets its own folder for its files.
     */
    private static String homeItemsFolder;
    private static String homeIconPattern;
    private static String homeCustomIconPattern;
    private static String homeCustomLabelPattern;
    private static String homePageIdPattern;
    private static String homeXPattern;
    private static String homeYPattern;
    private static String homeSpanXPattern;
    private static String homeSpanYPattern;
    private static String homeIntentPattern;
    private static String homeWidIdPattern;

    /**
     * Plain folder with no placeholder. The drawer patterns add package and class folders below
     * it.
     */
    private static String appDrawerItemsFolder;
    private static String appDrawerIconPattern;
    private static String appDrawerLabelPattern;

    private AppFileStore() {
    }

    private File getAppsListFile() {
        return new File(listFile);
    }

    /**
     * Returns null only when the file is missing. An empty or whitespace-only file gives "", and
     * leading or trailing whitespace and newlines are always removed.
     */
    private String readFileText(File file) {
        if (!file.exists()) return null;
        return StringsKt.trim((CharSequence) FilesKt.readText(file, Charsets.UTF_8)).toString();
    }

    /**
     * Decode failures are logged and then retried through Drawable.createFromPath on the same
     * path. A missing file returns null without logging, and so does a file that decodes to no
     * bitmap, such as a corrupt or cut one.
     */
    private Drawable loadDrawable(File file) {
        if (!file.exists()) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks for a full 32-bit bitmap so alpha survives decoding.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) return null;
            // Wraps the bitmap with the app context's resources, so the drawable takes that
            // display's density rather than the default.
            return new BitmapDrawable(AppSettings.INSTANCE.getAugRepository().getContext().getResources(), bitmap);
        } catch (Exception e) {
            ExceptionLog.logException(e);
            return Drawable.createFromPath(file.getAbsolutePath());
        }
    }

    // Writes the bitmap as PNG; if the file can't be opened, creates the parent folders and tries once more.
    private void saveBitmap(Bitmap bitmap, File dest, int attempt) {
        // The stream is closed by try-with-resources even when compress fails. The quality value
        // 100 has no effect for PNG, which is lossless.
        try (FileOutputStream fos = new FileOutputStream(dest)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            ExceptionLog.logException(e);
            // Attempt 1 is the retry, so it stops here, which limits the method to two tries.
            if (attempt == 1) return;
            File parent = dest.getParentFile();
            // mkdirs returns false when the folder already exists as well as when it can't be
            // made, so a failure with the parent already present is logged and not retried.
            boolean isCreated = parent != null && parent.mkdirs();
            if (isCreated) saveBitmap(bitmap, dest, attempt + 1);
        } catch (IOException e) {
            // Errors other than a missing path, from writing, flushing or closing, are passed to
            // the caller unchecked rather than logged.
            throw sneakyThrow(e);
        }
    }

    private void saveDrawable(Drawable drawable, File file) {
        // The drawable is rendered to a bitmap first, because only bitmaps can be compressed to
        // PNG. The write starts at attempt 0, so a missing folder gets one retry.
        Bitmap bitmap = ThemeHelper.INSTANCE.drawableToBitmap(drawable);
        saveBitmap(bitmap, file, 0);
    }

    private File getAppDrawerIconFile(String packageName, String cName) {
        String format = String.format(appDrawerIconPattern, packageName, cName);
        return new File(format);
    }

    private File getAppDrawerLabelFile(String packageName, String cName) {
        String format = String.format(appDrawerLabelPattern, packageName, cName);
        return new File(format);
    }

    private File getAppExtraFile(String packageName, String cName) {
        String format = String.format(extraPattern, packageName, cName);
        return new File(format);
    }

    private File getAppIconFile(String packageName, String cName) {
        String format = String.format(appIconPattern, packageName, cName);
        return new File(format);
    }

    private File getCustomIconFile(String packageName, String cName) {
        String format = String.format(customIconPattern, packageName, cName);
        return new File(format);
    }

    private File getAppLabelFile(String packageName, String cName) {
        String format = String.format(appLabelPattern, packageName, cName);
        return new File(format);
    }

    /**
     * Example: "com.example" gives .../apps/details/com.example/updated_at.
     */
    private File getUpdatedTimeFile(String packageName) {
        String format = String.format(updatedTimePattern, packageName);
        return new File(format);
    }

    // Kotlin default-argument entry point: keepInfo falls back to false when bit 0 of mask is set.
    public static void deleteApp$default(AppFileStore store, String packageName, boolean keepInfo, int mask, Object unused) {
        store.deleteApp(packageName, (mask & 1) != 0 ? false : keepInfo);
    }

    private void deleteHomeItem(int itemId) {
        // An Integer formats as its decimal digits, so id 7 gives .../data/home/items/7. That
        // whole folder is deleted with everything in it.
        String format = String.format(homeItemsFolder, itemId);
        File file = new File(format);
        if (file.exists()) FilesKt.deleteRecursively(file);
    }

    public final String readLabel(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        // The AppItem overloads pass getFolderId into the first placeholder and getClassName
        // into the second. Both must be non-null, or the checks throw.
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        return readLabel(folderId, className);
    }

    public final String readLabel(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // Reads the label under apps/details, not the app drawer label that getAppDrawerLabel
        // reads.
        return readFileText(getAppLabelFile(packageName, cName));
    }

    public final File[] listAppDrawerItems() {
        File file = new File(appDrawerItemsFolder);
        // A missing folder gives an empty array rather than null. listFiles itself returns null if
        // the path is not a folder or can't be read. The entries are the per-package folders.
        if (!file.exists()) return new File[0];
        return file.listFiles();
    }

    public final File getOrCreateAppsListFile() {
        File file = getAppsListFile();
        // Only the parent folders are created. The list file itself is never created here, and the
        // same File is returned in both branches.
        if (file.exists()) return file;
        File tempFile = file.getParentFile();
        if (tempFile != null) {
            tempFile.mkdirs();
        }
        return file;
    }

    // Builds the path patterns under the app's files folder; "%s" parts are filled in per app or item.
    public final void initPaths() {
        // All paths hang off the context's files folder: apps under "apps", and home and drawer
        // data under "data".
        String filesPath = AppSettings.INSTANCE.getAugRepository().getContext().getFilesDir().getPath();
        String pathText = String.valueOf(filesPath);
        String separator = File.separator;
        String folder = pathText + separator + "data";
        appsFolder = filesPath + separator + "apps";
        StringBuilder listFileBuilder = new StringBuilder();
        String appsForList = appsFolder;
        // appsFolder was set just above, so this check never fails. The same holds for each later
        // check in this method.
        if (appsForList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appsFolder");
            appsForList = null;
        }
        listFile = listFileBuilder.append(appsForList).append(separator).append("list").toString();
        StringBuilder appInfoBuilder = new StringBuilder();
        String appsForInfo = appsFolder;
        if (appsForInfo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appsFolder");
            appsForInfo = null;
        }
        // Carries only the package placeholder for now. A second one is added below, after
        // updatedTimePattern takes this one-placeholder form.
        appInfoFolder = appInfoBuilder.append(appsForInfo).append(separator).append("details").append(separator).append("%s").toString();
        StringBuilder updatedTimeBuilder = new StringBuilder();
        String infoForUpdatedTime = appInfoFolder;
        if (infoForUpdatedTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appInfoFolder");
            infoForUpdatedTime = null;
        }
        // Must be built before appInfoFolder gets its class placeholder. Otherwise the stamp path
        // would need two arguments while getUpdatedTimeFile passes one.
        updatedTimePattern = updatedTimeBuilder.append(infoForUpdatedTime).append(separator).append("updated_at").toString();
        StringBuilder appInfoItemBuilder = new StringBuilder();
        String infoForItem = appInfoFolder;
        if (infoForItem == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appInfoFolder");
            infoForItem = null;
        }
        // From here appInfoFolder holds .../apps/details/%s/%s. deleteApp strips the last part to
        // reach the package folder.
        appInfoFolder = appInfoItemBuilder.append(infoForItem).append(separator).append("%s").toString();
        StringBuilder iconBuilder = new StringBuilder();
        String infoForIcon = appInfoFolder;
        if (infoForIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appInfoFolder");
            infoForIcon = null;
        }
        appIconPattern = iconBuilder.append(infoForIcon).append(separator).append("icon").toString();
        StringBuilder customIconBuilder = new StringBuilder();
        String infoForCustomIcon = appInfoFolder;
        if (infoForCustomIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appInfoFolder");
            infoForCustomIcon = null;
        }
        customIconPattern = customIconBuilder.append(infoForCustomIcon).append(separator).append("custom").append(separator).append("icon").toString();
        StringBuilder labelBuilder = new StringBuilder();
        String infoForLabel = appInfoFolder;
        if (infoForLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appInfoFolder");
            infoForLabel = null;
        }
        appLabelPattern = labelBuilder.append(infoForLabel).append(separator).append("label").toString();
        StringBuilder hideBuilder = new StringBuilder();
        String infoForHide = appInfoFolder;
        if (infoForHide == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appInfoFolder");
            infoForHide = null;
        }
        // Despite its name, this path keeps both placeholders like the other per-app patterns.
        hideFile = hideBuilder.append(infoForHide).append(separator).append("hide").toString();
        StringBuilder extraBuilder = new StringBuilder();
        String infoForExtra = appInfoFolder;
        if (infoForExtra == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appInfoFolder");
            infoForExtra = null;
        }
        extraPattern = extraBuilder.append(infoForExtra).append(separator).append("extra").toString();
        String homeFolder = folder + separator + "home";
        // Example: item 3 resolves to .../data/home/items/3. Its icon, label, position, span,
        // intent and widget id patterns sit inside that folder.
        homeItemsFolder = homeFolder + separator + "items" + separator + "%s";
        StringBuilder homeIconBuilder = new StringBuilder();
        String homeForIcon = homeItemsFolder;
        if (homeForIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForIcon = null;
        }
        homeIconPattern = homeIconBuilder.append(homeForIcon).append(separator).append("icon").toString();
        StringBuilder homeCustomIconBuilder = new StringBuilder();
        String homeForCustomIcon = homeItemsFolder;
        if (homeForCustomIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForCustomIcon = null;
        }
        homeCustomIconPattern = homeCustomIconBuilder.append(homeForCustomIcon).append(separator).append("custom").append(separator).append("icon").toString();
        StringBuilder homeCustomLabelBuilder = new StringBuilder();
        String homeForCustomLabel = homeItemsFolder;
        if (homeForCustomLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForCustomLabel = null;
        }
        homeCustomLabelPattern = homeCustomLabelBuilder.append(homeForCustomLabel).append(separator).append("custom").append(separator).append("label").toString();
        StringBuilder pageIdBuilder = new StringBuilder();
        String homeForPageId = homeItemsFolder;
        if (homeForPageId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForPageId = null;
        }
        homePageIdPattern = pageIdBuilder.append(homeForPageId).append(separator).append("page_id").toString();
        StringBuilder xBuilder = new StringBuilder();
        String homeForX = homeItemsFolder;
        if (homeForX == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForX = null;
        }
        homeXPattern = xBuilder.append(homeForX).append(separator).append('x').toString();
        StringBuilder yBuilder = new StringBuilder();
        String homeForY = homeItemsFolder;
        if (homeForY == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForY = null;
        }
        homeYPattern = yBuilder.append(homeForY).append(separator).append('y').toString();
        StringBuilder spanXBuilder = new StringBuilder();
        String homeForSpanX = homeItemsFolder;
        if (homeForSpanX == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForSpanX = null;
        }
        homeSpanXPattern = spanXBuilder.append(homeForSpanX).append(separator).append("span_x").toString();
        StringBuilder spanYBuilder = new StringBuilder();
        String homeForSpanY = homeItemsFolder;
        if (homeForSpanY == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForSpanY = null;
        }
        homeSpanYPattern = spanYBuilder.append(homeForSpanY).append(separator).append("span_y").toString();
        StringBuilder intentBuilder = new StringBuilder();
        String homeForIntent = homeItemsFolder;
        if (homeForIntent == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForIntent = null;
        }
        homeIntentPattern = intentBuilder.append(homeForIntent).append(separator).append("intent").toString();
        StringBuilder widIdBuilder = new StringBuilder();
        String homeForWidId = homeItemsFolder;
        if (homeForWidId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home_itemsFolder");
            homeForWidId = null;
        }
        homeWidIdPattern = widIdBuilder.append(homeForWidId).append(separator).append("wid_id").toString();
        String appDrawerFolder = folder + separator + "app_drawer";
        appDrawerItemsFolder = appDrawerFolder + separator + "items";
        StringBuilder drawerIconBuilder = new StringBuilder();
        String drawerForIcon = appDrawerItemsFolder;
        if (drawerForIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appDrawer_itemsFolder");
            drawerForIcon = null;
        }
        // Layout is items/<package>/<class>/icon. That lets deleteApp remove every class of a
        // package by deleting items/<package>.
        appDrawerIconPattern = drawerIconBuilder.append(drawerForIcon).append(separator).append("%s").append(separator).append("%s").append(separator).append("icon").toString();
        StringBuilder drawerLabelBuilder = new StringBuilder();
        String drawerForLabel = appDrawerItemsFolder;
        if (drawerForLabel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appDrawer_itemsFolder");
            drawerForLabel = null;
        }
        appDrawerLabelPattern = drawerLabelBuilder.append(drawerForLabel).append(separator).append("%s").append(separator).append("%s").append(separator).append("label").toString();
    }

    public final void saveUpdatedTime(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        // The stamp is keyed by package only, so saving any class of a package overwrites that
        // package's stamp.
        File file = getUpdatedTimeFile(folderId);
        File parent = file.getParentFile();
        // The folder is created first because writeText does not create missing parents.
        if (parent != null) parent.mkdirs();
        PackageQuery packageQuery = PackageQuery.INSTANCE;
        String folderId2 = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId2);
        // Stored as decimal text, which isUpToDate trims and parses back with Long.parseLong.
        FilesKt.writeText(file, String.valueOf(packageQuery.getAppLastUpdateTime(folderId2)), Charsets.UTF_8);
    }

    public final void saveCustomIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        Drawable iconDrawable = appItem.getIconDrawable();
        // With no icon drawable nothing is written, and a custom icon saved earlier stays on disk.
        if (iconDrawable == null)
            return;
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        File customIconFile = getCustomIconFile(folderId, className);
        File parent = customIconFile.getParentFile();
        if (parent != null) parent.mkdirs();
        INSTANCE.saveDrawable(iconDrawable, customIconFile);
    }

    public final void saveAll(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        // The stamp is written last. If an earlier save throws, it is not rewritten, so a stale or
        // missing stamp leads isUpToDate to report the entry as out of date.
        saveIconDrawable(appItem);
        saveCustomIcon(appItem);
        saveItemLabel(appItem);
        saveExtra(appItem);
        saveUpdatedTime(appItem);
    }

    public final void saveEmpty(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
    }

    public final void saveIcon(String packageName, String cName, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // A null bitmap clears the drawer icon. Both branches return, whether or not a file was
        // there.
        if (bitmap == null) {
            File file = getAppDrawerIconFile(packageName, cName);
            if (file.exists()) {
                file.delete();
                return;
            }
            return;
        }
        File appDrawerIconFile = getAppDrawerIconFile(packageName, cName);
        File parent = appDrawerIconFile.getParentFile();
        if (parent != null) parent.mkdirs();
        // The call goes through INSTANCE, but the paths are static, so this writes the same file
        // as a direct call would.
        INSTANCE.saveBitmap(bitmap, appDrawerIconFile, 0);
    }

    public final void saveIconBytes(String packageName, String cName, byte[] bytes) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // Null bytes clear the stored drawer icon, the same way saveIcon handles a null bitmap.
        if (bytes == null) {
            File file = getAppDrawerIconFile(packageName, cName);
            if (file.exists()) {
                file.delete();
                return;
            }
            return;
        }
        File appDrawerIconFile = getAppDrawerIconFile(packageName, cName);
        File parent = appDrawerIconFile.getParentFile();
        if (parent != null) parent.mkdirs();
        Bitmap bitmap = ThemeHelper.INSTANCE.decodeBitmap(bytes);
        // If the bytes don't decode, nothing is written and the old icon stays, though its folders
        // have already been created. Otherwise the bytes are stored again as PNG, not as they were
        // given.
        if (bitmap != null) INSTANCE.saveBitmap(bitmap, appDrawerIconFile, 0);
    }

    public final void saveLabel(String packageName, String cName, String text) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // Null text, or text equal to AppSettings' getBracketBang value, deletes the drawer label
        // instead of storing it.
        if (text != null && !Intrinsics.areEqual(text, AppSettings.INSTANCE.getBracketBang())) {
            File labelFile = getAppDrawerLabelFile(packageName, cName);
            File parent = labelFile.getParentFile();
            if (parent != null) parent.mkdirs();
            FilesKt.writeText(labelFile, text, Charsets.UTF_8);
        } else {
            File file = getAppDrawerLabelFile(packageName, cName);
            if (file.exists()) file.delete();
        }
    }

    public final void saveExtra(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        File appExtraFile = getAppExtraFile(folderId, className);
        File parent = appExtraFile.getParentFile();
        if (parent != null) parent.mkdirs();
        // Overwrites any earlier extra text. readExtra returns it trimmed, so outer whitespace
        // does not come back.
        FilesKt.writeText(appExtraFile, AppCache.INSTANCE.getExtraText(appItem), Charsets.UTF_8);
    }

    public final void saveIconDrawable(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        // The badge icon fills the plain "icon" file, not the custom one. A null badge leaves any
        // existing file unchanged.
        Drawable badgeIcon = appItem.getBadgeIcon();
        if (badgeIcon == null) return;
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        File appIconFile = getAppIconFile(folderId, className);
        File parent = appIconFile.getParentFile();
        if (parent != null) parent.mkdirs();
        INSTANCE.saveDrawable(badgeIcon, appIconFile);
    }

    public final void saveItemLabel(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        File appLabelFile = getAppLabelFile(folderId, className);
        File parent = appLabelFile.getParentFile();
        if (parent != null) parent.mkdirs();
        // Writes the subtitle into the details label, which readLabel and getLabel return.
        FilesKt.writeText(appLabelFile, appItem.getSubtitle(), Charsets.UTF_8);
    }

    public final void saveLabelIfMissing(AppItem app) {
        Intrinsics.checkNotNullParameter(app, "<this>");
        String folderId = app.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = app.getClassName();
        Intrinsics.checkNotNull(className);
        File appLabelFile = getAppLabelFile(folderId, className);
        File parent = appLabelFile.getParentFile();
        if (parent != null) parent.mkdirs();
        // The details label is always rewritten. Only the title update below depends on a missing
        // file.
        FilesKt.writeText(appLabelFile, app.getSubtitle(), Charsets.UTF_8);
        // A drawer label on disk wins over the subtitle, so the title is only set to the subtitle
        // when no drawer label exists.
        if (INSTANCE.getAppDrawerLabelFile(folderId, className).exists()) return;
        app.setTitle(app.getSubtitle());
    }

    public final boolean hasAppsList() {
        // Checks existence only. An empty list file still counts.
        return getAppsListFile().exists();
    }

    public final boolean isUpToDate(String packageName, PackageManager packageManager) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(packageManager, "packageManager");
        String updatedTime = readFileText(getUpdatedTimeFile(packageName));
        // A missing stamp becomes -1, so the result is true only if getLastUpdateTime also returns
        // -1. Text that is not a number makes parseLong throw NumberFormatException.
        if (updatedTime == null) updatedTime = "-1";
        long parseLong = Long.parseLong(updatedTime);
        return PackageQuery.INSTANCE.getLastUpdateTime(packageManager, packageName) == parseLong;
    }

    public final boolean deleteAppsFolder() {
        String folder = appsFolder;
        if (folder == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appsFolder");
            folder = null;
        }
        // Removes the list file and every details folder, including stamps. Home and drawer data
        // live under "data" and are left alone. Returns deleteRecursively's result.
        return FilesKt.deleteRecursively(new File(folder));
    }

    public final void deleteApp(String packageName, boolean keepInfo) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        if (!keepInfo) {
            String appInfo = appInfoFolder;
            if (appInfo == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appInfoFolder");
                appInfo = null;
            }
            String separator = File.separator;
            Intrinsics.checkNotNullExpressionValue(separator, "separator");
            // Cuts the last separator and placeholder from .../apps/details/%s/%s and fills in the
            // package, so "com.example" deletes .../apps/details/com.example with every class
            // under it.
            String format = String.format(StringsKt.substringBeforeLast(appInfo, separator, appInfo), Arrays.copyOf(new Object[]{packageName}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(this, *args)");
            File file = new File(format);
            if (file.exists()) {
                FilesKt.deleteRecursively(file);
            }
        }
        // Always runs, whatever keepInfo is, so the package's drawer icons and labels for all
        // classes are removed even when its details are kept.
        String drawerPath = String.format(appDrawerItemsFolder + File.separator + "%s", Arrays.copyOf(new Object[]{packageName}, 1));
        Intrinsics.checkNotNullExpressionValue(drawerPath, "format(this, *args)");
        File drawerFile = new File(drawerPath);
        if (drawerFile.exists()) {
            FilesKt.deleteRecursively(drawerFile);
        }
    }

    public final void deleteHomeItems(List<Integer> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        // Ids are deleted one by one, and missing folders are skipped. A null element throws on
        // unboxing before its delete.
        for (int itemId : list) {
            AppFileStore.INSTANCE.deleteHomeItem(itemId);
        }
    }

    public final Drawable getIcon(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        Drawable icon = getCustomIcon(packageName, cName);
        // A custom icon takes priority over the badge icon. Null comes back only when neither file
        // loads.
        return icon == null ? getAppIcon(packageName, cName) : icon;
    }

    public final String getLabel(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // Same result as readLabel: the details label, not the drawer label.
        return readLabel(packageName, cName);
    }

    public final Drawable getCustomIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        return getCustomIcon(folderId, className);
    }

    public final Drawable getCustomIcon(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // Goes through loadDrawable, so a missing or undecodable file gives null.
        return loadDrawable(getCustomIconFile(packageName, cName));
    }

    public final Drawable getAppDrawerIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        return getAppDrawerIcon(folderId, className);
    }

    public final Drawable getAppDrawerIcon(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return loadDrawable(getAppDrawerIconFile(packageName, cName));
    }

    public final byte[] getAppDrawerIconBytes(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        return getAppDrawerIconBytes(folderId, className);
    }

    public final byte[] getAppDrawerIconBytes(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNull(cName);
        File file = getAppDrawerIconFile(packageName, cName);
        if (!file.exists()) return null;
        // Returns the stored PNG bytes as they are, without decoding. A missing file gives null.
        return FilesKt.readBytes(file);
    }

    public final String getAppDrawerLabel(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        return getAppDrawerLabel(folderId, className);
    }

    public final String getAppDrawerLabel(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // Trimmed text, or null when no drawer label was saved or saveLabel deleted it.
        return readFileText(getAppDrawerLabelFile(packageName, cName));
    }

    public final String readExtra(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        return readExtra(folderId, className);
    }

    public final String readExtra(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // Trimmed text written by saveExtra, or null if none was saved for this package and class.
        return readFileText(getAppExtraFile(packageName, cName));
    }

    public final Drawable getAppIcon(AppItem appItem) {
        Intrinsics.checkNotNullParameter(appItem, "<this>");
        String folderId = appItem.getFolderId();
        Intrinsics.checkNotNull(folderId);
        String className = appItem.getClassName();
        Intrinsics.checkNotNull(className);
        return getAppIcon(folderId, className);
    }

    public final Drawable getAppIcon(String packageName, String cName) {
        Intrinsics.checkNotNullParameter(packageName, "<this>");
        Intrinsics.checkNotNullParameter(cName, "cName");
        // Loads the badge icon written by saveIconDrawable. getIcon uses it as the fallback when
        // no custom icon exists.
        return loadDrawable(getAppIconFile(packageName, cName));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is taken as RuntimeException and the cast is erased at run time, so
        // the original checked exception reaches the caller unchanged. The return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
