/*
 * Subclasses the androidx switch preference without adding behavior; each of its three
 * constructors passes its arguments straight to the matching superclass constructor.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class SwitchPreference extends androidx.preference.SwitchPreference {
   public SwitchPreference(Context context) {
      super(context);
   }

   public SwitchPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }
}
