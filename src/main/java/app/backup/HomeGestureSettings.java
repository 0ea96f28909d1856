/*
 * Backs up and restores the home-gesture panel's look and behaviour settings as one tagged text
 * line. serialize() first calls load() to copy every value from the app's shared preferences into
 * the fields, then writes the prefix, comma-separated key=value pairs and an end marker.
 * deserialize() strips the prefix and assigns each recognised pair to its field. It then runs
 * clampValues() to fit sizes to this device and save() to write all fields back under the same
 * preference keys load() reads. The fields are the only state these methods share, so a pair
 * missing from the input leaves its field at whatever value it already held.
 */
package app.backup;

import android.content.SharedPreferences;

import app.gl.dialogs.BadgeStyles;
import app.gl.dialogs.LayoutSizer;
import app.gl.dialogs.AppSettings;
import g.app.gl.al.activity.HomeActivity;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;

public final class HomeGestureSettings {
    /**
     * Supplies the screen width and the isSameSize() check that decide whether clampValues()
     * changes anything.
     */
    private final DeviceInfo device;

    /**
     * Splits the serialized line into key=value entries; values are written raw, so the format
     * holds only while no value contains this character.
     */
    private final String itemSeparator = ",";

    /**
     * Sits between a key and its value; deserialize() skips key length plus this length to reach
     * the value without checking the character itself.
     */
    private final String pairSeparator = "=";

    private int gesBack;

    private int gesColour;

    private int gesWidth;

    private boolean fullGesture;

    /**
     * Carried in the backup line under keySpecialCase and in preferences under
     * HORIZONTALGESSEARCH.
     */
    private boolean horizontalGestureSearch;

    private int columnNo;

    private int imgHeight;

    /**
     * Capped by clampValues() at its own limit, separately from imgHeight.
     */
    private int imgHeightCurrent;

    private int txtHeight;

    private int txtSize;

    private int txtSizeCurrent;

    private int txtSizeSpecial;

    private int txtColour;

    private boolean imgVisible = true;

    private boolean txtVisible = true;

    private boolean gestureEnabled = true;

    private boolean gestureOnMainHomeOnly;

    private boolean closeOnItemClick;

    /**
     * These defaults match the defaults load() passes and the fallbacks clampValues() picks from
     * the option lists below.
     */
    private String position = "fill";

    private String verticalSize = "smallVertical";

    private String horizontalSize = "smallHorizontal";

    /**
     * clampValues() replaces a position outside this list with index 2, "fill".
     */
    private final List<String> positionOptions = CollectionsKt.listOf("top", "bottom", "fill");

    /**
     * Index 1 of this list and of the horizontal list below is the fallback clampValues() uses for
     * an unknown value.
     */
    private final List<String> verticalSizeOptions = CollectionsKt.listOf("noneVertical", "smallVertical", "mediumVertical", "largeVertical");

    private final List<String> horizontalSizeOptions = CollectionsKt.listOf("noneHorizontal", "smallHorizontal", "mediumHorizontal");

    /**
     * These keys name each value inside the backup line and differ from the preference keys load()
     * and save() use; changing one stops deserialize() from recognising lines written with the
     * previous key.
     */
    private final String keyBkColour = "bkClr";

    private final String keyGesColour = "gesColour";

    private final String keyGesWidth = "gesWidth";

    private final String keyColumnNo = "clmnNo";

    private final String keyImgHeight = "imgHeight";

    private final String keyImgVisible = "imgVisibility";

    private final String keyImgHeightCurrent = "imgHeightCurrent";

    private final String keyTxtHeight = "txtHeight";

    private final String keyTxtVisible = "txtVisibility";

    private final String keyTxtSize = "textSize";

    private final String keyTxtSizeCurrent = "textSizeCurrent";

    private final String keyTxtSizeSpecial = "textSizeSpecial";

    private final String keyTxtColour = "textClr";

    private final String keyFullGesture = "homeFullGesture";

    /**
     * Despite the name, this key carries horizontalGestureSearch.
     */
    private final String keySpecialCase = "specialCase";

    private final String keyGestureEnabled = "gestureEnabled";

    private final String keyGestureOnMainHomeOnly = "gestureOnMainHomeOnly";

    private final String keyPosition = "position";

    private final String keyVerticalSize = "verticalSize";

    private final String keyHorizontalSize = "horizontalSize";

    private final String keyCloseOnItemClick = "closeOnItemClick";


    public HomeGestureSettings(final DeviceInfo device) {
        this.device = device;
    }

    // Limits restored sizes to the values computed for the current layout and resets unknown options.
    public void clampValues() {
        // When the device reports the same size, the method returns before any change, so sizes
        // and the three option strings stay exactly as restored.
        if (device.isSameSize()) return;
        // Uses the restored imgHeight before the following lines overwrite it; the array supplies
        // the text limit at [1], the current-image cap at [2], and replacement image and text
        // heights at [3] and [4].
        final int[] iconSizes = LayoutSizer.instance.computeIconSizes(device.getWidth(), imgHeight);
        // Two less than iconSizes[1]; for example, if iconSizes[1] is 14, a text size of 16
        // becomes 12 and a size of 10 is kept.
        final int maxTextSize = iconSizes[1] - 1 - 1;
        // Image and text heights are replaced outright rather than capped.
        imgHeight = iconSizes[3];
        txtHeight = iconSizes[4];
        if (maxTextSize <= txtSize) {
            txtSize = maxTextSize;
        }
        if (maxTextSize <= txtSizeSpecial) {
            txtSizeSpecial = maxTextSize;
        }
        // contains() is case-sensitive, so a string differing only in letter case also falls back
        // to the default.
        if (!positionOptions.contains(position)) {
            position = positionOptions.get(2);
        }
        if (!verticalSizeOptions.contains(verticalSize)) {
            verticalSize = verticalSizeOptions.get(1);
        }
        if (!horizontalSizeOptions.contains(horizontalSize)) {
            horizontalSize = horizontalSizeOptions.get(1);
        }
        // Capped at iconSizes[2], not at the new imgHeight.
        if (iconSizes[2] <= imgHeightCurrent) {
            imgHeightCurrent = iconSizes[2];
        }
        if (maxTextSize <= txtSizeCurrent) {
            txtSizeCurrent = maxTextSize;
        }
    }

    /**
     * Because load() runs first, the output reflects what preferences hold now, replacing any
     * field value not yet saved. With defaults it starts
     * "[HOME-GES-UI]->bkClr=805306368,homeFullGesture=true,position=fill," and ends with the text
     * colour value and " <-[END]->". Pair order here does not matter to deserialize(), which
     * matches by key.
     */
    public String serialize() {

        load();

        return prefix()
                .concat(keyBkColour)
                .concat(pairSeparator())
                .concat(String.valueOf(gesBack))
                .concat(itemSeparator())
                .concat(keyFullGesture)
                .concat(pairSeparator())
                .concat(String.valueOf(fullGesture))
                .concat(itemSeparator())
                .concat(keyPosition)
                .concat(pairSeparator())
                .concat(position)
                .concat(itemSeparator())
                .concat(keyVerticalSize)
                .concat(pairSeparator())
                .concat(verticalSize)
                .concat(itemSeparator())
                .concat(keyHorizontalSize)
                .concat(pairSeparator())
                .concat(horizontalSize)
                .concat(itemSeparator())
                .concat(keyGestureEnabled)
                .concat(pairSeparator())
                .concat(String.valueOf(gestureEnabled))
                .concat(itemSeparator())
                .concat(keyCloseOnItemClick)
                .concat(pairSeparator())
                .concat(String.valueOf(closeOnItemClick))
                .concat(itemSeparator())
                .concat(keyGestureOnMainHomeOnly)
                .concat(pairSeparator())
                .concat(String.valueOf(gestureOnMainHomeOnly))
                .concat(itemSeparator())
                .concat(keyGesColour)
                .concat(pairSeparator())
                .concat(String.valueOf(gesColour))
                .concat(itemSeparator())
                .concat(keyGesWidth)
                .concat(pairSeparator())
                .concat(String.valueOf(gesWidth))
                .concat(itemSeparator())
                .concat(keySpecialCase)
                .concat(pairSeparator())
                .concat(String.valueOf(horizontalGestureSearch))
                .concat(itemSeparator())
                .concat(keyColumnNo)
                .concat(pairSeparator())
                .concat(String.valueOf(columnNo))
                .concat(itemSeparator())
                .concat(keyImgHeight)
                .concat(pairSeparator())
                .concat(String.valueOf(imgHeight))
                .concat(itemSeparator())
                .concat(keyImgVisible)
                .concat(pairSeparator())
                .concat(String.valueOf(imgVisible))
                .concat(itemSeparator())
                .concat(keyImgHeightCurrent)
                .concat(pairSeparator())
                .concat(String.valueOf(imgHeightCurrent))
                .concat(itemSeparator())
                .concat(keyTxtHeight)
                .concat(pairSeparator())
                .concat(String.valueOf(txtHeight))
                .concat(itemSeparator())
                .concat(keyTxtVisible)
                .concat(pairSeparator())
                .concat(String.valueOf(txtVisible))
                .concat(itemSeparator())
                .concat(keyTxtSize)
                .concat(pairSeparator())
                .concat(String.valueOf(txtSize))
                .concat(itemSeparator())
                .concat(keyTxtSizeCurrent)
                .concat(pairSeparator())
                .concat(String.valueOf(txtSizeCurrent))
                .concat(itemSeparator())
                .concat(keyTxtSizeSpecial)
                .concat(pairSeparator())
                .concat(String.valueOf(txtSizeSpecial))
                .concat(itemSeparator())
                .concat(keyTxtColour)
                .concat(pairSeparator())
                .concat(String.valueOf(txtColour))
                .concat(" <-[END]->")
                .toString();
    }


    public String itemSeparator() {
        return itemSeparator;
    }

    public String pairSeparator() {
        return pairSeparator;
    }

    /**
     * Tags the line on output; deserialize() only drops this many leading characters without
     * comparing them, so callers must pass a line that starts with this tag.
     */
    public String prefix() {
        return "[HOME-GES-UI]->";
    }

    /**
     * Each read falls back to its default when the preference is absent. imgHeight and txtSize
     * must be read before imgHeightCurrent and txtSizeCurrent, whose defaults are those just-read
     * values.
     */
    public void load() {
        gesBack = AppSettings.INSTANCE.getPrefs().getInt("HOMEGESBACK", 805306368);
        fullGesture = AppSettings.INSTANCE.getPrefs().getBoolean("HOMEFULLGESTURE", true);
        String string = AppSettings.INSTANCE.getPrefs().getString("HOMEGESPOSITION", "fill");
        // checkNotNull throws if a null string was stored under the key, so the String fields
        // never receive null here.
        Intrinsics.checkNotNull(string);
        position = string;
        string = AppSettings.INSTANCE.getPrefs().getString("HOMEGESVERTICALSIZE", "smallVertical");
        Intrinsics.checkNotNull(string);
        verticalSize = string;
        string = AppSettings.INSTANCE.getPrefs().getString("HOMEGESHORIZONTALSIZE", "smallHorizontal");
        Intrinsics.checkNotNull(string);
        horizontalSize = string;
        gestureEnabled = AppSettings.INSTANCE.getPrefs().getBoolean("HOMEGESTURE", true);
        gestureOnMainHomeOnly = AppSettings.INSTANCE.getPrefs().getBoolean("HOMEGESONMAINHONLY", false);
        gesColour = AppSettings.INSTANCE.getPrefs().getInt("HOMEGESCOLOUR", -1);
        // This default and the txtSizeSpecial default are converted from dp, so their pixel values
        // depend on screen density.
        gesWidth = AppSettings.INSTANCE.getPrefs().getInt("HOMEGESWIDTH", HomeActivity.Companion.dpToPx(5));
        horizontalGestureSearch = AppSettings.INSTANCE.getPrefs().getBoolean("HORIZONTALGESSEARCH", false);
        columnNo = AppSettings.INSTANCE.getPrefs().getInt("GESCOLUMNNO", 2);
        imgHeight = AppSettings.INSTANCE.getPrefs().getInt("GESIMGHEIGHT", 50);
        imgVisible = AppSettings.INSTANCE.getPrefs().getBoolean("GESIMGVISIBLE", true);
        imgHeightCurrent = AppSettings.INSTANCE.getPrefs().getInt("GESIMGHEIGHTCURRENT", imgHeight);
        txtHeight = AppSettings.INSTANCE.getPrefs().getInt("GESTXTHEIGHT", 20);
        txtVisible = AppSettings.INSTANCE.getPrefs().getBoolean("GESTXTVISIBLE", true);
        closeOnItemClick = AppSettings.INSTANCE.getPrefs().getBoolean("GESCLOSEONLAUNCH", false);
        txtSize = AppSettings.INSTANCE.getPrefs().getInt("GESTXTSIZE", 10);
        txtSizeCurrent = AppSettings.INSTANCE.getPrefs().getInt("GESTXTSIZECURRENT", txtSize);
        txtSizeSpecial = AppSettings.INSTANCE.getPrefs().getInt("GESTXTSIZESPECIAL", HomeActivity.Companion.dpToPx(10));
        txtColour = AppSettings.INSTANCE.getPrefs().getInt("GESTXTCLR", -1);
    }

    /**
     * Expects the prefix at the start; the body is split on commas with no limit, each entry goes
     * to the first key it starts with, and entries matching no key are skipped. clampValues() runs
     * before save() so preferences receive values fitted to this device.
     */
    public void deserialize(String str) {
        final String body = str.substring(prefix().length());
        final List<String> entries = StringsKt.split(body, new String[]{itemSeparator()}, false, 0);
        for (final String entry : entries) {
            // Longer keys sharing a prefix are checked before the shorter ones.
            if (StringsKt.startsWith(entry, keyBkColour, false)) {
                // For "bkClr=123" the offset is 5 + 1 = 6, leaving "123"; parseInt throws
                // NumberFormatException on a non-numeric value, aborting before anything is saved.
                final String value = entry.substring(keyBkColour.length() + pairSeparator().length());
                gesBack = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyGesColour, false)) {
                final String value = entry.substring(keyGesColour.length() + pairSeparator().length());
                gesColour = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyGesWidth, false)) {
                final String value = entry.substring(keyGesWidth.length() + pairSeparator().length());
                gesWidth = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyColumnNo, false)) {
                final String value = entry.substring(keyColumnNo.length() + pairSeparator().length());
                columnNo = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyImgHeightCurrent, false)) {
                // Checked ahead of imgHeight because "imgHeightCurrent=40" would otherwise match
                // imgHeight, and its offset of 10 would leave "urrent=40" for parseInt.
                final String value = entry.substring(keyImgHeightCurrent.length() + pairSeparator().length());
                imgHeightCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyImgHeight, false)) {
                final String value = entry.substring(keyImgHeight.length() + pairSeparator().length());
                imgHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyImgVisible, false)) {
                final String value = entry.substring(keyImgVisible.length() + pairSeparator().length());
                // parseBoolean gives true only for "true" in any letter case; anything else,
                // including a malformed value, becomes false.
                imgVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, keyTxtVisible, false)) {
                final String value = entry.substring(keyTxtVisible.length() + pairSeparator().length());
                txtVisible = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, keyTxtHeight, false)) {
                final String value = entry.substring(keyTxtHeight.length() + pairSeparator().length());
                txtHeight = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyTxtSizeSpecial, false)) {
                final String value = entry.substring(keyTxtSizeSpecial.length() + pairSeparator().length());
                txtSizeSpecial = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyTxtSizeCurrent, false)) {
                final String value = entry.substring(keyTxtSizeCurrent.length() + pairSeparator().length());
                txtSizeCurrent = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyTxtSize, false)) {
                final String value = entry.substring(keyTxtSize.length() + pairSeparator().length());
                txtSize = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyTxtColour, false)) {
                final String value = entry.substring(keyTxtColour.length() + pairSeparator().length());
                txtColour = Integer.parseInt(value);
            } else if (StringsKt.startsWith(entry, keyFullGesture, false)) {
                final String value = entry.substring(keyFullGesture.length() + pairSeparator().length());
                fullGesture = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, keySpecialCase, false)) {
                final String value = entry.substring(keySpecialCase.length() + pairSeparator().length());
                horizontalGestureSearch = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, keyGestureEnabled, false)) {
                final String value = entry.substring(keyGestureEnabled.length() + pairSeparator().length());
                gestureEnabled = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, keyGestureOnMainHomeOnly, false)) {
                final String value = entry.substring(keyGestureOnMainHomeOnly.length() + pairSeparator().length());
                gestureOnMainHomeOnly = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, keyCloseOnItemClick, false)) {
                final String value = entry.substring(keyCloseOnItemClick.length() + pairSeparator().length());
                closeOnItemClick = Boolean.parseBoolean(value);
            } else if (StringsKt.startsWith(entry, keyPosition, false)) {
                final String value = entry.substring(keyPosition.length() + pairSeparator().length());
                // Stored unchecked; clampValues() resets it only when it is not a listed option
                // and the device size differs.
                position = value;
            } else if (StringsKt.startsWith(entry, keyVerticalSize, false)) {
                final String value = entry.substring(keyVerticalSize.length() + pairSeparator().length());
                verticalSize = value;
            } else if (StringsKt.startsWith(entry, keyHorizontalSize, false)) {
                final String value = entry.substring(keyHorizontalSize.length() + pairSeparator().length());
                horizontalSize = value;
            }
        }
        clampValues();
        save();
    }

    /**
     * Writes every field under the keys load() reads, so a later serialize() reproduces these
     * values.
     */
    public void save() {
        final SharedPreferences.Editor edit = AppSettings.INSTANCE.getPrefs().edit();
        edit.putInt("HOMEGESBACK", gesBack);
        edit.putBoolean("HOMEFULLGESTURE", fullGesture);
        edit.putString("HOMEGESPOSITION", position);
        edit.putString("HOMEGESVERTICALSIZE", verticalSize);
        edit.putString("HOMEGESHORIZONTALSIZE", horizontalSize);
        edit.putBoolean("HOMEGESTURE", gestureEnabled);
        edit.putBoolean("HOMEGESONMAINHONLY", gestureOnMainHomeOnly);
        edit.putInt("HOMEGESCOLOUR", gesColour);
        edit.putInt("HOMEGESWIDTH", gesWidth);
        edit.putBoolean("HORIZONTALGESSEARCH", horizontalGestureSearch);
        edit.putInt("GESCOLUMNNO", columnNo);
        edit.putInt("GESIMGHEIGHT", imgHeight);
        edit.putInt("GESIMGHEIGHTCURRENT", imgHeightCurrent);
        edit.putInt("GESTXTHEIGHT", txtHeight);
        edit.putInt("GESTXTSIZE", txtSize);
        edit.putInt("GESTXTSIZECURRENT", txtSizeCurrent);
        edit.putInt("GESTXTSIZESPECIAL", txtSizeSpecial);
        edit.putInt("GESTXTCLR", txtColour);
        edit.putBoolean("GESIMGVISIBLE", imgVisible);
        edit.putBoolean("GESTXTVISIBLE", txtVisible);
        edit.putBoolean("GESCLOSEONLAUNCH", closeOnItemClick);
        // Not taken from the backup: the badge radius is recomputed from imgHeight as
        // clampValues() left it.
        edit.putInt("UNREADBADGEGESITEMRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(imgHeight));
        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        edit.apply();
    }
}
