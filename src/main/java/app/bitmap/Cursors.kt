/*
 * Kotlin property forms of CursorChecks, with the same failure handling.
 */
package app.bitmap

import android.database.Cursor

/** True when the cursor has no rows, or its count cannot be read. */
val Cursor.isEmpty: Boolean get() = CursorChecks.isEmpty(this)
val Cursor.isNotEmpty: Boolean get() = CursorChecks.isNotEmpty(this)
