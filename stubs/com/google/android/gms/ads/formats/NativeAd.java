// Stand-in for the Google Mobile Ads SDK's NativeAd: base of the native formats an AdLoader
// delivers; an ad view bound to it reports clicks on its asset views and one impression.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class NativeAd {
    private boolean impressionRecorded;

    /** Reports a click on one of the ad's asset views to the loader's AdListener. */
    protected abstract void reportClick();

    /** Reports the ad's impression to the loader's AdListener; bind calls it once per ad. */
    protected abstract void reportImpression();

    /** Called by the ad views' setNativeAd: wires clicks on the given asset views, then the impression. */
    static void bind(final NativeAd ad, View... assetViews) {
        if (ad == null) {
            return;
        }
        for (View view : assetViews) {
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ad.reportClick();
                    }
                });
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!ad.impressionRecorded) {
                    ad.impressionRecorded = true;
                    ad.reportImpression();
                }
            }
        });
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
