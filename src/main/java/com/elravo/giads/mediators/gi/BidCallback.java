package com.elravo.giads.mediators.gi;

public interface BidCallback {
    void onBidResult(int result, String requestId, String request);
    void onBidFailed(String error);
}
