/*
 * Lists the help topics from the help_items array and opens the Help activity for the tapped one,
 * passing its list position as the "which" extra. The theme is applied before super.onCreate, and
 * the home button closes the screen.
 */
package g.app.gl.al.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import app.gl.dialogs.R;
import app.gl.dialogs.ThemeHelper;

public final class HelpHelper extends AppCompatActivity {


    /**
     * Only the position is passed, so the receiver gets an index into help_items; parent, view and
     * id are ignored.
     */
    private static final void onHelpItemClick(HelpHelper helpHelper, AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(helpHelper.getApplicationContext(), Help.class);
        intent.putExtra("which", position);
        helpHelper.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeHelper.INSTANCE.getThemeStyleRes());
        super.onCreate(savedInstanceState);
        ThemeHelper.INSTANCE.setupTitleView(this);
        setContentView(R.layout.help_first);
        String[] items = getResources().getStringArray(R.array.help_items);
        final ListView listView = findViewById(R.id.list_view);
        // Each string of the array becomes one row built from list_item_for_help.
        listView.setAdapter(new ArrayAdapter<String>(this,R.layout.list_item_for_help,items));
        listView.setOnItemClickListener(
                (parent, view, position, id) -> onHelpItemClick(this, parent, view, position, id)
        );
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
