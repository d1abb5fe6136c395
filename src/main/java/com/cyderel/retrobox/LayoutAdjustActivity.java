/*
 * Lets the user adjust the control layout drawn by LayoutView in a fixed orientation. The intent's
 * data string picks the orientation, and the display metrics are handed to LayoutView. The back
 * key toggles a five-item menu; its positions map to screen size, reset, leave without saving,
 * save and leave, and dismiss. Reset relaunches with the same intent, so the orientation carries
 * over.
 */
package com.cyderel.retrobox;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.ads.BannerAdManager;
import com.cyderel.retrobox.layout.LayoutView;
import com.cyderel.retrobox.utility.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity allows user to adjust screen layout.
 */
public class LayoutAdjustActivity extends AppCompatActivity {

    private LayoutView layoutView;
    private BannerAdManager bannerAdManager;
    private MaterialDialog menuDialog;
    private AdState libraryManager;

    /**
     * Kept so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog screenSizeDialog;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layout_adjust);

        String orientation = getIntent().getDataString();
        // Only the exact string "portrait" gives portrait; any other value selects landscape.
        if (orientation.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        libraryManager = new AdState(this);

        layoutView = (LayoutView) findViewById(R.id.layout_adjust_canvas);
        final WindowManager wm = getWindowManager();
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // A zero or negative density is replaced by 1.0 so LayoutView gets a usable scale.
        if (dm.density < 0.0f || dm.density == 0.0f) {
            dm.density = 1.0f;
        }
        layoutView.applyDisplayMetrics(dm);
        FileUtils.applySystemBarMode(this);
        setupSettingsDialog();
    } // onCreate

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back is not passed to super, so it toggles the menu instead of closing the screen;
        // leaving goes through menu items 2 and 3.
        case KeyEvent.KEYCODE_BACK:
            if (menuDialog != null) {
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                } else {
                    menuDialog.show();
                }
            }

            return false;
        default:
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        if (bannerAdManager != null) {
            bannerAdManager.resumeAd();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {

        if (bannerAdManager != null) {
            bannerAdManager.pauseAd();
        }

        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (bannerAdManager != null) {
            bannerAdManager.destroyAd();
        }

        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.dismiss();
        }

        if (screenSizeDialog != null && screenSizeDialog.isShowing()) {
            screenSizeDialog.dismiss();
        }

        if (layoutView != null) {
            layoutView.resetButtons();
        }

        super.onDestroy();
    }

    /**
     * Setup the setting menu
     */
    private void setupSettingsDialog() {

        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(
                new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int which, MaterialSimpleListItem item) {
                switch (which) {
                case 0:
                    showScreenSizeDialog();
                    // The menu is dismissed after the size dialog is built and shown.
                    menuDialog.dismiss();
                    break;

                case 1:
                    // Position 1 is labelled "reset to default". The method it calls clears the
                    // stored layouts and restarts the screen.
                    resetAndRestart();
                    break;

                case 2:
                    // Leaves without saving, so changes made on this screen are dropped.
                    LayoutAdjustActivity.this.finish();
                    break;

                case 3:
                    // Position 3 is labelled "finish with save". saveLayout calls
                    // layoutView.saveLayout before finishing.
                    saveLayout();
                    LayoutAdjustActivity.this.finish();
                    break;

                case 4:
                    menuDialog.dismiss();
                    break;

                default:
                    break;
                }
            }
        });

        // Items are added in the order the switch above expects: 0 screen size, 1 reset, 2 leave
        // without saving, 3 save and leave, 4 dismiss.
        adapter.add(
                new MaterialSimpleListItem.Builder(this)
                        .content(R.string.settings_layout_screen_size_title)
                        .icon(R.drawable.ic_personal_video)
                        .iconPadding(0)
                        .build()
        );

        adapter.add(
                new MaterialSimpleListItem.Builder(this)
                        .content(R.string.settings_layout_reset_to_default)
                        .icon(R.drawable.ic_settings_backup_restore)
                        .iconPadding(0)
                        .build()
        );

        adapter.add(
                new MaterialSimpleListItem.Builder(this)
                        .content(R.string.settings_layout_finish_without_save)
                        .icon(R.drawable.ic_delete_forever)
                        .iconPadding(0)
                        .build()
        );

        adapter.add(
                new MaterialSimpleListItem.Builder(this)
                        .content(R.string.settings_layout_finish_with_save)
                        .icon(R.drawable.ic_save)
                        .iconPadding(0)
                        .build()
        );

        adapter.add(
                new MaterialSimpleListItem.Builder(this)
                        .content(R.string.settings_layout_dismiss_dialog)
                        .icon(R.drawable.ic_cancel)
                        .iconPadding(0)
                        .build()
        );

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.adapter(adapter, null);

        menuDialog = builder.build();
        // A not-focusable window does not take key input, so the back key still reaches this
        // activity's onKeyDown and can close the menu.
        menuDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void showScreenSizeDialog() {

        // titles and values are parallel arrays: the dialog shows titles, and LayoutView stores
        // the matching value.
        final String[] titles = getResources().getStringArray(
                R.array.list_entries_settings_layout_screen_size);
        final String[] values = getResources().getStringArray(
                R.array.list_values_settings_layout_screen_size);
        final List<Integer> selected = new ArrayList<>();
        final String currentSize = layoutView.getScreenSize();
        int selectedIndex = 0;

        // The last value equal to the current size is preselected; if none matches, the first
        // entry is.
        for (int index = 0; index < values.length; index++) {
            if (currentSize.equals(values[index])) {
                selectedIndex = index;
            }
        }

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the most recently tapped row is kept.
                selected.clear();
                selected.add(which);
            }
        };

        final DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing the choice button without tapping a row leaves the size
                        // unchanged, even though a row is shown checked.
                        if (selected.isEmpty()) {
                            return;
                        }

                        int selectedIndex = selected.get(0);
                        // setScreenSize is called only when the chosen value differs from the size
                        // the dialog opened with.
                        if (!currentSize.equals(values[selectedIndex])) {
                            if (layoutView != null) {
                                layoutView.setScreenSize(values[selectedIndex]);
                            }
                        }
                    }
                };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_layout_screen_size_title);
        builder.setSingleChoiceItems(titles, selectedIndex, clickListener);
        builder.setPositiveButton(R.string.string_choice, positiveListener);
        builder.setNegativeButton(R.string.string_cancel, null);

        screenSizeDialog = builder.create();
        // Same not-focusable flag as the menu, so key events keep going to the activity.
        screenSizeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        screenSizeDialog.show();
    }

    /**
     * Save the current layout.
     */
    private void saveLayout() {
        if (layoutView != null) {
            layoutView.saveLayout();
        }
    }

    /**
     * Handle the reset menu item, and then restart the Activity.
     */
    private void resetAndRestart() {
        libraryManager.clearLayouts();

        // Refresh by restarting
        restartActivity();
    }

    /**
     * Restart the Activity
     */
    private void restartActivity() {

        // The same intent is reused, so the data string and its orientation carry over to the new
        // instance.
        Intent intent = getIntent();

        // Avoid the animation
        overridePendingTransition(0, 0);

        // The flag and both overridePendingTransition calls remove the transition, so the restart
        // does not show as leaving and reopening the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);

        startActivity(intent);
    }

}
