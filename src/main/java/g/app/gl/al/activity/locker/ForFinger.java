/*
 * Hands itself to the locker's onActivityReady with true, then finishes in onCreate without
 * setting any layout.
 */
package g.app.gl.al.activity.locker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import g.app.gl.locker.Passwordservice;

public final class ForFinger extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Passwordservice.Companion.getLocker().onActivityReady(this, true);
        finish();
    }
}
