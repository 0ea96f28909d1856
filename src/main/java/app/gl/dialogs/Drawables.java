package app.gl.dialogs;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class Drawables {
    /**
     * Prefers a mutated new instance from the constant state, leaving the source untouched. With
     * no constant state, or on an exception, it mutates and returns the original itself.
     */
    public static final Drawable copyDrawable(Drawable drawable) {
        Intrinsics.checkNotNullParameter(drawable, "<this>");
        Drawable copied;
        try {
            Drawable.ConstantState constantState = drawable.getConstantState();
            copied = null;
            if (constantState != null) {
                Drawable newDrawable = constantState.newDrawable();
                if (newDrawable != null) {
                    copied = newDrawable.mutate();
                }
            }
            if (copied == null) {
                copied = drawable.mutate();
            }
            Intrinsics.checkNotNullExpressionValue(copied, "{\n        constantState?\u2026utate() ?: mutate()\n    }");
        } catch (Exception e) {
            copied = drawable.mutate();
            Intrinsics.checkNotNullExpressionValue(copied, "{\n        mutate()\n    }");
        }
        return copied;
    }
}
