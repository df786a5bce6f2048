/*
 * Records one bidder's outcome in an auction: its price, the state it ended in and an optional
 * payload.
 */
package com.elravo.giads.rewarded.auction;

import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsSlot;

public class BidResult {
    public AdsBidder bidder;
    public AdsSlot slot;
    public int price;
    public BidState state;
    public Object payload;

    public BidResult(AdsBidder bidder, AdsSlot slot, int amount, Object payload, BidResult.BidState state) {
        this.slot = slot;
        this.payload = payload;
        this.bidder = bidder;
        // The auction itself creates TIMEOUT and FAILED results with price 0.
        this.price = amount;
        this.state = state;
    }

    /**
     * Auction creates only FINISHED, FAILED and TIMEOUT results; WAITING is not assigned there.
     */
    public enum BidState {
        WAITING,
        FINISHED,
        FAILED,
        TIMEOUT,
    }
}
