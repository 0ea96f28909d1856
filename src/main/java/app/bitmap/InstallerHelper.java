/*
 * Supplies Handler factories and the name of the package that installed an app, alongside fixed
 * mode numbers and key strings read through getters.
 */
package app.bitmap;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

public final class InstallerHelper {
    public static final InstallerHelper INSTANCE = new InstallerHelper();
    private static final int modeFour = 6;
    private static final int modeOne = 4;
    private static final int modeThree = 3;
    private static final int modeTwo = 5;
    private static final String fromFolderKey = "from-folder";
    private static final String fromHomeGestureKey = "from-home-ges";

    private InstallerHelper() {
    }

    /**
     * Binds to the calling thread's looper; on a thread without one, checkNotNull throws a
     * NullPointerException.
     */
    public final Handler createLooperHandler() {
        Looper myLooper = Looper.myLooper();
        Intrinsics.checkNotNull(myLooper);
        return new Handler(myLooper);
    }

    /**
     * A handler on the main thread, whatever thread calls this.
     */
    public static Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * API 30 and later read getInstallSourceInfo, and older versions use getInstallerPackageName.
     * An unknown package, any exception and a null answer all give an empty string.
     */
    public final String getInstallerPackage(PackageManager packageManager, String pname) {
        String str = null;
        Intrinsics.checkNotNullParameter(packageManager, "packageManager");
        Intrinsics.checkNotNullParameter(pname, "pname");
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                str = packageManager.getInstallSourceInfo(pname).getInstallingPackageName();
            } else {
                str = packageManager.getInstallerPackageName(pname);
            }
        } catch (Exception e) {
        }
        return str == null ? "" : str;
    }

    public final int getModeFour() {
        return modeFour;
    }

    public final int getModeOne() {
        return modeOne;
    }

    public final int getModeTwo() {
        return modeTwo;
    }

    public final int getModeThree() {
        return modeThree;
    }

    public final String getFromFolderKey() {
        return fromFolderKey;
    }

    public final String getFromHomeGestureKey() {
        return fromHomeGestureKey;
    }
}
