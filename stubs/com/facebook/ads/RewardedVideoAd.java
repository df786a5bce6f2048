// Stand-in for the Facebook Audience Network SDK's RewardedVideoAd: loads from a bid and "plays" without network or UI.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Succeeds for a non-empty placement id and bid payload (onAdLoaded), otherwise reports onError. */
    public void loadAdFromBid(String bidPayload) {
        if (placementId == null || placementId.isEmpty()) {
            postError("Invalid placement id");
            return;
        }
        if (bidPayload == null || bidPayload.isEmpty()) {
            postError("Invalid bid payload");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(RewardedVideoAd.this);
                }
            }
        });
    }

    /**
     * Plays a loaded ad: it stops being loaded and reports onLoggingImpression,
     * onRewardedVideoCompleted and onRewardedVideoClosed. Without a loaded ad it reports onError.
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
                    listener.onLoggingImpression(RewardedVideoAd.this);
                }
                if (listener != null) {
                    listener.onRewardedVideoCompleted();
                }
                if (listener != null) {
                    listener.onRewardedVideoClosed();
                }
            }
        });
        return true;
    }

    private void postError(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(RewardedVideoAd.this, new AdError(message));
                }
            }
        });
    }
}
