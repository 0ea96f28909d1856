/*
 * Saves the swipe switches, each gesture's chosen name and class, and the swipe table into a
 * backup section, and restores them. Names and classes go as Base64 text, so a comma or separator
 * in them cannot break the pairs. A type that was never set is left out on save and removed on
 * restore.
 */
package app.backup;

import android.content.SharedPreferences;

import app.bitmap.DatabaseManager;
import app.gl.dialogs.AppSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backup section for the swipe actions: "[SWIPE]->SWIPE=true,...,swipeup=T,swipeupcna=T,...,rows=R[]R[]
 * <-[END]->". Each swipe type keeps its shown name under the type and its class under type + "cna"
 * (T as Base64 text), and R is a SwipeDB row (type, package, class or shortcut).
 */
public final class SwipeSettings {
    private static final String[] booleanKeys = {"SWIPE", "SWIPE_ONE_FINGER", "SWIPE_TWO_FINGER"};
    private static final String[] types = {"swipeup", "swipedown", "swipeleft", "swiperight", "swipeup2", "swipedown2",
            "swipeleft2", "swiperight2", "doubletap", "longclick"};
    private final DeviceInfo device;

    public SwipeSettings(DeviceInfo device) {
        this.device = device;
    }

    public String getPrefix() {
        return "[SWIPE]->";
    }

    public String serialize() {
        Map<String, String> pairs = new LinkedHashMap<>();
        PrefPairs.addPrefs(pairs, booleanKeys);
        SharedPreferences prefs = AppSettings.INSTANCE.getPrefs();
        for (String type : types) {
            for (String key : new String[]{type, type + "cna"}) {
                if (prefs.contains(key)) pairs.put(key, PrefPairs.encodeText(prefs.getString(key, null)));
            }
        }
        pairs.put("rows", PrefPairs.readRows(DatabaseManager.instance.getSwipeDb(), "SELECT type,pname,cname FROM swipe"));
        return PrefPairs.join(getPrefix(), pairs);
    }

    public void parse(String str) {
        Map<String, String> pairs = PrefPairs.parse(str, getPrefix());
        SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
        // No int prefs belong to this section, so an empty list is passed.
        PrefPairs.putPrefs(editor, pairs, new String[0], booleanKeys);
        for (String type : types) {
            for (String key : new String[]{type, type + "cna"}) {
                if (pairs.containsKey(key)) editor.putString(key, PrefPairs.decodeText(pairs.get(key)));
                else editor.remove(key);
            }
        }
        editor.commit();
        // The rows are written after the prefs commit; the query's three columns must match the
        // swipe table's columns in order for the positional INSERT.
        PrefPairs.writeRows(DatabaseManager.instance.getSwipeDb(), "swipe", pairs.get("rows"));
    }
}
