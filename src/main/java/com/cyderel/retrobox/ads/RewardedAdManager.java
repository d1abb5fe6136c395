/*
 * Drives the rewarded-video instance and registers itself as its listener. It loads a video on
 * construction and again after every close. A video is shown only when it is loaded and the ad
 * level is neither WARNING nor NOT_NEED. Each video start feeds a click counter, and each granted
 * reward stores its time in AdState. pauseAd, resumeAd and destroyAd forward to the video ad for
 * the host's lifecycle.
 */
package com.cyderel.retrobox.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.cyderel.retrobox.AdState;

public class RewardedAdManager implements RewardedVideoAdListener {

    private String logTag;


    private RewardedVideoAd rewardedAd;


    private AdState adState;

    private String adUnitId;

    public RewardedAdManager(Context context, String adUnitId, String who) {

        logTag = RewardedAdManager.class.getSimpleName();


        adState = new AdState(context);

        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);

        // The listener is set before the first load, so the result of that load reaches this
        // object.
        rewardedAd.setRewardedVideoAdListener(this);

        this.adUnitId = adUnitId;

        loadRewardedAd();
    }

    public boolean isAdLoaded() {

        // Returns false instead of throwing if no instance was obtained.
        if (rewardedAd == null) {
            return false;
        }

        return rewardedAd.isLoaded();
    }

    @Override
    public void onRewardedVideoAdLoaded() {

        Log.d(logTag, "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {


        // Counted when playback starts rather than when the reward is earned, so a video left part
        // way through still counts.
        recordRewardedShown();
    }

    @Override
    public void onRewardedVideoAdClosed() {

        // Reloads right away, so the next showRewardedAd can find a loaded video.
        loadRewardedAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

        long currentTimestamp = System.currentTimeMillis();


        // Only the time is stored; the reward's type and amount are not read.
        adState.setRewardTimestamp(currentTimestamp);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {}

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

        Log.d(logTag, "onRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoCompleted() { }



    public void showRewardedAd() {


        AdStates.AdLevel adLevel = adState.getAdLevel();

        // Both WARNING and NOT_NEED block display; of the three levels, only NEED gets through.
        if (adLevel == AdStates.AdLevel.WARNING || adLevel == AdStates.AdLevel.NOT_NEED) {
            return;
        }


        // If nothing is loaded, the call just returns and nothing is queued.
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }


    public void resumeAd() {

        rewardedAd.resume();
    }

    public void pauseAd() {

        rewardedAd.pause();
    }

    public void destroyAd() {

        rewardedAd.destroy();
    }

    private void loadRewardedAd() {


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


        // Unlike the other formats, the unit id is passed with each load rather than set once on
        // the ad.
        rewardedAd.loadAd(adUnitId, adRequestBuilder.build());
    }

    private void recordRewardedShown() {

        long currentTimestamp = System.currentTimeMillis();


        // This window is wider than the others. For example, starts 50 s apart raise the count,
        // starts 10 minutes apart leave it unchanged, and starts 20 minutes apart reset it to 1.
        double timeSinceLastAd = (currentTimestamp - adState.getLastClickTime()) / 1000.0;
        int currentAttempts = adState.getClickCount();


        if (timeSinceLastAd < 60) {
            ++currentAttempts;
        } else if (timeSinceLastAd > 900) {
            currentAttempts = 1;
        }


        adState.setClickCount(currentAttempts);
        adState.setLastClickTime(currentTimestamp);


        // At ten counted starts, a warning is added and the count is cleared.
        if (currentAttempts < 10) {
            return;
        }


        int currentWarningCount = adState.getWarningCount() + 1;
        adState.setWarningCount(currentWarningCount);


        adState.setClickCount(0);
    }


}
