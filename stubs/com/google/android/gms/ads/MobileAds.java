// Stand-in for the Google Mobile Ads SDK's MobileAds: records the app id and hands out rewarded
// video ads that load and play locally (no network, no activity).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    /** Error code reported when a load is attempted before initialize was given an app id. */
    static final int ERROR_CODE_INTERNAL_ERROR = 0;

    private static volatile String appId;

    private MobileAds() {
    }

    /**
     * The context is ignored and only the app id is stored, unlike the real initialize, which sets
     * up the SDK; a null or empty id leaves the stub uninitialized.
     */
    public static void initialize(Context context, String applicationCode) {
        if (applicationCode != null && !applicationCode.isEmpty()) {
            appId = applicationCode;
        }
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new LocalRewardedVideoAd();
    }

    static boolean isInitialized() {
        return appId != null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static final class LocalRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public synchronized void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public synchronized void loadAd(final String adUnitId, AdRequest request) {
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoAdListener l;
                    int error = -1;
                    synchronized (LocalRewardedVideoAd.this) {
                        if (!isInitialized()) {
                            error = ERROR_CODE_INTERNAL_ERROR;
                        } else if (adUnitId == null || adUnitId.isEmpty()) {
                            error = AdRequest.ERROR_CODE_NO_FILL;
                        }
                        loaded = error < 0;
                        l = listener;
                    }
                    if (l == null) {
                        return;
                    }
                    if (error < 0) {
                        l.onRewardedVideoAdLoaded();
                    } else {
                        l.onRewardedVideoAdFailedToLoad(error);
                    }
                }
            });
        }

        @Override
        public synchronized void show() {
            // Like the real SDK, a show without a loaded ad is ignored.
            if (!loaded) {
                return;
            }
            loaded = false;
            // All callbacks are posted back to back and no activity is shown, so the ad opens,
            // completes, rewards and closes at once, unlike the real SDK, whose video plays full
            // screen until the user closes it.
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoAdListener l = currentListener();
                    if (l != null) {
                        l.onRewardedVideoAdOpened();
                    }
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoAdListener l = currentListener();
                    if (l != null) {
                        l.onRewardedVideoStarted();
                    }
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoAdListener l = currentListener();
                    if (l != null) {
                        l.onRewardedVideoCompleted();
                    }
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoAdListener l = currentListener();
                    if (l != null) {
                        l.onRewarded(new RewardItem() {
                        });
                    }
                }
            });
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoAdListener l = currentListener();
                    if (l != null) {
                        l.onRewardedVideoAdClosed();
                    }
                }
            });
        }

        private synchronized RewardedVideoAdListener currentListener() {
            return listener;
        }
    }
}
