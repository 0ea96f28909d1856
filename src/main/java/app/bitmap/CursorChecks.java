/*
 * Cursor emptiness checks that never throw; isNotEmpty negates isEmpty, so a cursor whose count
 * fails reads as empty to both.
 */
package app.bitmap;

import android.database.Cursor;

import app.gl.dialogs.ExceptionLog;

public final class CursorChecks {
    public static final boolean isEmpty(Cursor cursor) {
        try {
            // A cursor whose count cannot be read is logged and treated as empty.
            return cursor.getCount() <= 0;
        } catch (Exception e) {
            ExceptionLog.logException(e);
            return true;
        }
    }

    public static final boolean isNotEmpty(Cursor cursor) {
        return !isEmpty(
                cursor);
    }
}
