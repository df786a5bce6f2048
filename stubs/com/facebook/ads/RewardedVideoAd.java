// Stand-in for the Facebook Audience Network SDK's RewardedVideoAd: loads from a bid and "plays" without network or UI.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends LocalAd<RewardedVideoAdListener> {

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    /** Succeeds for a non-empty placement id and bid payload (onAdLoaded), otherwise reports onError. */
    public void loadAdFromBid(String bidPayload) {
        load(bidPayload == null || bidPayload.isEmpty() ? "Invalid bid payload" : null);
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
}
