/*
 * Wraps one banner AdView. The constructor builds and configures the view and attaches a listener;
 * it does not load an ad. loadBanner sends requests unless the stored ad level is WARNING. Each
 * time the banner is opened, a stored click count goes up if the open comes soon after the
 * previous one. When that count reaches maxAttempts, the banner is hidden and a warning is
 * recorded. pauseAd, resumeAd and destroyAd forward to the AdView and belong with the host's
 * lifecycle.
 */
package com.cyderel.retrobox.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.cyderel.retrobox.AdState;

public class BannerAdManager {

    /**
     * Number of opens in quick succession allowed before the banner is hidden and a warning is
     * added.
     */
    private final int maxAttempts = 10;
    private final String logTag = BannerAdManager.class.getSimpleName();

    public interface BannerFallback {

        void onFallback();
    }


    private AdView adView;


    private AdState adState;

    private BannerFallback fallbackListener = null;

    public BannerAdManager(Context context, String bannerId, AdSize bannerSize, String who) {

        adState = new AdState(context);

        adView = new AdView(context);

        adView.setAdUnitId(bannerId);

        adView.setAdSize(bannerSize);

        adView.setBackgroundColor(Color.BLACK);

        adView.setFocusableInTouchMode(true);


        // Closing an opened ad triggers loadBanner again, so the banner gets a fresh request after
        // the user returns.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {

                BannerAdManager.this.recordBannerOpened();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                if (errorCode == AdRequest.ERROR_CODE_NO_FILL && fallbackListener != null) {
                    fallbackListener.onFallback();
                }
            }

            @Override
            public void onAdClosed() {

                BannerAdManager.this.loadBanner();
            }
        });

    }

    public void loadBanner() {

        // At WARNING no request is made, so a banner already hidden by recordBannerOpened gets no
        // new content.
        if (adState.getAdLevel() == AdStates.AdLevel.WARNING) {
            return;
        }


        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Devices registered here receive test ads instead of live ones.
        adRequestBuilder.addTestDevice("E1A12EA58B9528286B581C1DF5681F95");
        adRequestBuilder.addTestDevice("18877FC5A4751B919CD7DA18B39AFC84");
        adRequestBuilder.addTestDevice("3B5B90DFE99513421B398A825EBD6520");
        adRequestBuilder.addTestDevice("CE21A4A878680E5139AEA5F1FBA4F0A3");





        // Request non-personalized ads when personalized ads are not allowed
        if (!adState.isPersonalizedAdsAllowed()) {


            Bundle extraBundle = new Bundle();

            extraBundle.putString("npa", "1");


            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extraBundle);
        }



        if (adView != null) {
            try {
                // If building or loading the request throws OutOfMemoryError, a garbage collection
                // is requested and this request is dropped; nothing retries it.
                adView.loadAd(adRequestBuilder.build());
            } catch (OutOfMemoryError error) {
                System.gc();
                error.printStackTrace();
            }
        }
    }

    public AdView getAdView() {

        return adView;
    }


    public void pauseAd() {

        adView.pause();
    }

    public void resumeAd() {

        adView.resume();
    }

    public void destroyAd() {

        adView.destroy();
    }

    private void recordBannerOpened() {

        long currentTimestamp = System.currentTimeMillis();


        // Seconds since the last recorded open. For example, opens at 0 ms and 12000 ms give 12.0,
        // which is under 30, so the count rises. A gap over 3600 s restarts the count at 1, and a
        // gap between 30 and 3600 s leaves it unchanged.
        double timeSinceLastAd = (currentTimestamp - adState.getLastClickTime()) / 1000.0;
        int currentAttempts = adState.getClickCount();


        if (timeSinceLastAd < 30) {
            ++currentAttempts;
        } else if (timeSinceLastAd > 3600) {
            currentAttempts = 1;
        }


        adState.setClickCount(currentAttempts);
        adState.setLastClickTime(currentTimestamp);


        // With maxAttempts at 10, the tenth rapid open hides the banner, adds one warning and
        // resets the count to 0.
        if (currentAttempts < maxAttempts) {
            return;
        }


        adView.setVisibility(View.INVISIBLE);


        int currentWarningCount = adState.getWarningCount() + 1;
        adState.setWarningCount(currentWarningCount);


        adState.setClickCount(0);
    }
}
