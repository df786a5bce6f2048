// Stand-in for the Google Mobile Ads SDK's NativeAppInstallAdView: holds the asset views of an
// app-install ad; setNativeAd makes them report clicks and records the impression.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAppInstallAdView extends FrameLayout {
    private View iconView;
    private View imageView;
    private MediaView mediaView;
    private AdChoicesView adChoicesView;
    private View callToActionView;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setAdChoicesView(AdChoicesView view) {
        adChoicesView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setNativeAd(NativeAd ad) {
        NativeAd.bind(ad, iconView, imageView, mediaView, callToActionView);
    }
}
