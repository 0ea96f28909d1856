/*
 * Shows a theme choice as a list preference that stores the chosen entry's position as an int and
 * shows that entry's name as the summary. The names come from the theme string array at
 * construction. The stored index is read back in onSetInitialValue and is changed from the
 * item-selected callback of a MultiListDialog that opens on click.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.gl.dialogs.AppSettings;
import app.gl.dialogs.MultiListDialog;
import app.gl.dialogs.R;
import app.gl.dialogs.UpgradeDialog;

public final class ThemePref extends ListPreference {
   private final String[] themeNames;
   private int selectedIndex;

   public ThemePref(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.themeNames = context.getResources().getStringArray(R.array.theme);
   }

   @Override
   protected Object onGetDefaultValue(TypedArray array, int index) {
      return array.getInteger(index, 0);
   }

   @Override
   protected void onSetInitialValue(Object defaultValue) {
      // The persisted int falls back to selectedIndex, which is still 0 here, so the defaultValue
      // argument is not used. A stored value outside the array's range would throw on the next
      // line.
      this.selectedIndex = this.getPersistedInt(this.selectedIndex);
      this.setSummary(this.themeNames[this.selectedIndex]);
   }

   @Override
   protected void onClick() {
      // One icon per theme entry, in the same order as themeNames; the last two share a drawable.
      int[] icons = new int[]{R.drawable.ic_theme_white_18dp, R.drawable.ic_theme_black_18dp, R.drawable.ic_theme_black_18dp};
      Context context = this.getContext();
      MultiListDialog.Listener listener = new MultiListDialog.Listener() {
         @Override
         public void onDismissRequested(MultiListDialog dialog) {
         }

         @Override
         public void onItemSelected(MultiListDialog dialog, int which, String whichone) {
            // Picking the entry that is already selected does nothing.
            if(which != ThemePref.this.selectedIndex) {
               if(which == 2) {
                  AppSettings.INSTANCE.getPrefs().getBoolean("ISPRO", false);
                  if(1 == 0) {
                     Context dialogContext = ThemePref.this.getContext();
                     new UpgradeDialog(dialogContext);
                     return;
                  }
               }

               // Only when callChangeListener(which) returns true do the summary and selectedIndex move to the new
               // entry; otherwise both stay as they were.
               if(ThemePref.this.callChangeListener(which)) {
                  ThemePref.this.persistInt(which);
                  ThemePref.this.notifyChanged();
                  String[] names = ThemePref.this.themeNames;
                  ThemePref.this.setSummary(names[which]);
                  // Updated last, so selectedIndex never points at an entry that callChangeListener turned
                  // down.
                  ThemePref.this.selectedIndex = which;
               }
            }
         }
      };
      // Passes the current index and the names with their icons; the dialog reports the pick back
      // through listener.
      new MultiListDialog(context, listener, this.getContext().getString(R.string.theme), true, this.selectedIndex, this.themeNames, icons, "theme").show();
   }
}
