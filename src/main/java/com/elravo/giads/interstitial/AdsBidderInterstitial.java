/*
 * Contract for one ad source in an interstitial auction: it is bound to a slot, asked to bid, told
 * it won or why it lost, and builds a displayer.
 */
package com.elravo.giads.interstitial;

import com.elravo.giads.interstitial.auctions.BidResult;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;

public interface AdsBidderInterstitial {
    enum BidLossReason {NO_BID,BID_TIMEOUT, NOT_HIGHEST_BID, INVALID_BID}
    String getName();
    void startBidding(InterstitialAuction auction);
    AdsDisplayerInterstitial createDisplayer(BidResult result);
    void onWin();
    void bindSlot(AdsSlotInterstitial slot);
    void notifyLoss(BidLossReason reason);
}
