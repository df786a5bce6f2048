// Stand-in for the AdColony SDK's AdColonyReward: the outcome of a shown ad, given to the reward listener.
package com.adcolony.sdk;

public class AdColonyReward {
    private final boolean success;

    AdColonyReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }

    @Override
    public String toString() {
        return "AdColonyReward(success=" + success + ")";
    }
}
