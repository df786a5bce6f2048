// Stand-in for the Google Mobile Ads SDK's NativeAdView: base of the native ad views, holding the
// asset views both formats share.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public abstract class NativeAdView extends FrameLayout {
    View imageView;
    MediaView mediaView;
    AdChoicesView adChoicesView;
    View callToActionView;

    NativeAdView(Context context) {
        super(context);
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
}
