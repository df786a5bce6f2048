// Stand-in helper, not part of the Facebook Audience Network SDK: the load state and callbacks
// that the stand-in's InterstitialAd, RewardedVideoAd and NativeAd share.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class LocalAd<L extends AdListener> implements Ad {

    final Handler handler = new Handler(Looper.getMainLooper());
    final String placementId;
    L listener;
    boolean loaded;

    LocalAd(String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Reports onError for an empty placement id, else for the given problem if any, else onAdLoaded. */
    void load(String problem) {
        if (placementId == null || placementId.isEmpty()) {
            problem = "Invalid placement id";
        }
        if (problem != null) {
            postError(problem);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(LocalAd.this);
                }
            }
        });
    }

    void postError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(LocalAd.this, new AdError(message));
                }
            }
        });
    }
}
