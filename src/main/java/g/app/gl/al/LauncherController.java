package g.app.gl.al;

import android.graphics.drawable.Drawable;

import app.home.drag.ItemInfo;

/**
 * Callbacks through which the launcher's screens, drawers and settings reach the host. Every
 * method either starts an action or reports a change, and none returns a value.
 */
public interface LauncherController {

    public void addWidget(ItemInfo folderInfo);

    public void addShortcut(String name, String id, Drawable ico, String packageName,
                                      boolean m);

    public void onUninstall();

    public void onDragStart();

    public void setAnimated(boolean noUserChange);

    public void setVisible(boolean searching);

    public void refresh();

    public void onBackPressed();

    public void setHighlighted(boolean mightNeedSpinner);

    public void setLocked(boolean setColor);

    public void hideWindow(boolean setColor);

    public void onDataReceived(int num, byte[] images, String name, boolean turContactSupport);

    public void showHome();

    public void showMenu();

    public void onLayoutChanged();

    public void onDragEnd();

    /** Apps were installed, updated or changed, or the day changed: the app lists load again. */
    public void reloadApps();

    /** An unread count changed: the badges show the current counts. */
    public void onUnreadCountChanged();
}
