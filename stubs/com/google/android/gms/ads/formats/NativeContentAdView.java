// Stand-in for the Google Mobile Ads SDK's NativeContentAdView: holds the asset views of a content
// ad; setNativeAd makes them report clicks and records the impression.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public class NativeContentAdView extends NativeAdView {
    private View logoView;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
        logoView = view;
    }

    public View getLogoView() {
        return logoView;
    }

    public void setNativeAd(NativeAd ad) {
        NativeAd.bind(ad, logoView, imageView, mediaView, callToActionView);
    }
}
