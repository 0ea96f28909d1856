/*
 * Wraps PackageManager queries: finding launcher activities that ship a daily calendar icon array,
 * reading a package's last update time, and checking whether a package has a launcher activity.
 * Each method builds its own intent or call and keeps no state. findDynamicIconPackages feeds
 * AppLoader's dynamic icon handling, and getAppLastUpdateTime is getLastUpdateTime on the app
 * context's PackageManager.
 */
package app.bitmap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import app.gl.dialogs.AppItem;
import app.gl.dialogs.AppSettings;
import app.gl.dialogs.ExceptionLog;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PackageQuery {
    public static final PackageQuery INSTANCE = new PackageQuery();

    private PackageQuery() {
    }

    /**
     * Maps package name to activity class and icon array for launcher activities that are also in
     * APP_CALENDAR and declare an array of dated icons (one per day of the month). The map is keyed by package, so a later
     * activity of the same package replaces an earlier one. It is empty when nothing matches.
     */
    public final Map<String, DynamicIconInfo> findDynamicIconPackages(PackageManager manager) {
        Intrinsics.checkNotNullParameter(manager, "manager");
        Map<String, DynamicIconInfo> dynamicIcons = new LinkedHashMap<>();
        Intent mIntent = new Intent("android.intent.action.MAIN");
        mIntent.addCategory("android.intent.category.APP_CALENDAR");
        mIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> rlist = manager.queryIntentActivities(mIntent, 0);
        if (rlist != null && !rlist.isEmpty()) {
            for (ResolveInfo ri : rlist) {
                try {
                    AppItem item = new AppItem();
                    item.setFolderId(ri.activityInfo.packageName);
                    item.setClassName(ri.activityInfo.name);
                    String folderId = item.getFolderId();
                    Intrinsics.checkNotNull(folderId);
                    String itemClassName = item.getClassName();
                    Intrinsics.checkNotNull(itemClassName);
                    // Flag 128 is GET_META_DATA, which is needed for metaData to be filled.
                    ActivityInfo ai = manager.getActivityInfo(new ComponentName(folderId, itemClassName), 128);
                    Intrinsics.checkNotNullExpressionValue(ai, "manager.getActivityInfo(\u2026ageManager.GET_META_DATA)");
                    Bundle metaData = ai.metaData;
                    item.setTitle(ai.loadLabel(manager).toString());
                    String title = item.getTitle();
                    Intrinsics.checkNotNull(title);
                    item.setSubtitle(title);
                    // Activities without metadata are skipped.
                    if (metaData == null) {
                        continue;
                    }
                    // Bundle.getInt gives 0 for a missing key, so the second key is tried when the
                    // first is absent or not positive. Only a positive id is kept.
                    int iconArrayRes = metaData.getInt("com.google.android.calendar.dynamic_icons");
                    if (iconArrayRes < 1) {
                        iconArrayRes = metaData.getInt("com.teslacoilsw.launcher.calendarIconArray");
                    }
                    if (iconArrayRes > 0) {
                        String packageName = ri.activityInfo.packageName;
                        Intrinsics.checkNotNullExpressionValue(packageName, "ri.activityInfo.packageName");
                        String className = ri.activityInfo.name;
                        Intrinsics.checkNotNullExpressionValue(className, "ri.activityInfo.name");
                        dynamicIcons.put(packageName, new DynamicIconInfo(className, iconArrayRes));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return dynamicIcons;
    }

    /**
     * Returns the package's lastUpdateTime in milliseconds. It returns 0 when the package is
     * missing or the lookup fails, so callers cannot tell those cases apart.
     */
    public final long getLastUpdateTime(PackageManager manager, String pName) {
        Intrinsics.checkNotNullParameter(manager, "<this>");
        Intrinsics.checkNotNullParameter(pName, "pName");
        try {
            PackageInfo info = manager.getPackageInfo(pName, 0);
            if (info != null) {
                return info.lastUpdateTime;
            }
        } catch (Exception e) {
            ExceptionLog.logException(e);
        }
        return 0L;
    }

    /**
     * Same as getLastUpdateTime, but using the PackageManager of the app context held by
     * AppSettings.
     */
    public final long getAppLastUpdateTime(String pName) {
        Intrinsics.checkNotNullParameter(pName, "pName");
        PackageManager packageManager = AppSettings.INSTANCE.getAugRepository().getAppContext().getPackageManager();
        Intrinsics.checkNotNullExpressionValue(packageManager, "Static.AUG_L_REPO.getAUGLContext().packageManager");
        return getLastUpdateTime(packageManager, pName);
    }

    /**
     * Scans all launcher activities and returns true at the first one whose package equals pname.
     * Returns false for a null or empty result.
     */
    public final boolean hasLauncherActivity(Context context, String pname) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(pname, "pname");
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 512);
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (ResolveInfo info : list) {
            if (Intrinsics.areEqual(pname, info.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An immutable pair of the activity class that declared the icon array and the array's
     * resource id, stored per package by findDynamicIconPackages.
     */
    public static final class DynamicIconInfo {
        private final String cName;
        /**
         * The resource id of the app's array of icons, one for each day of the month.
         */
        private final int iconArrayRes;

        public DynamicIconInfo(String cName, int iconArrayRes) {
            Intrinsics.checkNotNullParameter(cName, "cName");
            this.cName = cName;
            this.iconArrayRes = iconArrayRes;
        }

        public final String getClassName() {
            return this.cName;
        }

        public final int getIconArrayRes() {
            return this.iconArrayRes;
        }
    }
}
