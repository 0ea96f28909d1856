package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.gl.dialogs.MultiListDialog;
import app.gl.dialogs.R;

public final class ViewStylePref extends ListPreference {
   private final String[] viewStyleNames;
   private int selectedIndex;

   public ViewStylePref(Context context, AttributeSet attrs) {
      super(context, attrs);
      String[] names = context.getResources().getStringArray(R.array.view_style);
      this.viewStyleNames = names;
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
      // The resulting index must lie inside viewStyleNames, or the summary lookup below throws.
      this.selectedIndex = this.t(this.selectedIndex);
      this.x0(this.viewStyleNames[this.selectedIndex]);
   }

   @Override
   protected void Q() {
      // Two icons, matching the two entries of R.array.view_style in order.
      int[] icons = new int[]{R.drawable.ic_swap_horizontal_circle_black_24dp, R.drawable.ic_swap_vertical_circle_black_24dp};
      Context context = this.i();
      MultiListDialog.Listener listener = new MultiListDialog.Listener() {
         @Override
         public void onDismissRequested(MultiListDialog dialog) {
         }

         @Override
         public void onItemSelected(MultiListDialog dialog, int which, String whichone) {
            // There is no same-index check, so picking the current entry runs this again. Only a
            // true result from b(which) changes the summary and selectedIndex.
            if(ViewStylePref.this.b(which)) {
               ViewStylePref.this.e0(which);
               ViewStylePref.this.J();
               String[] names = ViewStylePref.this.viewStyleNames;
               ViewStylePref.this.x0(names[which]);
               ViewStylePref.this.selectedIndex = which;
            }

         }
      };
      String title = this.i().getString(R.string.view_style);
      int selected = this.selectedIndex;
      String[] names = this.viewStyleNames;
      new MultiListDialog(context, listener, title, true, selected, names, icons, "viewstyle").show();
   }
}
