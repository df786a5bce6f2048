/*
 * Defines a bidder in a slot's auction: the slot and then the auction attach themselves, the
 * bidder reports through the auction, and afterwards it hears onWon or a BidStatus and can build a
 * displayer from a result.
 */
package com.elravo.giads.rewarded;

import com.elravo.giads.rewarded.auction.Auction;
import com.elravo.giads.rewarded.auction.BidResult;

public interface AdsBidder {

    AdsDisplayer createDisplayer(BidResult result);

    public void attachSlot(AdsSlot slot);
    public void onBidStatus(AdsBidder.BidStatus status);
    public String getBidId();
    public String getName();
    public void attachAuction(Auction auction);
    /**
     * Status given through onBidStatus to each bidder that did not win.
     */
    public enum BidStatus {
        NO_BID,
        BID_TIMEOUT,
        NOT_HIGHEST_BID,
        INVALID_BID,
    }

    public void onWon();
}
