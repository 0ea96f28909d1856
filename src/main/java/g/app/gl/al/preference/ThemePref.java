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
      String[] names = context.getResources().getStringArray(R.array.theme);
      this.themeNames = names;
   }

   /**
    * Reads the default value as an integer index; a missing or unreadable entry gives 0.
    */
   @Override
   protected Object T(TypedArray array, int index) {
      return array.getInteger(index, 0);
   }

   @Override
   protected void Z(Object defaultValue) {
      // The resulting index must lie inside themeNames, or the summary lookup below throws.
      this.selectedIndex = this.t(this.selectedIndex);
      this.x0(this.themeNames[this.selectedIndex]);
   }

   @Override
   protected void Q() {
      // One icon per theme entry, in the same order as R.array.theme.
      int[] icons = new int[]{R.drawable.ic_theme_white_18dp, R.drawable.ic_theme_black_18dp, R.drawable.ic_theme_black_18dp};
      Context context = this.i();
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
                     Context dialogContext = ThemePref.this.i();
                     new UpgradeDialog(dialogContext);
                     return;
                  }
               }

               // Only when b(which) returns true do the summary and selectedIndex move to the new
               // entry; otherwise both stay as they were.
               if(ThemePref.this.b(which)) {
                  ThemePref.this.e0(which);
                  ThemePref.this.J();
                  String[] names = ThemePref.this.themeNames;
                  ThemePref.this.x0(names[which]);
                  // Updated last, so selectedIndex never points at an entry that b(which) turned
                  // down.
                  ThemePref.this.selectedIndex = which;
               }
            }
         }
      };
      String title = this.i().getString(R.string.theme);
      int selected = this.selectedIndex;
      String[] names = this.themeNames;
      new MultiListDialog(context, listener, title, true, selected, names, icons, "theme").show();
   }
}
