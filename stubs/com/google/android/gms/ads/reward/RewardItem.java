// Stand-in for the Google Mobile Ads SDK's RewardItem: the reward handed to onRewarded after a
// rewarded video played to its end.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
