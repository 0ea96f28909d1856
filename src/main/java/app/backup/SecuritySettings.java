/*
 * Saves the lock prefs together with the password, passwordhide, forgot, forgotans and hide tables
 * into one backup section, and restores them. On restore the order matters: the prefs are put and
 * committed first, then the tables are rewritten, then the lock service's own rows in the password
 * database are updated from the committed prefs. Each getter's default applies where the backup
 * had no value.
 */
package app.backup;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.bitmap.DatabaseManager;
import app.gl.dialogs.AppSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backup section for the passwords and the lock settings:
 * "[SECURITY]->VIBRATEPATTERN=false,...,password=R[],passwordHide=R[],forgot=R[],forgotAnswer=R[],hide=R[]
 * <-[END]->", each R a row of the PasswordDB, LockDB or HideDB table, as PrefPairs.readRows writes it.
 */
public final class SecuritySettings {
    private static final String[] intKeys = {"DEF_LOCKERBKCLR"};
    private static final String[] booleanKeys = {"VIBRATEPATTERN", "HIDEPATTERN", "FINGER_LOCK", "FOR_OWNER_ONLY",
            "USESAMEPASS", "VALID_PASSWORD", "PASSWORDINITIALIZED"};
    private final DeviceInfo device;

    public SecuritySettings(DeviceInfo device) {
        this.device = device;
    }

    public String getPrefix() {
        return "[SECURITY]->";
    }

    public String serialize() {
        Map<String, String> pairs = new LinkedHashMap<>();
        PrefPairs.addPrefs(pairs, intKeys);
        PrefPairs.addPrefs(pairs, booleanKeys);
        SQLiteDatabase passwordDb = DatabaseManager.instance.getPasswordDb();
        SQLiteDatabase lockDb = DatabaseManager.instance.getLockDb();
        // Each query lists the columns that writeRows later inserts by position, so the list must
        // stay that of the table, in its order.
        pairs.put("password", PrefPairs.readRows(passwordDb, "SELECT type,no FROM password"));
        pairs.put("passwordHide", PrefPairs.readRows(passwordDb, "SELECT type,no FROM passwordhide"));
        pairs.put("forgot", PrefPairs.readRows(lockDb, "SELECT id,question FROM forgot"));
        pairs.put("forgotAnswer", PrefPairs.readRows(lockDb, "SELECT answer FROM forgotans"));
        pairs.put("hide", PrefPairs.readRows(DatabaseManager.instance.getHideDb(), "SELECT name,cla FROM hide"));
        return PrefPairs.join(getPrefix(), pairs);
    }

    public void parse(String str) {
        Map<String, String> pairs = PrefPairs.parse(str, getPrefix());
        SharedPreferences prefs = AppSettings.INSTANCE.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        PrefPairs.putPrefs(editor, pairs, intKeys, booleanKeys);
        // As on a first start, the fingerprint lock stays off where this device has no sensor.
        if (!prefs.getBoolean("FINGER_SENSOR_AVAILABLE", true)) editor.putBoolean("FINGER_LOCK", false);
        // Committed before the database updates below, which read HIDEPATTERN, VIBRATEPATTERN,
        // FINGER_LOCK and DEF_LOCKERBKCLR back from the prefs.
        editor.commit();
        SQLiteDatabase passwordDb = DatabaseManager.instance.getPasswordDb();
        SQLiteDatabase lockDb = DatabaseManager.instance.getLockDb();
        // A table whose pair the section lacks keeps its current rows, unlike a missing pref,
        // which putPrefs removes.
        PrefPairs.writeRows(passwordDb, "password", pairs.get("password"));
        PrefPairs.writeRows(passwordDb, "passwordhide", pairs.get("passwordHide"));
        PrefPairs.writeRows(lockDb, "forgot", pairs.get("forgot"));
        PrefPairs.writeRows(lockDb, "forgotans", pairs.get("forgotAnswer"));
        PrefPairs.writeRows(DatabaseManager.instance.getHideDb(), "hide", pairs.get("hide"));
        // The lock service reads these rows, not the prefs, as PasswordActivity keeps them.
        passwordDb.execSQL("UPDATE passwordpattern SET hidep=?,vibra=?", new Object[]{
                prefs.getBoolean("HIDEPATTERN", false) ? 1 : 0, prefs.getBoolean("VIBRATEPATTERN", false) ? 1 : 0});
        // FINGER_LOCK is stored as the text "true" or "false" and is read after the sensor check
        // has forced it off where needed.
        passwordDb.execSQL("UPDATE augutils SET value=? WHERE name='finger'",
                new Object[]{String.valueOf(prefs.getBoolean("FINGER_LOCK", true))});
        // The colour is stored as decimal text; the default applies when the backup had no
        // DEF_LOCKERBKCLR.
        passwordDb.execSQL("UPDATE augutils SET value=? WHERE name='defaultLockerBk'",
                new Object[]{String.valueOf(prefs.getInt("DEF_LOCKERBKCLR", -32768))});
    }
}
