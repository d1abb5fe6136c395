// Stand-in for AdMob's banner AdView: an empty FrameLayout whose loads fail (no fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stays empty; each load reports no fill, where AdMob's shows banners.
 */
public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {}

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLater(() -> adListener);
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        adListener = null;
    }
}
