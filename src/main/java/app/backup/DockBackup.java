/*
 * Converts the dock's look settings between SharedPreferences and one backup section of the form
 * "[DOCK-BK]->key=value,..." ended by " <-[END]->". serialize loads the twelve stored values into
 * fields and joins them into text. applyBackup parses such text back into the same fields and then
 * writes them all to preferences. The fields carry the values between the load or parse step and
 * the save or output step. The names used in the text differ from the preference keys.
 */
package app.backup;

import android.content.SharedPreferences;

import app.gl.dialogs.AppSettings;

import java.util.List;
import kotlin.text.StringsKt;

public final class DockBackup {

    private final DeviceInfo device;
    private int bkClr;
    /**
     * These are the names used inside the backup text, not the preference keys. Case-sensitive
     * prefix matching in applyBackup depends on no name being a prefix of another, and none of the
     * twelve is.
     */
    private final String bkClrKey;
    private final String strokeClrKey;
    private final String strokeSizeKey;
    private final String drawBehindNavKey;
    private final String leftTopKey;
    private final String leftBottomKey;
    private final String rightTopKey;
    private final String rightBottomKey;
    private final String mTopKey;
    private final String mRightKey;
    private final String mBottomKey;
    private final String mLeftKey;
    private int rightBottom;
    private int rightTop;
    private int leftBottom;
    private int leftTop;
    private boolean drawBehindNav;
    private int strokeClr;
    private int strokeSize;
    private boolean mBottom;
    private boolean mRight;
    private boolean mTop;
    private boolean mLeft;
    private final String separator;
    private final String assignSign;

    public String getSeparator() {
        return this.separator;
    }

    public String getAssignSign() {
        return this.assignSign;
    }

    public String getHeaderKey() {
        return "[DOCK-BK]->";
    }

    public DockBackup(DeviceInfo device) {
        this.device = device;
        this.separator = ",";
        this.assignSign = "=";
        this.bkClrKey = "bkClr";
        this.strokeClrKey = "strokeClr";
        this.strokeSizeKey = "strokeSize";
        this.drawBehindNavKey = "drawBehindNav";
        this.leftTopKey = "leftTop";
        this.leftBottomKey = "leftBottom";
        this.rightTopKey = "rightTop";
        this.rightBottomKey = "rightBottom";
        this.mTopKey = "mTop";
        this.mRightKey = "mRight";
        this.mBottomKey = "mBottom";
        this.mLeftKey = "mLeft";
    }

    public String serialize() {
        loadPreferences();
        // With all stored values at their defaults, the output begins
        // "[DOCK-BK]->leftTop=0,leftBottom=0,..." and ends ",strokeSize=0 <-[END]->". Booleans are
        // written as true or false.
        return getHeaderKey() + this.leftTopKey + getAssignSign() + this.leftTop + getSeparator() + this.leftBottomKey + getAssignSign() + this.leftBottom + getSeparator() + this.rightTopKey + getAssignSign() + this.rightTop + getSeparator() + this.rightBottomKey + getAssignSign() + this.rightBottom + getSeparator() + this.mTopKey + getAssignSign() + this.mTop + getSeparator() + this.mLeftKey + getAssignSign() + this.mLeft + getSeparator() + this.mRightKey + getAssignSign() + this.mRight + getSeparator() + this.mBottomKey + getAssignSign() + this.mBottom + getSeparator() + this.drawBehindNavKey + getAssignSign() + this.drawBehindNav + getSeparator() + this.bkClrKey + getAssignSign() + this.bkClr + getSeparator() + this.strokeClrKey + getAssignSign() + this.strokeClr + getSeparator() + this.strokeSizeKey + getAssignSign() + this.strokeSize + " <-[END]->";
    }

    public void loadPreferences() {
        AppSettings appSettings = AppSettings.INSTANCE;
        // Each read supplies a default, so a preference that was never set still serializes with a
        // value.
        this.leftTop = appSettings.getPrefs().getInt("DOCKBKlefttop", 0);
        this.leftBottom = appSettings.getPrefs().getInt("DOCKBKleftbottom", 0);
        this.rightTop = appSettings.getPrefs().getInt("DOCKBKrighttop", 0);
        this.rightBottom = appSettings.getPrefs().getInt("DOCKBKrightbottom", 0);
        this.mTop = appSettings.getPrefs().getBoolean("DOCKBKmtop", false);
        this.mLeft = appSettings.getPrefs().getBoolean("DOCKBKmleft", false);
        this.mRight = appSettings.getPrefs().getBoolean("DOCKBKmright", false);
        this.mBottom = appSettings.getPrefs().getBoolean("DOCKBKmbottom", false);
        this.drawBehindNav = appSettings.getPrefs().getBoolean("DOCKBKdrawnavbar", true);
        this.bkClr = appSettings.getPrefs().getInt("DOCKBKbkclr", 285212671);
        this.strokeClr = appSettings.getPrefs().getInt("DOCKBKstrokeclr", 16777215);
        this.strokeSize = appSettings.getPrefs().getInt("DOCKBKstrokesize", 0);
    }

    public void applyBackup(String str) {
        // The tag is removed by length without checking it, so the input must begin with the tag.
        // An input shorter than the tag, such as "", makes substring throw.
        String data = str.substring(getHeaderKey().length());
        String[] separators = {getSeparator()};
        // BackupManager passes the section without its end marker, so the last pair's value is
        // clean for parsing. Pairs can come in any order.
        List<String> keys = StringsKt.split(data, separators, false, 0);
        for (String k : keys) {
            if (StringsKt.startsWith(k, this.bkClrKey, false)) {
                // The value starts after the name and "=". For example, "bkClr=42" gives
                // substring(6), which is "42". A non-numeric value makes parseInt throw.
                String value = k.substring(this.bkClrKey.length() + getAssignSign().length());
                this.bkClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(k, this.strokeClrKey, false)) {
                String value = k.substring(this.strokeClrKey.length() + getAssignSign().length());
                this.strokeClr = Integer.parseInt(value);
            } else if (StringsKt.startsWith(k, this.strokeSizeKey, false)) {
                String value = k.substring(this.strokeSizeKey.length() + getAssignSign().length());
                this.strokeSize = Integer.parseInt(value);
            } else if (StringsKt.startsWith(k, this.drawBehindNavKey, false)) {
                String value = k.substring(this.drawBehindNavKey.length() + getAssignSign().length());
                this.drawBehindNav = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(k, this.leftTopKey, false)) {
                String value = k.substring(this.leftTopKey.length() + getAssignSign().length());
                this.leftTop = Integer.parseInt(value);
            } else if (StringsKt.startsWith(k, this.leftBottomKey, false)) {
                String value = k.substring(this.leftBottomKey.length() + getAssignSign().length());
                this.leftBottom = Integer.parseInt(value);
            } else if (StringsKt.startsWith(k, this.rightTopKey, false)) {
                String value = k.substring(this.rightTopKey.length() + getAssignSign().length());
                this.rightTop = Integer.parseInt(value);
            } else if (StringsKt.startsWith(k, this.rightBottomKey, false)) {
                String value = k.substring(this.rightBottomKey.length() + getAssignSign().length());
                this.rightBottom = Integer.parseInt(value);
            } else if (StringsKt.startsWith(k, this.mTopKey, false)) {
                String value = k.substring(this.mTopKey.length() + getAssignSign().length());
                this.mTop = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(k, this.mRightKey, false)) {
                String value = k.substring(this.mRightKey.length() + getAssignSign().length());
                this.mRight = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(k, this.mBottomKey, false)) {
                String value = k.substring(this.mBottomKey.length() + getAssignSign().length());
                this.mBottom = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(k, this.mLeftKey, false)) {
                String value = k.substring(this.mLeftKey.length() + getAssignSign().length());
                this.mLeft = Boolean.parseBoolean(value);
            }
        }
        // Preferences are not loaded first, so a name missing from the text is saved as the
        // field's Java default, 0 or false, not as its stored value.
        savePreferences();
    }

    public void savePreferences() {
        SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
        editor.putInt("DOCKBKlefttop", this.leftTop);
        editor.putInt("DOCKBKleftbottom", this.leftBottom);
        editor.putInt("DOCKBKrighttop", this.rightTop);
        editor.putInt("DOCKBKrightbottom", this.rightBottom);
        editor.putBoolean("DOCKBKmtop", this.mTop);
        editor.putBoolean("DOCKBKmleft", this.mLeft);
        editor.putBoolean("DOCKBKmright", this.mRight);
        editor.putBoolean("DOCKBKmbottom", this.mBottom);
        editor.putBoolean("DOCKBKdrawnavbar", this.drawBehindNav);
        editor.putInt("DOCKBKbkclr", this.bkClr);
        editor.putInt("DOCKBKstrokeclr", this.strokeClr);
        editor.putInt("DOCKBKstrokesize", this.strokeSize);
        // apply() queues the write and returns at once, so the values may reach storage after this
        // method ends.
        editor.apply();
    }
}
