/*
 * Callback for a bid request: a price with ids, or an error.
 */
package com.elravo.giads.mediators.gi;

public interface BidCallback {
    void onBidResult(int ecpm, String requestId, String bidId);
    void onBidFailed(String error);
}
