/*
 * Turns an image stored under the app's files directory into a circular drawable, and on failure
 * turns off the matching image preference.
 */
package app.bitmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.gl.dialogs.AppSettings;
import kotlin.jvm.internal.Intrinsics;

public final class RoundedImageLoader {
    /**
     * The file path is filesDir + "/" + path. When decoding gives null, OWNERIMG is set false for
     * path "ownerimg" and GUESTIMG for any other path, and null is returned. apply writes that
     * change asynchronously.
     */
    public final RoundedBitmapDrawable loadRoundedIcon(Context context, String path) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir());
        sb.append("/" + path);
        String filePath = sb.toString();
        ScaledBitmapLoader scaledBitmapLoader = new ScaledBitmapLoader();
        Bitmap decodedFile = scaledBitmapLoader.loadScaledBitmap(filePath, context, false);
        if (decodedFile == null) {
            SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
            editor.putBoolean(Intrinsics.areEqual(path, "ownerimg") ? "OWNERIMG" : "GUESTIMG", false);
            editor.apply();
            return null;
        }
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), decodedFile);
        Intrinsics.checkNotNullExpressionValue(roundedBitmapDrawable, "create(context.resources, bitmap)");
        roundedBitmapDrawable.setCircular(true);
        return roundedBitmapDrawable;
    }
}
