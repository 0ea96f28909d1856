package app.gl.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import app.bitmap.IconLoader;
import kotlin.jvm.internal.Intrinsics;

public final class FolderBackgroundRenderer {

    /**
     * Replaces AppSettings' default icon with a fresh bitmap of the tinted folder background,
     * which getFolder relies on and composeIcons scales.
     */
    public FolderBackgroundRenderer(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Load the drawable resource
        Drawable backDrawable = IconLoader.Companion.loadDrawable(context, R.drawable.folder_back_white);

        // Set transparency based on preference
        backDrawable.setAlpha(Color.alpha(AppSettings.INSTANCE.getPrefs().getInt("FOLDERICCLR", -1761607681)));
        // Apply color filter using preference color
        backDrawable.setColorFilter(AppSettings.INSTANCE.getPrefs().getInt("FOLDERICCLR", -1761607681), PorterDuff.Mode.SRC_ATOP);

        // Get drawable dimensions
        int width = backDrawable.getIntrinsicWidth();
        // Both sizes must be positive or createBitmap throws. ARGB_4444 keeps 4 bits per channel,
        // so the tint is stored with reduced precision.
        int height = backDrawable.getIntrinsicHeight();

        // Create a bitmap and canvas
        AppSettings.INSTANCE.setDefaultIcon(
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
        );

        Bitmap bitmap = AppSettings.INSTANCE.getDefaultIcon();
        Intrinsics.checkNotNull(bitmap);

        Canvas canvas = new Canvas(bitmap);

        // Set drawable bounds to fill the bitmap
        backDrawable.setBounds(0, 0, width, height);

        // Draw the drawable to the bitmap
        backDrawable.draw(canvas);

        canvas.save();
    }
}
