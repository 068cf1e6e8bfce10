/*
 * Mutable holder for a single database cursor, set and read directly.
 */
package app.loader;

import android.database.Cursor;

public final class CursorHolder {
    public Cursor cursor;
}
