/*
 * Copies the home gesture library file whole into a backup section and writes it back on restore.
 * Both directions locate the file through libraryFile, which joins the files directory and the
 * library path as plain strings with no separator added between them.
 */
package app.backup;

import app.bitmap.StoragePaths;
import app.gl.dialogs.AppSettings;
import kotlin.io.FilesKt;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backup section for the drawn home gestures: "[HOME-GESTURE]->library=B <-[END]->", B being the
 * gesture library file ("geshome" in the app's files) as Base64, or "NULL" when there is none.
 */
public final class GestureBackup {
    private final DeviceInfo device;

    public GestureBackup(DeviceInfo device) {
        this.device = device;
    }

    public String getPrefix() {
        return "[HOME-GESTURE]->";
    }

    private File libraryFile() {
        return new File(AppSettings.INSTANCE.getAugRepository().getContext().getFilesDir() + StoragePaths.instance.getGestureLibraryPath());
    }

    public String serialize() {
        File file = libraryFile();
        Map<String, String> pairs = new LinkedHashMap<>();
        pairs.put("library", PrefPairs.encode(file.exists() ? FilesKt.readBytes(file) : null));
        return PrefPairs.join(getPrefix(), pairs);
    }

    /**
     * Replaces the library with the one in the backup; a backup with none leaves no library.
     */
    public void restoreFrom(String str) {
        // A section that lacks the library pair also decodes to null, so it deletes the file as
        // well.
        byte[] library = PrefPairs.decode(PrefPairs.parse(str, getPrefix()).get("library"));
        File file = libraryFile();
        if (library == null) file.delete();
        else FilesKt.writeBytes(file, library);
    }
}
