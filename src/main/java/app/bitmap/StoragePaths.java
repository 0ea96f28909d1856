package app.bitmap;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class StoragePaths {
    public static final StoragePaths instance = new StoragePaths();
    /**
     * The drawn gestures' library file, to be put after a files folder. On Android the separator
     * is "/", so this gives "/geshome".
     */
    private static String path = Intrinsics.stringPlus(File.separator, "geshome");

    private StoragePaths() {
    }

    public final String getGestureLibraryPath() {
        return path;
    }
}
