/*
 * Holds one bidder's entry in an interstitial auction: its slot, amount, status and
 * source-specific data.
 */
package com.elravo.giads.interstitial.auctions;

import com.elravo.giads.interstitial.AdsBidderInterstitial;
import com.elravo.giads.interstitial.AdsSlotInterstitial;

public class BidResult {
    public enum BidStatus { WAITING, FINISHED, FAILED, TIMEOUT }
    public AdsBidderInterstitial bidder;
    public AdsSlotInterstitial slot;
    /**
     * Compared as an int; only a FINISHED entry with an amount above 0 can win.
     */
    public int amount;
    public BidStatus status;
    public Object data;

    public BidResult(AdsBidderInterstitial bidder, AdsSlotInterstitial slot, int amount, Object data, BidStatus status) {
        this.slot = slot;
        this.data = data;
        this.bidder = bidder;
        this.amount = amount;
        this.status = status;
    }


}
