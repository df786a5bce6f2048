// Stand-in for the Facebook Audience Network SDK's InterstitialAd: loads and "shows" without network or UI.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Succeeds for a non-empty placement id (onAdLoaded), otherwise reports onError. */
    public void loadAd() {
        if (placementId == null || placementId.isEmpty()) {
            postError("Invalid placement id");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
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

    private void postError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError(message));
                }
            }
        });
    }
}
