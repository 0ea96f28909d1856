/*
 * Switch that, from API 21, drops its on/off text and thumb padding and uses the app's thumb and
 * track drawables.
 */
package g.app.gl.al.custom;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import app.gl.dialogs.R;

public final class MySwitch extends Switch {


    public MySwitch(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        applyStyle();
    }

    private final void applyStyle(){ if (Build.VERSION.SDK_INT>=21){
        setTextOff("");setTextOn("");setThumbTextPadding(0);setThumbResource(R.drawable.settings_switch_off_thumb);setTrackResource(R.drawable.switch_track);
    }
    }
}
