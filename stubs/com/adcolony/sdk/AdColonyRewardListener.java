// Stand-in for the AdColony SDK's AdColonyRewardListener: the global reward callback.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
