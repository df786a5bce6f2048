// Stand-in for the Google Mobile Ads SDK's NativeContentAdView: holds the asset views of a content
// ad; setNativeAd makes them report clicks and records the impression.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {
    private View logoView;
    private View imageView;
    private MediaView mediaView;
    private AdChoicesView adChoicesView;
    private View callToActionView;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
        logoView = view;
    }

    public View getLogoView() {
        return logoView;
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
        NativeAd.bind(ad, logoView, imageView, mediaView, callToActionView);
    }
}
