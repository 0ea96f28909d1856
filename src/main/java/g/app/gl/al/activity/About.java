/*
 * Shows the About screen. onCreate applies the helper's theme and title view around inflating
 * about_main, and onStart gives both about cards the helper's card background each time the screen
 * becomes visible. The home button closes the screen, openSource opens the licenses dialog, and
 * privacyPolicy launches a view intent for the homepage, with a toast when nothing can handle it.
 */
package g.app.gl.al.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import app.gl.dialogs.LicensesDialog;
import app.gl.dialogs.R;
import app.gl.dialogs.ThemeHelper;

public final class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the views inflated afterwards pick it up.
        setTheme(ThemeHelper.INSTANCE.getThemeStyleRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_main);

        ThemeHelper.INSTANCE.setupTitleView(this);


    }

    @Override
    protected void onStart() {
        super.onStart();
        View view = findViewById(R.id.about_1);
        int backgroundRes = ThemeHelper.INSTANCE.getCardBackgroundRes();
        view.setBackgroundResource(backgroundRes);
        findViewById(R.id.about_2).setBackgroundResource(backgroundRes);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void openSource(final View view) {
        new LicensesDialog(this);
    }

    public final void privacyPolicy(final View view) {
        openWebsite();
    }

    private void openWebsite() {
        final Uri parse = Uri.parse("https://homepage.example/");
        // NO_HISTORY, MULTIPLE_TASK and NEW_DOCUMENT open the page in its own task, not kept in
        // this screen's history once left.
        final Intent intent = new Intent("android.intent.action.VIEW", parse).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (final Exception e) {
            Toast.makeText(this, R.string.there_r_no_apps_for_access_internet, Toast.LENGTH_LONG).show();
        }
    }

}
