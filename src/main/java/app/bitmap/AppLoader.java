/*
 * Rebuilds the launcher's shared app lists in AppSettings (apps, hiddenApps, dynamicIconApps and
 * appMap, keyed "package/class") from every MAIN/LAUNCHER activity except this app's own, all
 * inside the AppLoader constructor. With no stored apps list, every item is built from
 * PackageManager data. Calendar-style packages then get their dated icon, the icon pack is applied
 * to all, and AppCache.saveAll writes every item. With a stored list, items of up-to-date packages
 * come from AppCache, and the rest are built fresh and saved one at a time, with their keys
 * collected in ignoredNames. prepareIconPack runs first, since both paths read the IconPackLoader
 * it installs.
 */
package app.bitmap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import app.cache.AppFileStore;
import app.cache.AppCache;
import app.loader.LoadingLatches;
import app.gl.dialogs.AppItem;
import app.gl.dialogs.AppSettings;
import app.gl.dialogs.IconPackLoader;
import app.gl.dialogs.R;
import app.gl.dialogs.ShortcutPackages;
import app.gl.dialogs.UnreadCountStore;
import app.gl.dialogs.WidgetProviders;
import g.app.gl.al.activity.HomeActivity;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields. Constructing an instance performs the whole load, so each new AppLoader
 * discards and refills the AppSettings lists.
 */
public final class AppLoader {
    /**
     * Shared holder for populateAppInfo, which runs on each freshly built item in both load paths.
     */
    public static final Companion Companion = new Companion(null);

    public AppLoader(Context context) {
        AppItem it;
        List<AppItem> target;
        Intrinsics.checkNotNullParameter(context, "context");
        AppSettings appSettings = AppSettings.INSTANCE;
        // The four collections are replaced before any item is added, so items from an earlier
        // load never mix with this one.
        appSettings.setApps(new ArrayList<>());
        appSettings.setAppMap(new LinkedHashMap<>());
        appSettings.setHiddenApps(new ArrayList<>());
        appSettings.setDynamicIconApps(new ArrayList<>());
        // Runs before any isHiddenItem call below, which decides whether an item joins hiddenApps
        // or apps.
        HomeActivity.Companion.initialize();
        PackageManager manager = context.getPackageManager();
        Intrinsics.checkNotNullExpressionValue(manager, "context.packageManager");
        // Maps package name to calendar icon info. The stored-list path removes the packages it
        // has already handled, so the trailing loop skips them.
        Map<String, PackageQuery.DynamicIconInfo> dynamicIcons = PackageQuery.INSTANCE.findDynamicIconPackages(manager);
        // Looked up per item: membership in widgetPackages sets the visible flag, and membership
        // in shortcutPackages sets the pinned flag.
        List<String> widgetPackages = WidgetProviders.instance.getProviderPackages();
        List<String> shortcutPackages = ShortcutPackages.instance.listShortcutPackages(manager);
        Intent mainIntent = new Intent("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> intentApps = manager.queryIntentActivities(mainIntent, 0);
        Intrinsics.checkNotNullExpressionValue(intentApps, "manager.queryIntentActivities(intent, 0)");
        boolean dayChanged = false;
        // Must precede both loops, because it installs the IconPackLoader that applyIconPackIcon
        // and refreshIconPack read, and it sets the grid width.
        prepareIconPack();
        // Calendar field 5 is DAY_OF_MONTH. A stored value that differs or is missing (-1) sets
        // dayChanged, which only the stored-list path reads. Only the day of month is compared,
        // so the 3rd of two different months counts as the same day.
        if (appSettings.getPrefs().getInt("TODAY_DATE", -1) != Calendar.getInstance().get(5)) {
            dayChanged = true;
        }
        // No stored list means a first full build. This block ends in a return, so the stored-list
        // path below runs only when a list exists.
        if (!AppFileStore.INSTANCE.hasAppsList()) {
            // This path never adds to ignoredNames, so it stays null here; AppCache.saveAll writes
            // every item instead.
            AppSettings.INSTANCE.setIgnoredNames(null);
            for (ResolveInfo info : intentApps) {
                ActivityInfo ai = info.activityInfo;
                // The launcher's own activity is never listed.
                if (!Intrinsics.areEqual(ai.packageName, context.getPackageName())) {
                    AppItem item = new AppItem();
                    item.setFolderId(ai.packageName);
                    item.setClassName(ai.name);
                    String folderId = item.getFolderId();
                    Intrinsics.checkNotNull(folderId);
                    item.setVisible(widgetPackages.contains(folderId));
                    String folderId2 = item.getFolderId();
                    Intrinsics.checkNotNull(folderId2);
                    item.setPinned(shortcutPackages.contains(folderId2));
                    // Title and subtitle both start as the system label. populateAppInfo may later
                    // replace the title with a user label, while the subtitle keeps the system
                    // one.
                    item.setTitle(ai.loadLabel(manager).toString());
                    String title = item.getTitle();
                    Intrinsics.checkNotNull(title);
                    item.setSubtitle(title);
                    try {
                        String folderId3 = item.getFolderId();
                        Intrinsics.checkNotNull(folderId3);
                        // Loading the raw icon resource through getDrawable can throw. The failure
                        // is swallowed, and loadIcon below supplies the icon instead.
                        item.setBadgeIcon(manager.getDrawable(folderId3, ai.getIconResource(), null));
                    } catch (Exception e) {
                    }
                    if (item.getBadgeIcon() == null) {
                        item.setBadgeIcon(ai.loadIcon(manager));
                    }
                    // The shown icon and the default icon both start as this badge;
                    // populateAppInfo can replace only the default one.
                    item.setIconDrawable(item.getBadgeIcon());
                    item.setDefaultIcon(item.getBadgeIcon());
                    UnreadCountStore unreadCountStore = UnreadCountStore.INSTANCE;
                    String folderId4 = item.getFolderId();
                    Intrinsics.checkNotNull(folderId4);
                    // The position field receives the package's unread count from
                    // UnreadCountStore.
                    item.setPosition(unreadCountStore.getUnreadCount(folderId4));
                    Companion.populateAppInfo(item);
                    // The key joins package and class: package a.b with class a.b.Main gives
                    // "a.b/a.b.Main". The same format is used for ignoredNames entries.
                    String key = item.getFolderId() + "/" + item.getClassName();
                    AppSettings appSettings2 = AppSettings.INSTANCE;
                    Map<String, AppItem> appMap = appSettings2.getAppMap();
                    Intrinsics.checkNotNull(appMap);
                    appMap.put(key, item);
                    String folderId5 = item.getFolderId();
                    String className = item.getClassName();
                    // Every item goes into appMap. Only the list it joins depends on isHiddenItem:
                    // hiddenApps if true, apps otherwise.
                    if (HomeActivity.Companion.isHiddenItem(folderId5, className)) {
                        target = appSettings2.getHiddenApps();
                    } else {
                        target = appSettings2.getApps();
                    }
                    Intrinsics.checkNotNull(target);
                    target.add(item);
                } else {
                    continue;
                }
            }
            for (Map.Entry<String, PackageQuery.DynamicIconInfo> appInfo : dynamicIcons.entrySet()) {
                // Runs only after every item is in place. A null result from findApp for the
                // package and declared class skips that package.
                AppItem item2 = LoadingLatches.instance.findApp(appInfo.getKey(), appInfo.getValue().getClassName());
                if (item2 == null) {
                    continue;
                }
                String className = item2.getClassName();
                Intrinsics.checkNotNull(className);
                // The class check keeps the dated icon on the activity that declared the icon
                // array, not on another activity of the same package.
                if (Intrinsics.areEqual(className, appInfo.getValue().getClassName())) {
                    item2.setDynamicIconArrayRes(appInfo.getValue().getIconArrayRes());
                    // Only a successful load that leaves a badge marks the item hidden, shows the
                    // new badge and adds the item to dynamicIconApps. The default icon follows the
                    // badge unless populateAppInfo set a custom drawer icon (isSelected true).
                    if (new IconLoader(context).loadIconFromApp(item2) && item2.getBadgeIcon() != null) {
                        item2.setHidden(true);
                        item2.setIconDrawable(item2.getBadgeIcon());
                        List<AppItem> dynamicIconApps = AppSettings.INSTANCE.getDynamicIconApps();
                        Intrinsics.checkNotNull(dynamicIconApps);
                        dynamicIconApps.add(item2);
                        if (!item2.isSelected()) {
                            item2.setDefaultIcon(item2.getBadgeIcon());
                        }
                    }
                }
            }
            // The icon pack is applied once to all items here, instead of per item as in the
            // stored-list path, and saveAll then stores every item in one pass.
            refreshIconPack();
            AppCache.INSTANCE.saveAll();
            return;
        }
        // Collects the keys of items saved or relabelled during this load.
        AppSettings.INSTANCE.setIgnoredNames(new ArrayList<>());
        // When true (the stored labels were loaded in the current locale), stored items keep
        // their saved labels instead of reloading them from the PackageManager.
        boolean labelsCurrent = AppCache.INSTANCE.labelsMatchLocale();
        for (ResolveInfo info2 : intentApps) {
            ActivityInfo ai2 = info2.activityInfo;
            if (!Intrinsics.areEqual(ai2.packageName, context.getPackageName())) {
                AppFileStore appFileStore = AppFileStore.INSTANCE;
                String packageName = ai2.packageName;
                Intrinsics.checkNotNullExpressionValue(packageName, "info.packageName");
                // Only an up-to-date package whose item AppCache returns is reused. Any other
                // package falls through to the fresh build below.
                if (appFileStore.isUpToDate(packageName, manager)) {
                    AppCache appCache = AppCache.INSTANCE;
                    String pkg = ai2.packageName;
                    Intrinsics.checkNotNullExpressionValue(pkg, "info.packageName");
                    String cls = ai2.name;
                    Intrinsics.checkNotNullExpressionValue(cls, "info.name");
                    // A null result falls through to the fresh build, even though the package is
                    // up to date.
                    it = appCache.getAppItem(pkg, cls);
                    if (it != null) {
                        UnreadCountStore unreadCountStore2 = UnreadCountStore.INSTANCE;
                        String folderId6 = it.getFolderId();
                        Intrinsics.checkNotNull(folderId6);
                        // Unread counts are refreshed even for cached items, since the stored
                        // value may be stale.
                        it.setPosition(unreadCountStore2.getUnreadCount(folderId6));
                        boolean storeAgain = false;
                        // Hidden or locked items reload their icon only when the day changed, but
                        // they join dynamicIconApps on every load.
                        if (it.isHidden() || it.isLocked()) {
                            if (dayChanged) {
                                // With a new day, the dated icon is reloaded, and the outcome
                                // decides whether the package leaves dynamicIcons.
                                boolean loaded = new IconLoader(context).loadIconFromApp(it);
                                // A loaded icon is only applied when it is present
                                if (!loaded || it.getBadgeIcon() != null) {
                                    if (loaded) {
                                        it.setHidden(true);
                                    }
                                    // Reached when loading failed, or when it succeeded with a
                                    // badge. The badge becomes the shown icon and the package
                                    // leaves dynamicIcons. A successful load with no badge keeps
                                    // the package there, so the trailing loop tries again.
                                    it.setIconDrawable(it.getBadgeIcon());
                                    String it2 = it.getFolderId();
                                    Intrinsics.checkNotNull(it2);
                                    dynamicIcons.remove(it2);
                                }
                                // Set even when no icon was applied, so the item is saved again
                                // and its key recorded.
                                storeAgain = true;
                            } else {
                                // The stored icon of today stays, and the trailing loop leaves
                                // the item alone too.
                                dynamicIcons.remove(it.getFolderId());
                            }
                            List<AppItem> dynamicIconApps2 = AppSettings.INSTANCE.getDynamicIconApps();
                            Intrinsics.checkNotNull(dynamicIconApps2);
                            dynamicIconApps2.add(it);
                        }
                        String key2 = it.getFolderId() + "/" + it.getClassName();
                        AppSettings appSettings4 = AppSettings.INSTANCE;
                        Map<String, AppItem> appMap2 = appSettings4.getAppMap();
                        Intrinsics.checkNotNull(appMap2);
                        // A cached item replaces any entry under the same key, as fresh items do.
                        appMap2.put(key2, it);
                        String folderId7 = it.getFolderId();
                        String className = it.getClassName();
                        if (HomeActivity.Companion.isHiddenItem(folderId7, className)) {
                            target = appSettings4.getHiddenApps();
                        } else {
                            target = appSettings4.getApps();
                        }
                        Intrinsics.checkNotNull(target);
                        target.add(it);
                        // Only a day-change reload triggers a save here; unchanged cached items
                        // are not rewritten.
                        if (storeAgain) {
                            List<String> ignoredNames = appSettings4.getIgnoredNames();
                            Intrinsics.checkNotNull(ignoredNames);
                            ignoredNames.add(key2);
                            appCache.save(it);
                        }
                        // With stale labels, only the subtitle takes the current system label,
                        // while the title keeps its stored or user label.
                        if (!labelsCurrent) {
                            it.setSubtitle(ai2.loadLabel(manager).toString());
                            AppFileStore.INSTANCE.saveLabelIfMissing(it);
                            List<String> ignoredNames = appSettings4.getIgnoredNames();
                            Intrinsics.checkNotNull(ignoredNames);
                            ignoredNames.add(key2);
                        }
                        // Skips the fresh build, so a reused item is never built twice.
                        continue;
                    }
                }
            } else {
                continue;
            }
            // Fresh build for new or updated packages and for entries AppCache did not return. The
            // item gets an icon pack icon, is recorded in ignoredNames and is saved through
            // AppCache.save.
            AppItem item3 = new AppItem();
            item3.setFolderId(ai2.packageName);
            item3.setClassName(ai2.name);
            String folderId8 = item3.getFolderId();
            Intrinsics.checkNotNull(folderId8);
            item3.setVisible(widgetPackages.contains(folderId8));
            String folderId9 = item3.getFolderId();
            Intrinsics.checkNotNull(folderId9);
            item3.setPinned(shortcutPackages.contains(folderId9));
            item3.setTitle(ai2.loadLabel(manager).toString());
            String title2 = item3.getTitle();
            Intrinsics.checkNotNull(title2);
            item3.setSubtitle(title2);
            try {
                String folderId10 = item3.getFolderId();
                Intrinsics.checkNotNull(folderId10);
                item3.setBadgeIcon(manager.getDrawable(folderId10, ai2.getIconResource(), null));
            } catch (Exception e) {
            }
            if (item3.getBadgeIcon() == null) {
                item3.setBadgeIcon(ai2.loadIcon(manager));
            }
            item3.setIconDrawable(item3.getBadgeIcon());
            item3.setDefaultIcon(item3.getBadgeIcon());
            UnreadCountStore unreadCountStore3 = UnreadCountStore.INSTANCE;
            String folderId11 = item3.getFolderId();
            Intrinsics.checkNotNull(folderId11);
            item3.setPosition(unreadCountStore3.getUnreadCount(folderId11));
            Companion.populateAppInfo(item3);
            // Unlike the first-run path, the icon pack is applied per fresh item here rather than
            // once for all.
            applyIconPackIcon(item3);
            String key3 = item3.getFolderId() + "/" + item3.getClassName();
            AppSettings appSettings5 = AppSettings.INSTANCE;
            Map<String, AppItem> appMap3 = appSettings5.getAppMap();
            Intrinsics.checkNotNull(appMap3);
            appMap3.put(key3, item3);
            String folderId12 = item3.getFolderId();
            String className = item3.getClassName();
            if (HomeActivity.Companion.isHiddenItem(folderId12, className)) {
                target = appSettings5.getHiddenApps();
            } else {
                target = appSettings5.getApps();
            }
            Intrinsics.checkNotNull(target);
            target.add(item3);
            List<String> ignoredNames = appSettings5.getIgnoredNames();
            Intrinsics.checkNotNull(ignoredNames);
            ignoredNames.add(key3);
            // Saved one by one, since this path has no closing saveAll.
            AppCache.INSTANCE.save(item3);
        }
        // Packages still in dynamicIcons are those built fresh above, cached items that were
        // neither hidden nor locked, and hidden or locked ones whose reload gave no badge.
        for (Map.Entry<String, PackageQuery.DynamicIconInfo> appInfo2 : dynamicIcons.entrySet()) {
            AppItem item4 = LoadingLatches.instance.findApp(appInfo2.getKey(), appInfo2.getValue().getClassName());
            if (item4 == null) {
                continue;
            }
            String className = item4.getClassName();
            Intrinsics.checkNotNull(className);
            if (Intrinsics.areEqual(className, appInfo2.getValue().getClassName())) {
                item4.setDynamicIconArrayRes(appInfo2.getValue().getIconArrayRes());
                if (new IconLoader(context).loadIconFromApp(item4) && item4.getBadgeIcon() != null) {
                    item4.setHidden(true);
                    item4.setIconDrawable(item4.getBadgeIcon());
                    AppSettings appSettings3 = AppSettings.INSTANCE;
                    List<AppItem> dynamicIconApps3 = appSettings3.getDynamicIconApps();
                    Intrinsics.checkNotNull(dynamicIconApps3);
                    dynamicIconApps3.add(item4);
                    if (!item4.isSelected()) {
                        item4.setDefaultIcon(item4.getBadgeIcon());
                    }
                    // Unlike the first-run loop, the icon pack is reapplied and the item saved at
                    // once, with its key recorded.
                    applyIconPackIcon(item4);
                    List<String> ignoredNames = appSettings3.getIgnoredNames();
                    Intrinsics.checkNotNull(ignoredNames);
                    ignoredNames.add(item4.getFolderId() + "/" + item4.getClassName());
                    AppCache.INSTANCE.save(item4);
                }
            }
        }
    }

    /**
     * Applies the icon pack to all items, but only when the ICONPACK preference is on and a loader
     * exists; otherwise does nothing.
     */
    private final void refreshIconPack() {
        IconPackLoader evaluatedDb;
        AppSettings appSettings = AppSettings.INSTANCE;
        if (appSettings.getPrefs().getBoolean("ICONPACK", false) && (evaluatedDb = appSettings.getIconPackLoader()) != null) {
            evaluatedDb.applyToAll();
        }
    }

    /**
     * Uses the same guard as refreshIconPack, but for a single item.
     */
    private final void applyIconPackIcon(AppItem appItem) {
        IconPackLoader evaluatedDb;
        AppSettings appSettings = AppSettings.INSTANCE;
        if (appSettings.getPrefs().getBoolean("ICONPACK", false) && (evaluatedDb = appSettings.getIconPackLoader()) != null) {
            evaluatedDb.applyIcon(appItem);
        }
    }

    /**
     * Sets the AppSettings grid width from the launcher's own icon height, scaled by the
     * ICONPACKICONFACTOR index: 0 gives 0.7, 2 gives 1.8, and 1 or any other value gives 1.0. For
     * example, a 192 px icon at index 0 gives (int) 134.4 = 134.
     */
    private final void setIconSize() {
        float factor;
        try {
            AppSettings appSettings = AppSettings.INSTANCE;
            int factorIndex = appSettings.getPrefs().getInt("ICONPACKICONFACTOR", 1);
            if (factorIndex == 0) {
                factor = 0.7f;
            } else if (factorIndex == 1) {
                factor = 1.0f;
            } else if (factorIndex != 2) {
                factor = 1.0f;
            } else {
                factor = 1.8f;
            }
            PackageManager packageManager = appSettings.getAugRepository().getAppContext().getPackageManager();
            Context appContext = appSettings.getAugRepository().getAppContext();
            Drawable launcherIcon = packageManager.getDrawable(appContext.getPackageName(), R.mipmap.ic_launcher, null);
            Intrinsics.checkNotNull(launcherIcon);
            appSettings.setGridWidth((int) (launcherIcon.getIntrinsicHeight() * factor));
        } catch (Exception e) {
            AppSettings appSettings2 = AppSettings.INSTANCE;
            float defaultWidth = appSettings2.getPrefs().getInt("WIDTH", 480) / 5.5f;
            appSettings2.setGridWidth((int) defaultWidth);
        }
    }

    /**
     * Does nothing when ICONPACK is off, leaving any earlier loader in place. Otherwise the old
     * loader is dropped, the grid width is set, and a new loader is built for the app context.
     */
    private final void prepareIconPack() {
        AppSettings appSettings = AppSettings.INSTANCE;
        if (appSettings.getPrefs().getBoolean("ICONPACK", false)) {
            appSettings.setIconPackLoader(null);
            setIconSize();
            appSettings.setIconPackLoader(new IconPackLoader(appSettings.getAugRepository().getAppContext()));
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Reapplies user customizations. selected is reset to false, then set true with
         * defaultIcon replaced when AppFileStore has a drawer icon for the item. A stored drawer
         * label replaces the title, and iconDrawable is left as it was.
         */
        public final void populateAppInfo(AppItem appItem) {
            Intrinsics.checkNotNullParameter(appItem, "<this>");
            appItem.setSelected(false);
            AppFileStore appFileStore = AppFileStore.INSTANCE;
            Drawable appDrawerIcon = appFileStore.getAppDrawerIcon(appItem);
            if (appDrawerIcon != null) {
                appItem.setSelected(true);
                appItem.setDefaultIcon(appDrawerIcon);
            }
            String appDrawerLabel = appFileStore.getAppDrawerLabel(appItem);
            if (appDrawerLabel != null) {
                appItem.setTitle(appDrawerLabel);
            }
        }
    }
}
