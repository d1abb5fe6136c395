/*
 * Holds one interstitial and loads it on construction and again after each close. showAd displays
 * it only when it is loaded and the stored ad level is not WARNING. Each time the user leaves the
 * app through the ad, recordAdLeftApplication counts the exit. Exits within 30 s of the previous
 * one raise the count, and a gap over an hour restarts it at 1. Ten rapid exits add a warning.
 */
package com.cyderel.retrobox.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cyderel.retrobox.AdState;

public class InterstitialAdManager {

    private final int maxAttempts = 10;



    private InterstitialAd interstitialAd;


    private AdState adState;



    public InterstitialAdManager(final Context context, String adUnitId, String who) {

        adState = new AdState(context);


        interstitialAd = new InterstitialAd(context);

        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener( new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();


                InterstitialAdManager.this.loadAd();

            }
            @Override
            public void onAdLeftApplication() {

                super.onAdLeftApplication();

                InterstitialAdManager.this.recordAdLeftApplication();
            }
        });

        // The first request goes out at construction, so a later showAd can find a loaded ad.
        loadAd();
    }

    public void showAd() {

        // Only display is blocked at WARNING; loadAd still sends requests.
        if (adState.getAdLevel() == AdStates.AdLevel.WARNING) {
            return;
        }

        displayAd(1);
    }

    private void loadAd() {


        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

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


        interstitialAd.loadAd(adRequestBuilder.build());
    }

    private void displayAd(int who) {

        // If loading has not finished, the call returns and no show is queued for later.
        if (!interstitialAd.isLoaded()) {
            return;
        }

        interstitialAd.show();
    }

    private void recordAdLeftApplication() {

        long currentTimestamp = System.currentTimeMillis();


        // For example, a second exit 20 s after the first raises the count from 1 to 2. An exit
        // after 2 hours resets it to 1, and one after 10 minutes keeps it unchanged.
        double timeSinceLastAd = (currentTimestamp - adState.getLastClickTime()) / 1000.0;
        int currentAttempts = adState.getClickCount();


        if (timeSinceLastAd < 30) {
            ++currentAttempts;
        } else if (timeSinceLastAd > 3600) {
            currentAttempts = 1;
        }


        adState.setClickCount(currentAttempts);
        adState.setLastClickTime(currentTimestamp);


        // The tenth rapid exit adds a warning and zeroes the count; unlike the banner, nothing is
        // hidden.
        if (currentAttempts < maxAttempts) {
            return;
        }


        int currentWarningCount = adState.getWarningCount() + 1;
        adState.setWarningCount(currentWarningCount);


        adState.setClickCount(0);
    }


}
