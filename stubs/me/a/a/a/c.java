// Stand-in for the toast helper known in the sources by its obfuscated name me.a.a.a.c:
// c.a(context, text or string id, duration) makes a Toast.
package me.a.a.a;

import android.content.Context;
import android.widget.Toast;

public final class c {

    private c() {
    }

    /** makeText(context, text, duration) */
    public static Toast a(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /** makeText(context, string id, duration) */
    public static Toast a(Context context, int textRes, int duration) {
        return Toast.makeText(context, textRes, duration);
    }
}
