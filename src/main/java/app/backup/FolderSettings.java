/*
 * Saves the folder look prefs into one backup section and restores them, refitting the grid when
 * the backup came from a screen of another size. serialize and parseSettings share the key lists
 * through PrefPairs. On restore, putPrefs first writes every backed-up value into one editor,
 * fitToScreen then overwrites the size keys in that same editor, and a single commit applies the
 * result, so the later puts win. The badge radius is derived from the final icon height.
 */
package app.backup;

import android.content.SharedPreferences;

import app.gl.dialogs.AppSettings;
import app.gl.dialogs.BadgeStyles;
import app.gl.dialogs.LayoutSizer;
import g.app.gl.al.activity.HomeActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backup section for the look of the folders: "[FOLDER]->FOLDERCLNNO=4,FOLDERTXTCLR=-1,... <-[END]->",
 * the folder grid and colour prefs under their own names.
 */
public final class FolderSettings {
    /**
     * Ints and booleans are kept apart because putPrefs parses each list with its own type: an int
     * key in the boolean list restores as false, and a boolean key in the int list throws.
     */
    private static final String[] intKeys = {"FOLDERCLNNO", "FOLDERIMGHEIGHT", "FOLDERIMGHEIGHTCURRENT", "FOLDERTXTHEIGHT",
            "FOLDERTXTSIZE", "FOLDERTXTSIZECURRENT", "FOLDERTXTWIDTH", "FOLDERTXTCLR", "FOLDERBACKCLR", "FOLDERPOS",
            "FOLDERICONCOLR", "FOLDERTITLECLR", "FOLDERICCLR"};
    private static final String[] booleanKeys = {"FOLDERIMGVISIBLE", "FOLDERTXTVISIBLE", "FOLDERCLOSEONLAUNCH"};
    private final DeviceInfo device;

    public FolderSettings(DeviceInfo device) {
        this.device = device;
    }

    public String getPrefix() {
        return "[FOLDER]->";
    }

    public String serialize() {
        Map<String, String> pairs = new LinkedHashMap<>();
        PrefPairs.addPrefs(pairs, intKeys);
        PrefPairs.addPrefs(pairs, booleanKeys);
        return PrefPairs.join(getPrefix(), pairs);
    }

    public void parseSettings(String str) {
        Map<String, String> pairs = PrefPairs.parse(str, getPrefix());
        SharedPreferences.Editor editor = AppSettings.INSTANCE.getPrefs().edit();
        PrefPairs.putPrefs(editor, pairs, intKeys, booleanKeys);
        // A backup without FOLDERIMGHEIGHT falls back to 50, which feeds the refit and the badge
        // radius; a non-numeric value throws NumberFormatException from intOf.
        int imgHeight = intOf(pairs, "FOLDERIMGHEIGHT", 50);
        if (!device.isSameSize()) imgHeight = fitToScreen(editor, pairs, imgHeight);
        editor.putInt("UNREADBADGEFOLDERRADIUS", BadgeStyles.INSTANCE.scaleBadgeSize(imgHeight));
        editor.commit();
    }

    /**
     * Sizes the folder grid for this screen as the first start does, and returns the new icon
     * height. The current sizes are only ever lowered.
     */
    private int fitToScreen(SharedPreferences.Editor editor, Map<String, String> pairs, int imgHeight) {
        int[] sizes = LayoutSizer.instance.computeFolderSizes(device.getWidth() - HomeActivity.Companion.dpToPx(16),
                intOf(pairs, "FOLDERCLNNO", 4), imgHeight);
        // Example: if sizes[2] is 12, maxTextSize is 10, so a backed-up FOLDERTXTSIZE of 14 is
        // stored as 10 while 8 stays 8.
        int maxTextSize = sizes[2] - 1 - 1;
        editor.putInt("FOLDERIMGHEIGHT", sizes[3]);
        editor.putInt("FOLDERTXTHEIGHT", sizes[4]);
        editor.putInt("FOLDERTXTWIDTH", sizes[5]);
        // The current height keeps the backup's value unless it exceeds sizes[1]; with no value it
        // starts at the new icon height before that cap.
        editor.putInt("FOLDERIMGHEIGHTCURRENT", Math.min(sizes[1], intOf(pairs, "FOLDERIMGHEIGHTCURRENT", sizes[3])));
        int textSize = intOf(pairs, "FOLDERTXTSIZE", 10);
        editor.putInt("FOLDERTXTSIZE", Math.min(maxTextSize, textSize));
        editor.putInt("FOLDERTXTSIZECURRENT", Math.min(maxTextSize, intOf(pairs, "FOLDERTXTSIZECURRENT", textSize)));
        return sizes[3];
    }

    private static int intOf(Map<String, String> pairs, String key, int defaultValue) {
        return pairs.containsKey(key) ? Integer.parseInt(pairs.get(key)) : defaultValue;
    }
}
