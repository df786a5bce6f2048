// Stand-in for the AdColony SDK's AdColonyInterstitial: a filled ad that can be "shown" once, reporting open, reward and close.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdColonyInterstitialListener listener;
    private volatile boolean shown;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    /** An ad is used up once shown: it then reads as expired. */
    public boolean isExpired() {
        return shown;
    }

    /**
     * Returns false for an ad already shown. Otherwise returns true and then posts onOpened, the
     * global reward listener's onReward (success) and onClosed, in that order.
     */
    public boolean show() {
        if (shown) {
            return false;
        }
        shown = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdColonyRewardListener rewardListener = AdColony.getRewardListener();
                if (rewardListener != null) {
                    rewardListener.onReward(new AdColonyReward(true));
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }
}
