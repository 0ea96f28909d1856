package app.gl.dialogs;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

/**
 * Registers the four receivers held on AppSettings once per process. Using the Application context
 * ties them to the process rather than to an activity.
 */
public final class ReceiverRegistry {
    // Tracks whether receivers have been registered (prevents duplicate registration)
    private static boolean registered;

    // Singleton instance for centralized broadcast receiver management
    public static final ReceiverRegistry instance = new ReceiverRegistry();

    // Private constructor to enforce singleton pattern
    private ReceiverRegistry() {}

    // Registers receiver for package installation/removal events
    private final void registerPackageReceiver(Application context) {
        // Create intent filter for system broadcasts about app changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");  // App completely removed
        filter.addAction("android.intent.action.PACKAGE_ADDED");          // New app installed
        filter.addAction("android.intent.action.PACKAGE_CHANGED");        // App updated/changed
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // receive them.
        filter.addDataScheme("package");                                   // Only listen for package events

        // Register the app change receiver with system
        context.registerReceiver(AppSettings.INSTANCE.getAppChangeReceiver(), filter);
    }

    // Registers receiver for external application availability changes
    private final void registerAppsReceiver(Application context) {
        // Create intent filter for external storage app events
        IntentFilter filter = new IntentFilter();
        // These broadcasts carry no data URI, so they cannot share the package filter with its
        // scheme.
        filter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");    // External apps available
        filter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE");  // External apps unavailable

        // Register the shortcut receiver for external apps
        context.registerReceiver(AppSettings.INSTANCE.getShortcutReceiver(), filter);
    }

    // Registers receiver for screen on events
    private final void registerScreenReceiver(Application context) {
        // Create intent filter for screen wake events
        IntentFilter filter = new IntentFilter();
        // SCREEN_ON is only delivered to receivers registered at runtime, not to ones declared
        // statically.
        filter.addAction("android.intent.action.SCREEN_ON");  // Device screen turned on

        // Register the screen on receiver
        context.registerReceiver(AppSettings.INSTANCE.getScreenOnReceiver(), filter);
    }

    // Registers receiver for notification badge updates
    private final void registerBadgeReceiver(Application context) {
        // Create intent filter for various badge count events
        IntentFilter filter = new IntentFilter();
        // These action strings must match exactly what the senders broadcast.
        filter.addAction("g.app.gl.al.NOTIFICATION_COUNT");         // Custom notification count event
        filter.addAction("g.app.gl.al.NOTIFICATION_COUNT_REMOVED"); // Custom notification count removed
        filter.addAction("android.intent.action.BADGE_COUNT_UPDATE"); // Standard badge update event

        // Register the badge receiver. Other apps send BADGE_COUNT_UPDATE, and an app targeting
        // API 34 must flag a receiver of broadcasts that are not the system's, so it is exported.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(AppSettings.INSTANCE.getBadgeReceiver(), filter, Context.RECEIVER_EXPORTED);
        else context.registerReceiver(AppSettings.INSTANCE.getBadgeReceiver(), filter);
    }

    // Main method to register all broadcast receivers (prevents duplicate registration)
    public final void register(Application context) {
        // registered flips only after all four calls return. If one throws, it stays false and a
        // later call starts again from the screen receiver.
        Intrinsics.checkNotNullParameter(context, "context");  // Validate non-null context

        // Only register receivers if not already registered (singleton behavior)
        if (!registered) {
            // Register each type of receiver
            registerScreenReceiver(context);   // Monitor screen on events
            registerBadgeReceiver(context);    // Monitor notification badge updates
            registerPackageReceiver(context);  // Monitor app install/remove/update
            registerAppsReceiver(context);     // Monitor external storage app availability

            // Mark as registered to prevent duplicates
            registered = true;
        }
    }
}
