// Stand-in for AdMob's NativeAdView: a FrameLayout that holds a native ad's asset views (no ad ever loads).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * setNativeAd does nothing here, whereas AdMob's binds the ad to these asset views.
 */
public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, imageView;

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public View getImageView() {
        return imageView;
    }

    public void setNativeAd(NativeAd ad) {}

    public void destroy() {}
}
