// Stand-in for the Google Mobile Ads SDK's NativeAppInstallAdView: holds the asset views of an
// app-install ad; setNativeAd makes them report clicks and records the impression.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {
    private View iconView;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setNativeAd(NativeAd ad) {
        NativeAd.bind(ad, iconView, imageView, mediaView, callToActionView);
    }
}
