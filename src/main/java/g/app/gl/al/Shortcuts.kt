/*
 * Answers the shortcut request at once with an intent carrying the ALL_APPS action aimed at
 * HomeActivity, whose onNewIntent opens the drawer for that action, together with the drawer's
 * label and icon.
 */
package g.app.gl.al

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.gl.dialogs.R
import g.app.gl.al.activity.HomeActivity

/**
 * The launcher's own shortcut (a CREATE_SHORTCUT activity, listed in the widget picker): it hands
 * back a shortcut that opens the app drawer of the home screen.
 */
class Shortcuts : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val open = Intent(HomeActivity.ALL_APPS).setClassName(this, HomeActivity::class.java.name)
        setResult(RESULT_OK, Intent()
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, open)
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_drawer))
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.sh_appdrawer)))
        // Finishes at once with the result already set, so the caller gets the shortcut without
        // any screen being shown.
        finish()
    }
}
