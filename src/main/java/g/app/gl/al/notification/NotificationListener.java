package g.app.gl.al.notification;

import android.annotation.TargetApi;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;



/**
 * Mirrors other apps' notifications as broadcasts carrying the package name: a count broadcast
 * when a numbered notification first appears and a removed broadcast when one goes. The list
 * records which notifications (package and id) were already announced.
 */
public final class NotificationListener extends NotificationListenerService {
    private final String gmailPackage = "com.google.android.gm";
    private final String facebookPackage = "com.facebook.katana";
    private final String playStorePackage = "com.android.vending";
    private final ArrayList<StatusBarNotification> notifications = new ArrayList<>();

    private void sendCountBroadcast(String packageName, StatusBarNotification sbn) {
        if (isExcluded(packageName)) {
            return;
        }
        android.app.Notification notification = sbn.getNotification();
        if (notification == null) {
            return;
        }
        // Only notifications that carry a count are reported; number stays 0 unless the posting
        // app sets it.
        if (notification.number < 1) {
            return;
        }
        // Only the first post of a package's id broadcasts, so updates to a tracked notification
        // stay silent.
        if (!addIfAbsent(sbn)) {
            return;
        }
        Intent intent = new Intent("g.app.gl.al.NOTIFICATION_COUNT");
        intent.putExtra("package", packageName);
        sendBroadcast(intent);
    }

    /**
     * Returns true only when sbn was added, i.e. no tracked entry had the same package and id.
     */
    private boolean addIfAbsent(StatusBarNotification sbn) {
        boolean alreadyPresent = false;
        for (StatusBarNotification existing : notifications) {
            if (existing.getId() == sbn.getId() && Intrinsics.areEqual(existing.getPackageName(), sbn.getPackageName())) {
                alreadyPresent = true;
                break;
            }
        }
        if (alreadyPresent) {
            return false;
        }
        notifications.add(sbn);
        return true;
    }

    private boolean isExcluded(String packageName) {
        return Intrinsics.areEqual(packageName, gmailPackage)
                || Intrinsics.areEqual(packageName, facebookPackage)
                || Intrinsics.areEqual(packageName, playStorePackage);
    }

    private void handleRemoved(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        String packageName = sbn.getPackageName();
        // This app's own notifications are ignored for both posting and removal.
        if (Intrinsics.areEqual(packageName, getPackageName())) {
            return;
        }
        sendRemovedBroadcast(packageName, sbn);
    }

    private void handlePosted(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        String packageName = sbn.getPackageName();
        if (Intrinsics.areEqual(packageName, getPackageName())) {
            return;
        }
        sendCountBroadcast(packageName, sbn);
    }

    private void removeTracked(StatusBarNotification sbn) {
        StatusBarNotification match = null;
        for (StatusBarNotification existing : notifications) {
            if (existing.getId() == sbn.getId() && Intrinsics.areEqual(existing.getPackageName(), sbn.getPackageName())) {
                match = existing;
                break;
            }
        }
        if (match != null) {
            notifications.remove(match);
        }
    }

    private void sendRemovedBroadcast(String packageName, StatusBarNotification sbn) {
        if (isExcluded(packageName)) {
            return;
        }
        android.app.Notification notification = sbn.getNotification();
        if (notification == null) {
            return;
        }
        if (notification.number < 1) {
            return;
        }
        // Dropping the tracked entry first lets a later post with the same id broadcast again.
        removeTracked(sbn);
        Intent intent = new Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
        intent.putExtra("package", packageName);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Reseeded on every connect so the list matches what is active at that moment. Ids already
        // showing then stay silent when reposted.
        notifications.clear();
        StatusBarNotification[] current = getActiveNotifications();
        notifications.addAll(CollectionsKt.listOf(Arrays.copyOf(current, current.length)));
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        handlePosted(sbn);
    }

    /**
     * None of the overloads call super, so each event reaches handlePosted once whichever overload
     * the platform invokes.
     */
    @TargetApi(20)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap) {
        handlePosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        handleRemoved(sbn);
    }

    @TargetApi(20)
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, NotificationListenerService.RankingMap rankingMap,
            int removalReason) {
        handleRemoved(sbn);
    }
}
