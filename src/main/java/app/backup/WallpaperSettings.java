/*
 * Saves the system wallpaper image, the owner and guest pictures from the app's files and their
 * two switches into a backup section, and restores them in that order. The Context comes from the
 * application at construction, so an instance needs AUGApplication.onCreate to have run. An
 * IOException while setting the wallpaper ends the restore before the pictures and prefs are
 * written.
 */
package app.backup;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.gl.dialogs.AppSettings;
import app.gl.dialogs.ErrorLogger;
import app.gl.dialogs.ThemeHelper;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backup section for what the wallpaper screen sets: "[WALLPAPER]->wallpaper=B,ownerimg=B,guestimg=B,
 * OWNERIMG=true,GUESTIMG=false <-[END]->". B is an image as Base64, or "NULL": the system
 * wallpaper, and the owner's and guest's pictures that WallpaperSet keeps in the app's files.
 */
public final class WallpaperSettings {
    private static final String[] booleanKeys = {"OWNERIMG", "GUESTIMG"};
    private static final String[] pictures = {"ownerimg", "guestimg"};
    private final DeviceInfo device;
    private final Context context;

    public WallpaperSettings(DeviceInfo device) {
        this.device = device;
        this.context = AppSettings.INSTANCE.getAugRepository().getContext();
    }

    public String getPrefix() {
        return "[WALLPAPER]->";
    }

    /**
     * The image of the system wallpaper, or null for a live or default one. Where the system lets
     * no launcher read it, the section goes without it rather than failing the whole backup.
     */
    private byte[] readWallpaper() throws IOException {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        try {
            // Before API 24 there is no getWallpaperFile, so the current drawable is turned into
            // PNG bytes instead.
            if (Build.VERSION.SDK_INT < 24) return ThemeHelper.INSTANCE.drawableToPngBytes(manager.getDrawable());
            ParcelFileDescriptor file = manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            if (file == null) return null;
            // try-with-resources closes the stream and the finally block closes the descriptor, on
            // success or failure alike.
            try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
                return ByteStreamsKt.readBytes(in);
            } finally {
                file.close();
            }
        } catch (SecurityException e) {
            // The error is logged and the section then carries the null marker for the wallpaper.
            ErrorLogger.instance.logError(e);
            return null;
        }
    }

    public String serialize() throws IOException {
        Map<String, String> pairs = new LinkedHashMap<>();
        // Pairs are added in the order the section format shows: the wallpaper, the two pictures,
        // then the switches.
        pairs.put("wallpaper", PrefPairs.encode(readWallpaper()));
        for (String picture : pictures) {
            File file = context.getFileStreamPath(picture);
            pairs.put(picture, PrefPairs.encode(file.exists() ? FilesKt.readBytes(file) : null));
        }
        PrefPairs.addPrefs(pairs, booleanKeys);
        return PrefPairs.join(getPrefix(), pairs);
    }

    public void parse(String str) throws IOException {
        Map<String, String> pairs = PrefPairs.parse(str, getPrefix());
        byte[] wallpaper = PrefPairs.decode(pairs.get("wallpaper"));
        // A null or missing wallpaper leaves the current one in place, unlike the pictures below,
        // which are deleted.
        if (wallpaper != null) WallpaperManager.getInstance(context).setStream(new ByteArrayInputStream(wallpaper));
        for (String picture : pictures) {
            byte[] bytes = PrefPairs.decode(pairs.get(picture));
            // getFileStreamPath and deleteFile both address the same name in the app's files
            // directory.
            if (bytes == null) context.deleteFile(picture);
            else FilesKt.writeBytes(context.getFileStreamPath(picture), bytes);
        }
        SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
        PrefPairs.putPrefs(editor, pairs, new String[0], booleanKeys);
        editor.commit();
    }
}
