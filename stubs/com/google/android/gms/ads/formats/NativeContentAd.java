// Stand-in for AdMob's NativeContentAd: the assets of a content ad (none loads here).
package com.google.android.gms.ads.formats;

import java.util.List;

public interface NativeContentAd extends NativeAd {
    interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    CharSequence getHeadline();

    CharSequence getBody();

    CharSequence getCallToAction();

    CharSequence getAdvertiser();

    List<Image> getImages();

    Image getLogo();
}
