package g.app.gl.al;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import model.ItemInfo;

/**
 * Callbacks through which the launcher's screens, drawers and settings reach the host. Every
 * method either starts an action or reports a change, and none returns a value.
 */
public interface LauncherController {

    public void launch(Intent intent);

    public void post(Intent intent);

    public void onAllAppClick();

    public void showFolder(ItemInfo folderInfo);

    public void showFolderCreateAlert(String name, String id, Drawable ico, String packageName,
                                      boolean m);

    public void onFolderClose();

    public void onPackageChanged();

    public void onDataReload(boolean noUserChange);

    public void setBoolTextSearch(boolean searching);

    public void onColorStyleChanged();

    public void onBackPressed();

    public void setSpinnerForView(boolean mightNeedSpinner);

    public void setWallPaper(boolean setColor);

    public void doWallpaperChange(int num, byte[] images, String name, boolean turContactSupport);

    void setSearchFromList(String[] list);

    public void onHome();

    public void onNotificationAlwaysOn();

    public void onCallerFlashOn();

    public void onWidgetsChanged();

    public void onSettingsChanged();

    public void onDrawerClose();
}
