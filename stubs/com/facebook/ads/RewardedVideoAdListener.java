// Stand-in for the Facebook Audience Network SDK's RewardedVideoAdListener: adds completion and close callbacks.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
