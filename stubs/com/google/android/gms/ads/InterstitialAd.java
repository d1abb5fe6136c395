// Stand-in for AdMob's InterstitialAd: loads fail (no fill), so it is never loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLater(() -> adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {}
}
