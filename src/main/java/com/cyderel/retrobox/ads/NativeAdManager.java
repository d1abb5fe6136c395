/*
 * Fills a given LinearLayout with one native ad, either app-install or content, chosen by adMode,
 * unless the stored ad level is WARNING. loadNativeAds picks the formats and decides from the
 * ringer mode whether video starts muted. requestAds then builds an AdLoader with one callback per
 * format. Each callback inflates a layout, binds the ad's assets through populateAppInstallView or
 * populateContentView, and replaces the container's children. Opening an ad runs the same
 * rapid-open counting as the other managers. destroy flags the manager so that later callbacks do
 * nothing, and releases any ad views it created.
 */
package com.cyderel.retrobox.ads;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.epsxe.ePSXe_mk3.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.cyderel.retrobox.AdState;

import java.util.List;

public class NativeAdManager {


    private Context context;
    private LinearLayout container;
    /**
     * Set by destroy. Both load callbacks check it, so an ad that arrives after teardown is not
     * attached.
     */
    private boolean destroyed;

    /**
     * Last inflated view of each format, kept so destroy can release it; each new delivery of that
     * format replaces the reference.
     */
    private NativeAppInstallAdView appInstallAdView;
    private NativeContentAdView contentAdView;

    private AdState adState;
    private String adUnitId;
    /**
     * 0 loads app-install only, 1 loads content only, and any other value loads both.
     */
    private int adMode;



    /**
     * Only stores its arguments; no request is sent until loadNativeAds is called.
     */
    public NativeAdManager(Context context, LinearLayout container,  int adMode, String adUnitId) {
        this.context = context;
        this.container = container;

        this.destroyed = false;

        adState = new AdState(context);
        this.adUnitId = adUnitId;
        this.adMode = adMode;

    }

    public void loadNativeAds() {

        if (adState.getAdLevel() == AdStates.AdLevel.WARNING) {
            return;
        }

        boolean loadAppInstall = true;
        boolean loadContent = true;

        switch (adMode) {
            case 0:
                loadAppInstall = true;
                loadContent = false;
                break;
            case 1:
                loadAppInstall = false;
                loadContent = true;
                break;
            // When both formats are enabled, each callback clears the container first, so at most
            // the last ad delivered stays visible.
            default:
                loadAppInstall =  true;
                loadContent = true;
        }

        boolean muteVideo = false;

        // If no AudioManager is returned, muteVideo stays false and video plays with sound.
        AudioManager audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {

            // Vibrate and silent ringer modes both start video muted; any other mode starts it
            // with sound.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                case AudioManager.RINGER_MODE_SILENT:
                    muteVideo = true;
                    break;
                default:
                    muteVideo = false;
            }
        }

        requestAds(loadAppInstall, loadContent,  muteVideo);
    }

    public void destroy() {
        // Set before the views are released, so load callbacks that arrive later return early
        // instead of inflating new views.
        destroyed = true;

        if (appInstallAdView != null) {
            appInstallAdView.destroy();
        }

        if (contentAdView != null) {
            contentAdView.destroy();
        }
    }


    private void requestAds(boolean loadAppInstall, boolean loadContent, boolean muteVideo) {

        // The switch in loadNativeAds always enables at least one format, so this return is not
        // reached from there.
        if (!loadAppInstall && !loadContent) {
            return;
        }

        // Without a container there is nowhere to put the ad, so no request is sent.
        if (container == null) {
            return;
        }

        container.setFocusableInTouchMode(true);


        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);

        if (loadAppInstall) {

            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad) {

                    // Checked again on delivery because loading is asynchronous, and destroy or a
                    // null argument may have occurred since the request.
                    if (container == null || context == null || ad == null || destroyed) {
                        return;
                    }

                    // Inflated with no parent, bound to the ad, then swapped into the container;
                    // the field keeps it for destroy.
                    appInstallAdView = (NativeAppInstallAdView) LayoutInflater.from(context).inflate(R.layout.ad_native_admob_app_install, null);
                    appInstallAdView.setFocusableInTouchMode(true);
                    populateAppInstallView(ad, appInstallAdView);

                    // removeAllViews drops any earlier ad view, so repeated loads do not stack
                    // views.
                    container.removeAllViews();
                    container.addView(appInstallAdView);
                }
            });
        }

        if (loadContent) {

            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {

                    if (container == null || context == null || ad == null || destroyed) {
                        return;
                    }

                    contentAdView = (NativeContentAdView) LayoutInflater.from(context).inflate(R.layout.ad_native_admob_content, null);
                    contentAdView.setFocusableInTouchMode(true);
                    populateContentView(ad, contentAdView);

                    container.removeAllViews();
                    container.addView(contentAdView);
                }
            });
        }

        // The mute flag from the ringer check applies to video in either format.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(muteVideo)
                .build();


        builder.withNativeAdOptions(new NativeAdOptions
                .Builder()
                .setVideoOptions(videoOptions)
                .build());

        AdListener adListener = new AdListener() {

            // Load failures are ignored; the container keeps what it showed before, or stays
            // empty.
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {

                NativeAdManager.this.recordAdOpened();
            }
        };

        AdLoader adLoader = builder.withAdListener(adListener).build();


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

        // Results arrive through the per-format callbacks registered above; an open is counted
        // through the listener's onAdOpened.
        adLoader.loadAd(adRequestBuilder.build());
    }

    private void populateAppInstallView(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {

        // Read before binding; hasVideoContent decides below whether the MediaView or the static
        // ImageView is used.
        VideoController vc = nativeAppInstallAd.getVideoController();

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        // Each text and icon bind sits in its own try block. A missing view or asset, such as a
        // null icon that makes getIcon().getDrawable() throw, skips only that field, and the rest
        // still bind.
        try {
            ((TextView)adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            ((TextView)adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            ((Button)adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            ((ImageView)adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        MediaView mediaView = adView.findViewById(R.id.appinstall_media);

        ImageView mainImageView = adView.findViewById(R.id.appinstall_image);

        // Video ads use the MediaView and hide the image. Otherwise the first image, if there is
        // one, goes into the ImageView and the MediaView is hidden. An empty image list leaves the
        // ImageView blank.
        if (vc.hasVideoContent()) {

            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            List<NativeAd.Image> images = nativeAppInstallAd.getImages();

            if (images.size() > 0) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        // For optional fields, a null price, store or rating hides its view with INVISIBLE, which
        // keeps its layout space; a value shows the view.
        if (nativeAppInstallAd.getPrice() == null) {

            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {

            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView)adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
        }

        if (nativeAppInstallAd.getStore() == null) {

            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {

            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView)adView.getStoreView()).setText(nativeAppInstallAd.getStore());
        }

        if (nativeAppInstallAd.getStarRating() == null) {

            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar)adView.getStarRatingView()).setRating(nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }


        // Called after every asset view is assigned and filled, so the ad is registered with the
        // finished view.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Text views here are set without null guards, so the inflated layout must contain every id
     * looked up below.
     */
    private void populateContentView(NativeContentAd nativeContentAd, NativeContentAdView adView) {

        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));

        adView.setImageView(adView.findViewById(R.id.contentad_image));

        adView.setBodyView(adView.findViewById(R.id.contentad_body));

        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

        adView.setLogoView(adView.findViewById(R.id.contentad_logo));

        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));


        ((TextView)adView.getHeadlineView()).setText(nativeContentAd.getHeadline());

        ((TextView)adView.getBodyView()).setText(nativeContentAd.getBody());

        ((TextView)adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());

        ((TextView)adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> images = nativeContentAd.getImages();

        // Only the first image is used; an empty list leaves the image view unset.
        if (images.size() > 0) {
            ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        NativeAd.Image logoImage = nativeContentAd.getLogo();

        // A missing logo hides its view but keeps its space.
        if (logoImage == null) {

            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView)adView.getLogoView()).setImageDrawable(logoImage.getDrawable());

            adView.getLogoView().setVisibility(View.VISIBLE);
        }


        adView.setNativeAd(nativeContentAd);
    }

    private void recordAdOpened() {

        long currentTimestamp = System.currentTimeMillis();

        // For example, a previous open 45 s ago leaves the count unchanged, one 5 s ago raises it,
        // and one 2 hours ago restarts it at 1.
        double timeSinceLastAd = (currentTimestamp - adState.getLastClickTime()) / 1000.0;
        int currentAttempts = adState.getClickCount();


        if (timeSinceLastAd < 30) {
            ++currentAttempts;
        } else if (timeSinceLastAd > 3600) {
            currentAttempts = 1;
        }


        adState.setClickCount(currentAttempts);

        adState.setLastClickTime(currentTimestamp);



        // The limit of 10 is written inline here rather than kept in a field. Reaching it adds a
        // warning and clears the count; the native views stay in place.
        if (currentAttempts < 10) {
            return;
        }


        int warningCount = adState.getWarningCount() + 1;

        adState.setWarningCount(warningCount);

        adState.setClickCount(0);
    }

    /**
     * Both hooks have empty bodies, so calling them has no effect.
     */
    public void onAdsRequested() {}

    public void onAdsDismissed() {}
}
