/*
 * Shared encoding for the backup sections: join writes a key, name=value pairs and an end marker,
 * and parse splits them back into an ordered map. addPrefs and putPrefs move prefs into and out of
 * those maps, and readRows and writeRows turn a table into one value. Bytes and text pass through
 * encode and decode, with a fixed marker standing for null so that a null survives the round trip.
 */
package app.backup;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.gl.dialogs.AppSettings;
import kotlin.text.StringsKt;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The body that the security, folder, swipe, look-feel, wallpaper and gesture sections write after
 * their key: "name=value" pairs joined by ",". Text and bytes go as Base64 with no line breaks, so
 * no value holds "," or one of the row separators "[]" and "&".
 */
final class PrefPairs {
    private static final String nullMarker = "NULL";

    private PrefPairs() {
    }

    /**
     * Reads a section as applySettings hands it on: the key, then the pairs. The key is cut off by
     * its length, so "" throws, as it does in the other sections.
     */
    static Map<String, String> parse(String section, String key) {
        Map<String, String> pairs = new LinkedHashMap<>();
        // Only the first '=' splits a pair, so Base64 padding stays in the value: for "a=b=c" the
        // key is "a" and the value "b=c". Pieces without '=' or starting with it are dropped, an
        // empty body gives an empty map, and a repeated name keeps its last value.
        for (String pair : StringsKt.split(section.substring(key.length()), new String[]{","}, false, 0)) {
            int assign = pair.indexOf('=');
            if (assign > 0) pairs.put(pair.substring(0, assign), pair.substring(assign + 1));
        }
        return pairs;
    }

    static String join(String key, Map<String, String> pairs) {
        StringBuilder builder = new StringBuilder(key);
        String separator = "";
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            builder.append(separator).append(pair.getKey()).append('=').append(pair.getValue());
            separator = ",";
        }
        // For key "[X]->" and pairs a=1, b=2 the result is "[X]->a=1,b=2 <-[END]->"; with no pairs
        // it is the key followed by the end marker alone.
        return builder.append(" <-[END]->").toString();
    }

    /**
     * Adds the stored value of each pref. A pref never stored is left out, so that a restore
     * brings back its default too.
     */
    static void addPrefs(Map<String, String> pairs, String[] keys) {
        Map<String, ?> stored = AppSettings.INSTANCE.getPrefs().getAll();
        for (String key : keys) {
            // String.valueOf gives text such as "4" or "true", which putPrefs parses back with
            // Integer.parseInt and Boolean.parseBoolean.
            if (stored.get(key) != null) pairs.put(key, String.valueOf(stored.get(key)));
        }
    }

    /**
     * Puts back the int and boolean prefs that the pairs hold, and removes those they lack.
     */
    static void putPrefs(SharedPreferences.Editor editor, Map<String, String> pairs, String[] intKeys, String[] booleanKeys) {
        for (String key : intKeys) {
            // A non-numeric int value throws NumberFormatException part way through, with earlier
            // puts still in the uncommitted editor; a boolean value other than "true", in any
            // case, restores as false.
            if (pairs.containsKey(key)) editor.putInt(key, Integer.parseInt(pairs.get(key)));
            else editor.remove(key);
        }
        for (String key : booleanKeys) {
            if (pairs.containsKey(key)) editor.putBoolean(key, Boolean.parseBoolean(pairs.get(key)));
            else editor.remove(key);
        }
    }

    static String encode(byte[] bytes) {
        // An empty array encodes as an empty string and decodes back to an empty array, not to
        // null.
        return bytes == null ? nullMarker : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] decode(String value) {
        return value == null || value.equals(nullMarker) ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    static String encodeText(String text) {
        return text == null ? nullMarker : encode(text.getBytes(StandardCharsets.UTF_8));
    }

    static String decodeText(String value) {
        byte[] bytes = decode(value);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The rows of a query: each column as text, joined by "&", each row followed by "[]".
     */
    static String readRows(SQLiteDatabase db, String query) {
        StringBuilder builder = new StringBuilder();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            for (int column = 0; column < cursor.getColumnCount(); column++) {
                if (column > 0) builder.append('&');
                // A SQL NULL column comes back from getString as null and is written as the null
                // marker, which writeRows turns back into a null value.
                builder.append(encodeText(cursor.getString(column)));
            }
            builder.append("[]");
        }
        cursor.close();
        return builder.toString();
    }

    /**
     * Empties the table, then inserts the rows that readRows wrote. Without rows (a value the
     * section lacks) the table is left as it is.
     */
    static void writeRows(SQLiteDatabase db, String table, String rows) {
        if (rows == null) return;
        // The table is emptied before any row is parsed, so an empty string, which readRows gives
        // for an empty table, leaves the table empty.
        db.execSQL("DELETE FROM " + table);
        for (String row : StringsKt.split(rows, new String[]{"[]"}, false, 0)) {
            if (row.isEmpty()) continue;
            List<String> columns = StringsKt.split(row, new String[]{"&"}, false, 0);
            Object[] values = new Object[columns.size()];
            StringBuilder marks = new StringBuilder();
            for (int column = 0; column < values.length; column++) {
                values[column] = decodeText(columns.get(column));
                marks.append(column > 0 ? ",?" : "?");
            }
            // The INSERT names no columns, so each row must carry every column of the table in
            // table order; the SELECT in each section has to list them that way.
            db.execSQL("INSERT INTO " + table + " VALUES(" + marks + ")", values);
        }
    }
}
