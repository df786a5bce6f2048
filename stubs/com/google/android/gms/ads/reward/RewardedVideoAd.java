// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: loads and shows a rewarded video
// locally, reporting through its RewardedVideoAdListener.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    void show();
}
