// Stand-in for the Facebook Audience Network SDK's InterstitialAd: loads and "shows" without network or UI.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends LocalAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    /** Succeeds for a non-empty placement id (onAdLoaded), otherwise reports onError. */
    public void loadAd() {
        load(null);
    }

    /**
     * Shows a loaded ad: it stops being loaded and reports onInterstitialDisplayed and
     * onLoggingImpression, then, in a later message (the ad is on screen in between),
     * onInterstitialDismissed. Without a loaded ad it reports onError.
     */
    public boolean show() {
        if (!loaded) {
            postError("Ad not loaded");
            return false;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                }
                if (listener != null) {
                    listener.onLoggingImpression(InterstitialAd.this);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onInterstitialDismissed(InterstitialAd.this);
                        }
                    }
                });
            }
        });
        return true;
    }
}
