// Stand-in for AdMob's NativeAppInstallAd: the assets of an app-install ad (none loads here).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public interface NativeAppInstallAd extends NativeAd {
    interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    VideoController getVideoController();

    CharSequence getHeadline();

    CharSequence getBody();

    CharSequence getCallToAction();

    Image getIcon();

    List<Image> getImages();

    CharSequence getPrice();

    CharSequence getStore();

    Double getStarRating();
}
