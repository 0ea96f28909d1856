package app.gl.dialogs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class ShortcutPackages {
    // Singleton instance for accessing shortcut package information
    public static final ShortcutPackages instance = new ShortcutPackages();

    // Private constructor to enforce singleton pattern
    private ShortcutPackages() {}

    // Retrieves list of all package names that have shortcut creation capabilities
    public final List<String> listShortcutPackages(PackageManager manager) {
        // Validate input parameter
        Intrinsics.checkNotNullParameter(manager, "manager");

        // Create mutable list to store package names with shortcut support
        ArrayList<String> shortcutPackages = new ArrayList<>();

        // Query for all activities that can handle shortcut creation intents
        // This finds apps that have implemented Intent.ACTION_CREATE_SHORTCUT
        Iterable shortcutActivities = manager.queryIntentActivities(
                new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
        // A package with several shortcut activities appears once per activity, since the list is
        // not deduplicated. No resolving app gives an empty list.
        Intrinsics.checkNotNullExpressionValue(shortcutActivities, "manager.queryIntentActivities(`in`, 0)");

        // Extract package names from all discovered shortcut-capable activities
        for (ResolveInfo resolveInfo : (Iterable<ResolveInfo>) shortcutActivities) {
            // Add each package name to the list
            shortcutPackages.add(resolveInfo.activityInfo.packageName);
        }

        // Return the complete list of package names that support shortcuts
        return shortcutPackages;
    }
}
