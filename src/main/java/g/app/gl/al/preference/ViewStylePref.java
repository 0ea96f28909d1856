/*
 * Lets the user pick a view style from the view_style string array, stores the picked position as
 * an int and shows its name as the summary. Clicking opens a MultiListDialog with the current
 * index and one icon per entry, and its selection callback persists and applies the choice.
 */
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
      this.viewStyleNames = context.getResources().getStringArray(R.array.view_style);
   }

   @Override
   protected Object onGetDefaultValue(TypedArray array, int index) {
      return array.getInteger(index, 0);
   }

   @Override
   protected void onSetInitialValue(Object defaultValue) {
      // The fallback is selectedIndex, which is 0 on first load, so the summary comes from the
      // persisted value or from 0. Either value must be a valid index into viewStyleNames.
      this.selectedIndex = this.getPersistedInt(this.selectedIndex);
      this.setSummary(this.viewStyleNames[this.selectedIndex]);
   }

   @Override
   protected void onClick() {
      // Two icons for the two entries, matching viewStyleNames by position.
      int[] icons = new int[]{R.drawable.ic_swap_horizontal_circle_black_24dp, R.drawable.ic_swap_vertical_circle_black_24dp};
      Context context = this.getContext();
      MultiListDialog.Listener listener = new MultiListDialog.Listener() {
         @Override
         public void onDismissRequested(MultiListDialog dialog) {
         }

         @Override
         public void onItemSelected(MultiListDialog dialog, int which, String whichone) {
            // There is no same-index check, so picking the current entry runs this again. Only a
            // true result from callChangeListener(which) changes the summary and selectedIndex.
            if(ViewStylePref.this.callChangeListener(which)) {
               // Only the position is stored; its name is looked up again from the array on load.
               ViewStylePref.this.persistInt(which);
               ViewStylePref.this.notifyChanged();
               ViewStylePref.this.setSummary(ViewStylePref.this.viewStyleNames[which]);
               ViewStylePref.this.selectedIndex = which;
            }

         }
      };
      new MultiListDialog(context, listener, this.getContext().getString(R.string.view_style), true, this.selectedIndex, this.viewStyleNames, icons, "viewstyle").show();
   }
}
