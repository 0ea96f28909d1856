/*
 * Small static helpers over Android colors: alpha scaling, theme attribute lookup through
 * Material's resolver, a light/dark test and alpha compositing.
 */
package color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;

public class ColorUtils {

    /**
     * Scales the color's own alpha by alpha/255 in integer math, truncating: a color alpha of 200
     * with alpha 128 gives 200*128/255 = 100.
     */
    public static int multiplyAlpha(int color, int alpha) {
        int a = Color.alpha(color);
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, a * alpha / 255);
    }

    /**
     * Returns the resolved data without checking its type; only an unresolved attribute falls back
     * to defaultColor.
     */
    public static int getThemeColor(Context context, int attrId, int defaultColor) {
        TypedValue value = MaterialAttributes.resolve(context, attrId);
        if (value != null)
            return value.data;
        else
            return defaultColor;
    }

    public static int getColorAttr(Context context, int attrId, String name) {
        return MaterialAttributes.resolveOrThrow(context, attrId, name);
    }

    public static int getColorAttr(View view, int attrId) {
        return MaterialAttributes.resolveOrThrow(view,attrId);
    }

    public static int getColorAttrOrDefault(View view, int attrId, int defaultColor) {
        return getThemeColor(view.getContext(), attrId, defaultColor);
    }

    /**
     * Only the value 0 (transparent) is forced to count as dark; any other color is light when its
     * luminance is above 0.5.
     */
    public static boolean isLightColor(int color) {
        return (color != Color.TRANSPARENT) && (androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5);
    }

    /**
     * Takes bottom then top, the reverse of compositeColors, which takes the foreground first.
     */
    public static int overlay(int bottom, int top) {
        return androidx.core.graphics.ColorUtils.compositeColors(top, bottom);
    }

    /**
     * Scales the foreground alpha before compositing: alpha 255 with 0.5 rounds 127.5 up to 128.
     */
    public static int blendColors(int backgroundColor, int foregroundColor, float alpha) {
        int foregroundAlpha = Color.alpha(foregroundColor);
        int modifiedAlpha = Math.round(foregroundAlpha * alpha);
        return overlay(backgroundColor, androidx.core.graphics.ColorUtils.setAlphaComponent(foregroundColor, modifiedAlpha));
    }

    public static int blendViewColors(View view, int backgroundColorAttrId, int foregroundColorAttrId, float alpha) {
        int backgroundColor = getColorAttr(view, backgroundColorAttrId);
        int foregroundColor = getColorAttr(view, foregroundColorAttrId);
        return blendColors(backgroundColor, foregroundColor, alpha);
    }
}
