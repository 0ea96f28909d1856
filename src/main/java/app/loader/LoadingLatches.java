/*
 * Coordinates startup and shutdown phases through one-shot CountDownLatch gates kept in static
 * fields, so every caller of the shared instance sees the same set. It also looks up, removes and
 * binds app entries against the map in AppSettings. resetLatches has to run before the gates mean
 * anything: until then every field is null, each await method returns at once and countDownDone
 * does nothing. Each await uses a fixed timeout, ignores whether the latch opened or timed out,
 * and logs an interrupt instead of rethrowing. Apps are keyed in the map as package name, slash,
 * class name.
 */
package app.loader;

import app.gl.dialogs.AppItem;
import app.gl.dialogs.ErrorLogger;
import app.gl.dialogs.HomeFolderIconLoader;
import app.gl.dialogs.ThemeHelper;
import app.gl.dialogs.AppSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.cache.AppFileStore;
import app.cache.AppCache;

import app.home.drag.ItemInfo;
import kotlin.jvm.internal.Intrinsics;


public final class LoadingLatches {
    /**
     * Static, so a reset through the instance replaces the gates for every holder; each stays null
     * until resetLatches runs.
     */
    private static CountDownLatch loadLatch;
    private static CountDownLatch readyLatch;
    private static CountDownLatch scanLatch;
    private static CountDownLatch startLatch;
    private static CountDownLatch updateLatch;
    public static final LoadingLatches instance = new LoadingLatches();

    private static CountDownLatch doneLatch;
    private static CountDownLatch finishLatch;
    private static CountDownLatch saveLatch;
    private static CountDownLatch restoreLatch;

    private LoadingLatches() {
    }

    public final CountDownLatch getFinishLatch() {
        return finishLatch;
    }

    public final CountDownLatch getLoadLatch() {
        return loadLatch;
    }

    public final CountDownLatch getReadyLatch() {
        return readyLatch;
    }

    public final CountDownLatch getScanLatch() {
        return scanLatch;
    }

    public final CountDownLatch getStartLatch() {
        return startLatch;
    }

    public final CountDownLatch getUpdateLatch() {
        return updateLatch;
    }

    public final CountDownLatch getSaveLatch() {
        return saveLatch;
    }

    public final CountDownLatch getRestoreLatch() {
        return restoreLatch;
    }

    /**
     * Opens the done gate; with a count of 1 the first call opens it and later calls leave it at
     * zero.
     */
    public final void countDownDone() {
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            CountDownLatch countDownLatch = doneLatch;
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    /**
     * Creates fresh count-1 gates, so a single countDown opens each one. A thread already blocked
     * in an await keeps the latch object it read, so counting down the replacement does not wake
     * it; it waits out its own timeout instead.
     */
    public final void resetLatches() {
        startLatch = new CountDownLatch(1);
        readyLatch = new CountDownLatch(1);
        scanLatch = new CountDownLatch(1);
        loadLatch = new CountDownLatch(1);
        updateLatch = new CountDownLatch(1);
        saveLatch = new CountDownLatch(1);
        restoreLatch = new CountDownLatch(1);
        doneLatch = new CountDownLatch(1);
        finishLatch = new CountDownLatch(1);
    }

    public final void awaitRestoreLatch() {
        try {
            // Copied to a local before the null check and the wait, so a concurrent reset cannot
            // turn it null mid-call.
            CountDownLatch countDownLatch = restoreLatch;
            if (countDownLatch != null) {
                countDownLatch.await(10L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    /**
     * The longest wait here is 20 seconds, shared only with the start gate; load and scan wait 5,
     * the rest 10.
     */
    public final void awaitFinishLatch() {
        try {
            CountDownLatch countDownLatch = finishLatch;
            if (countDownLatch != null) {
                countDownLatch.await(20L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    public final void awaitSaveLatch() {
        try {
            CountDownLatch countDownLatch = saveLatch;
            if (countDownLatch != null) {
                countDownLatch.await(10L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    public final void awaitLoadLatch() {
        try {
            CountDownLatch countDownLatch = loadLatch;
            if (countDownLatch != null) {
                countDownLatch.await(5L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    public final void awaitScanLatch() {
        try {
            CountDownLatch countDownLatch = scanLatch;
            if (countDownLatch != null) {
                countDownLatch.await(5L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    public final void awaitStartLatch() {
        try {
            CountDownLatch countDownLatch = startLatch;
            if (countDownLatch != null) {
                countDownLatch.await(20L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    public final void awaitReadyLatch() {
        try {
            CountDownLatch countDownLatch = readyLatch;
            if (countDownLatch != null) {
                countDownLatch.await(10L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    public final void awaitUpdateLatch() {
        try {
            CountDownLatch countDownLatch = updateLatch;
            if (countDownLatch != null) {
                countDownLatch.await(10L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            ErrorLogger.instance.logError(e);
        }
    }

    /**
     * Goes to AppCache, a different store from the AppSettings map that findApp and removeApp use,
     * so the two lookups can answer differently.
     */
    public final AppItem loadApp(String pName, String cName) {
        Intrinsics.checkNotNullParameter(pName, "pName");
        Intrinsics.checkNotNullParameter(cName, "cName");
        return AppCache.INSTANCE.getAppItem(pName, cName);
    }

    public final void removeApp(String pName, String cName) {
        Intrinsics.checkNotNullParameter(pName, "pName");
        Intrinsics.checkNotNullParameter(cName, "cName");
        Map<String, AppItem> map = AppSettings.INSTANCE.getAppMap();
        Intrinsics.checkNotNull(map);
        // For package "pkg.mail" and class "Main" the key is "pkg.mail/Main".
        String key = pName + "/" + cName;
        AppItem app = map.remove(key);
        // With no entry for the key nothing else changes, even if the lists still hold an equal
        // item.
        if (app != null) {
            List apps = AppSettings.INSTANCE.getApps();
            Intrinsics.checkNotNull(apps);
            // The item always leaves apps and hiddenApps, but it leaves dynamicIconApps only when it
            // is hidden or locked (a day-changing icon).
            apps.remove(app);
            // hiddenApps may be null and is then skipped, while apps and dynamicIconApps must
            // exist.
            List hiddenApps = AppSettings.INSTANCE.getHiddenApps();
            if (hiddenApps != null) hiddenApps.remove(app);
            if (app.isHidden() || app.isLocked()) {
                List list2 = AppSettings.INSTANCE.getDynamicIconApps();
                Intrinsics.checkNotNull(list2);
                list2.remove(app);
            }
        }
    }

    /**
     * Returns null when the pair has no entry; the map itself must already exist.
     */
    public final AppItem findApp(String pName, String cName) {
        Intrinsics.checkNotNullParameter(pName, "pName");
        Intrinsics.checkNotNullParameter(cName, "cName");
        Map<String, AppItem> map = AppSettings.INSTANCE.getAppMap();
        Intrinsics.checkNotNull(map);
        return map.get(pName + "/" + cName);
    }

    /**
     * Drops only the map entry. The app and dynamic-icon lists keep the item.
     */
    public final void removeCachedApp(String pName, String cName) {
        Intrinsics.checkNotNullParameter(pName, "pName");
        Intrinsics.checkNotNullParameter(cName, "cName");
        Map map = AppSettings.INSTANCE.getAppMap();
        Intrinsics.checkNotNull(map);
        // Removing a key that is not present leaves the map unchanged.
        map.remove(pName + "/" + cName);
    }

    /**
     * Fills icon and title from the first source that yields an icon: the item's stored bytes,
     * then the file store when force is set, then the AppSettings map. Stored bytes end the search
     * only when the item also has a label other than the getBracketBang value; with the label null
     * or equal to it, the search goes on to fetch a title and keeps the icon already set.
     */
    public final void bindIcon(ItemInfo itemInfo, boolean force) {
        Intrinsics.checkNotNullParameter(itemInfo, "<this>");
        // Cleared first so a stale icon never survives; if no source yields one, the item ends
        // with no icon.
        itemInfo.setIcon(null);
        if (!(itemInfo.getCurrentIconBytes() == null)) {
            byte[] currentIconBytes = itemInfo.getCurrentIconBytes();
            Intrinsics.checkNotNull(currentIconBytes);
            if (!(currentIconBytes.length == 0)) {
                itemInfo.setIcon(ThemeHelper.INSTANCE.bytesToDefaultDrawable(itemInfo.getCurrentIconBytes()));
                if (itemInfo.getLabel() != null && !Intrinsics.areEqual(itemInfo.getLabel(), AppSettings.INSTANCE.getBracketBang())) {
                    return;
                }
            }
        }
        // With force the title always comes from the file store, even when the stored bytes
        // already gave an icon; the method returns here only if some icon is now set.
        if (force) {
            if (itemInfo.getIcon() == null) {
                AppFileStore appFileStore = AppFileStore.INSTANCE;
                String packageName = itemInfo.getPackageName();
                Intrinsics.checkNotNull(packageName);
                String className = itemInfo.getClassName();
                Intrinsics.checkNotNull(className);
                itemInfo.setIcon(appFileStore.getIcon(packageName, className));
            }
            AppFileStore appFileStore = AppFileStore.INSTANCE;
            String packageName = itemInfo.getPackageName();
            Intrinsics.checkNotNull(packageName);
            String className = itemInfo.getClassName();
            Intrinsics.checkNotNull(className);
            itemInfo.setTitle(appFileStore.getLabel(packageName, className));
            if (itemInfo.getIcon() != null) {
                return;
            }
        }
        String packageName = itemInfo.getPackageName();
        Intrinsics.checkNotNull(packageName);
        String className = itemInfo.getClassName();
        Intrinsics.checkNotNull(className);
        // Last resort: without a map entry the item is left as it is. With one, it fills a missing
        // icon and always overwrites the title, e.g. force false with empty bytes takes both icon
        // and title from the entry.
        AppItem appItem = findApp(packageName, className);
        if (appItem == null) {
            return;
        }
        if (itemInfo.getIcon() == null) {
            itemInfo.setIcon(appItem.getIconDrawable());
        }
        itemInfo.setTitle(appItem.getTitle());
    }

    /**
     * Unlike bindIcon it does not clear the icon first and never touches the title. Non-empty
     * stored bytes win; otherwise a folder icon is built for the item's package name, with force
     * passed through to the loader.
     */
    public final void bindDrawable(ItemInfo itemInfo, boolean force) {
        Intrinsics.checkNotNullParameter(itemInfo, "<this>");
        if (!(itemInfo.getCurrentIconBytes() == null)) {
            byte[] currentIconBytes = itemInfo.getCurrentIconBytes();
            Intrinsics.checkNotNull(currentIconBytes);
            if (!(currentIconBytes.length == 0)) {
                itemInfo.setIcon(ThemeHelper.INSTANCE.bytesToDefaultDrawable(itemInfo.getCurrentIconBytes()));
                return;
            }
        }
        HomeFolderIconLoader folderIconLoader = new HomeFolderIconLoader();
        String packageName = itemInfo.getPackageName();
        Intrinsics.checkNotNull(packageName);
        itemInfo.setIcon(HomeFolderIconLoader.getFolderWithDefaults(folderIconLoader, packageName, null, force, false, 10, null).getIcon());
    }
}
