package app.bitmap;

import android.database.Cursor;

import app.gl.dialogs.ExceptionLog;

public final class CursorExtKt {
    public static final boolean isEmpty(Cursor cursor) {
        boolean z = true;
        try {
            // A cursor whose count cannot be read is logged and treated as empty.
            if (cursor.getCount() > 0) {
                z = false;
            }

        } catch (Exception e) {
            ExceptionLog.logException(e);
            return true;
        }
        return z;
    }

    public static final boolean isNotEmpty(Cursor cursor) {
        return !isEmpty(
                cursor);
    }
}
