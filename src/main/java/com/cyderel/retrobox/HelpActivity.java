/*
 * Shows a page in a WebView, loaded from the URL string passed in the FILE extra, under a toolbar
 * whose Up button closes the screen. The most recently started action mode is kept so it can be
 * ended when the activity pauses.
 */
package com.cyderel.retrobox;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MenuItem;
import android.webkit.WebView;

import com.epsxe.ePSXe_mk3.R;

/**
 * The activity to display html
 */
public class HelpActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Set in onActionModeStarted and finished in onPause.
     */
    private ActionMode actionMode;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        setupToolbar();

        webView = (WebView) findViewById(R.id.webview);

        // Pinch zoom stays on while the on-screen zoom buttons are hidden; text without a declared
        // charset is read as UTF-8.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        String file = getIntent().getStringExtra("FILE");
        // The extra is passed to loadUrl unchanged, so it must be a full URL the WebView can open.
        webView.loadUrl(file);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed together with the activity.
        webView.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (actionMode != null) {
            // Ends a selection or other action mode still open when the screen pauses.
            actionMode.finish();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActionModeStarted(android.view.ActionMode)
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        actionMode = mode;
    }

    /**
     * Setup the toolbar
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.action_info);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

}
