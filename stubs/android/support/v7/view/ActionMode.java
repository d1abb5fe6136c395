// Stand-in for the Android support library's android.support.v7.view.ActionMode: wraps the
// framework action mode that AppCompatActivity.startSupportActionMode starts.
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Concrete here; the library's ActionMode is abstract.
 */
public class ActionMode {
    /** The framework mode behind this one; set by AppCompatActivity when the mode starts. */
    public android.view.ActionMode frameworkMode;

    public MenuInflater getMenuInflater() {
        return frameworkMode.getMenuInflater();
    }

    public void setTitle(CharSequence title) {
        frameworkMode.setTitle(title);
    }

    public void invalidate() {
        frameworkMode.invalidate();
    }

    public void finish() {
        frameworkMode.finish();
    }

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}
