// Stand-in for AdMob's NativeAd: what every native ad and its images give.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public interface NativeAd {
    interface Image {
        Drawable getDrawable();
    }
}
