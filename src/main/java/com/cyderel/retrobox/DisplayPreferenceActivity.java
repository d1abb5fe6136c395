/*
 * Builds the settings header list from two arrays that share one index: the fragment class and the
 * title resource of each entry. The fragment array also serves as the list that isValidFragment
 * checks before a fragment may be shown.
 */
package com.cyderel.retrobox;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.preference.DisplayPreferenceFragment;
import com.cyderel.retrobox.preference.GlobalLayoutPreferenceFragment;
import com.cyderel.retrobox.preference.GlobalPreferenceFragment;
import com.cyderel.retrobox.preference.LayoutPreferenceFragment;
import com.cyderel.retrobox.preference.ShortcutPreferenceFragment;
import com.cyderel.retrobox.preference.UnitPreferenceFragment;
import com.cyderel.retrobox.preference.VrPreferenceFragment;

import java.util.List;

/**
 * Hosts the settings screens. Each header opens its fragment in a new instance of this activity,
 * whose intent names the fragment, so a fragment that restarts the activity with its own intent
 * comes back to itself. The game list always gets RESULT_OK and refreshes.
 */
public class DisplayPreferenceActivity extends PreferenceActivity {

    /**
     * Entry i pairs with TITLES[i]. Both arrays must keep the same length and order, because
     * onBuildHeaders reads TITLES by this array's index.
     */
    private static final Class<?>[] FRAGMENTS = {DisplayPreferenceFragment.class, GlobalPreferenceFragment.class,
            GlobalLayoutPreferenceFragment.class, ShortcutPreferenceFragment.class, VrPreferenceFragment.class,
            UnitPreferenceFragment.class, LayoutPreferenceFragment.class};

    private static final int[] TITLES = {R.string.settings_screen_display, R.string.settings_screen_global,
            R.string.settings_screen_global_layout, R.string.settings_screen_shortcut, R.string.settings_screen_vr,
            R.string.settings_screen_unit, R.string.settings_screen_layout};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        for (int i = 0; i < FRAGMENTS.length; i++) {
            Header header = new Header();
            header.titleRes = TITLES[i];
            header.fragment = FRAGMENTS[i].getName();
            target.add(header);
        }
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // Replaces the default header handling with startWithFragment. This starts the activity
        // anew with the header's fragment name, arguments and title, with no result target and
        // request code 0.
        startWithFragment(header.fragment, header.fragmentArguments, null, 0, header.titleRes, 0);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        for (Class<?> fragment : FRAGMENTS) {
            if (fragment.getName().equals(fragmentName)) {
                return true;
            }
        }
        return false;
    }
}
