package g.app.gl.al;

import android.graphics.drawable.Drawable;

import app.home.drag.ItemInfo;

/**
 * Callbacks through which the launcher's screens, drawers and settings reach the host. Every
 * method either starts an action or reports a change, and none returns a value.
 */
public interface LauncherController {

    /** An item was just stored on a page or in the dock: it shows there. */
    public void showAddedItem(ItemInfo item);

    /** The label of drawer app packageName/className changed, and its icon too when withIcon is set. */
    public void updateDrawerApp(String packageName, String className, Drawable icon, String label,
                                      boolean withIcon);

    public void rebuildHome();

    /** The drawer's sizes changed. */
    public void onDrawerSizesChanged();

    /** The page overview closed; pagesChanged when a page was added, removed or moved. */
    public void onPageOverviewClosed(boolean pagesChanged);

    /** The dock's sizes changed. */
    public void onDockSizesChanged(boolean changed);

    public void refresh();

    public void onBackPressed();

    /** The home's sizes changed; gridChanged when its number of rows or columns did. */
    public void onHomeSizesChanged(boolean gridChanged);

    /** The gesture grid's look changed; sizesChanged unless only its background colour did. */
    public void onGestureViewChanged(boolean sizesChanged);

    /** The dock's background changed. */
    public void onDockBackgroundChanged(boolean setColor);

    /** The label of home item itemId changed, and its icon too when withIcon is set. */
    public void updateHomeItem(int itemId, byte[] icon, String label, boolean withIcon);

    /** The drawer's background changed. */
    public void onDrawerBackgroundChanged();

    public void showMenu();

    /** The gesture library changed. */
    public void onGesturesChanged();

    /** The gesture region changed. */
    public void onGestureRegionChanged();

    /** Apps were installed, updated or changed, or the day changed: the app lists load again. */
    public void reloadApps();

    /** An unread count changed: the badges show the current counts. */
    public void onUnreadCountChanged();
}
