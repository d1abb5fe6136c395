// Stand-in for the Android support library's android.support.v7.app.AppCompatActivity: a framework
// Activity whose support action bar and support action mode are the framework ones, wrapped.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Extends the framework Activity, while the support class extends FragmentActivity, so
 * getSupportFragmentManager is absent here.
 */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Makes a new wrapper on every call, whereas the support library keeps one ActionBar
        // object and returns it each time.
        return bar == null ? null : new ActionBar(bar);
    }

    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final ActionMode mode = new ActionMode();
        mode.frameworkMode = startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
                mode.frameworkMode = m;
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.onDestroyActionMode(mode);
            }
        });
        return mode.frameworkMode == null ? null : mode;
    }
}
