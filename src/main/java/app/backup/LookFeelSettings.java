/*
 * Saves the theme, animation and colour prefs into a backup section and restores them. On restore
 * the prefs are committed first and only then read back to mirror the adaptive flag and the theme
 * into the password database. That order makes the update see the restored values, or the defaults
 * true and 0 when the backup lacked them.
 */
package app.backup;

import android.content.SharedPreferences;

import app.bitmap.DatabaseManager;
import app.gl.dialogs.AppSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backup section for the theme and the colours of the dialogs and system bars:
 * "[LOOK-FEEL]->THEME=0,ANIMATION=true,... <-[END]->", the prefs under their own names.
 */
public final class LookFeelSettings {
    private static final String[] intKeys = {"THEME", "HOMEANIM", "USERNAMECLR", "DALERTTITLECLR", "DALERTTXTCLR",
            "DALERTBTNCLR", "DALERTICCLR", "DALERTBKCLR", "ALERTTITLECLR", "ALERTTXTCLR", "ALERTBTNCLR", "ALERTICCLR",
            "ALERTBKCLR"};
    private static final String[] booleanKeys = {"ANIMATION", "ADAPTIVE", "BLACKSYSTEMDECORSTATUS", "BLACKSYSTEMDECORNAV",
            "ISINVISSTATUS"};
    private final DeviceInfo device;

    public LookFeelSettings(DeviceInfo device) {
        this.device = device;
    }

    public String getPrefix() {
        return "[LOOK-FEEL]->";
    }

    public String serialize() {
        Map<String, String> pairs = new LinkedHashMap<>();
        PrefPairs.addPrefs(pairs, intKeys);
        PrefPairs.addPrefs(pairs, booleanKeys);
        return PrefPairs.join(getPrefix(), pairs);
    }

    public void parse(String str) {
        Map<String, String> pairs = PrefPairs.parse(str, getPrefix());
        SharedPreferences prefs = AppSettings.INSTANCE.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        // Keys absent from the backup are removed rather than left as they were, so a restore also
        // resets them to the defaults their readers use.
        PrefPairs.putPrefs(editor, pairs, intKeys, booleanKeys);
        editor.commit();
        // The lock service takes the theme from the PasswordDB theme row, as the first start writes it.
        DatabaseManager.instance.getPasswordDb().execSQL("UPDATE theme SET adaptive=?,thme=?",
                new Object[]{prefs.getBoolean("ADAPTIVE", true) ? 1 : 0, prefs.getInt("THEME", 0)});
    }
}
