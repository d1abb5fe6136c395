// Stand-in for the Android support library's android.support.v7.preference.PreferenceManager:
// the default preferences are the framework PreferenceManager's ones.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
