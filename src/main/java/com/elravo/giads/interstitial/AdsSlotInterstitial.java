/*
 * Groups the bidders that compete for one interstitial slot under a slot id, and links each bidder
 * back to the slot when it is added.
 */
package com.elravo.giads.interstitial;

import com.elravo.giads.GIAds;

import java.util.LinkedList;
import java.util.List;

public class AdsSlotInterstitial {
    private GIAds ads;
    private String slotId;
    private List<AdsBidderInterstitial> bidders;

    public AdsSlotInterstitial(GIAds giads, String id) {
        ads = giads;
        slotId = id;
        bidders = new LinkedList<>();
    }

    public GIAds GetAds() {
        return ads;
    }

    public String GetID() {
        return slotId;
    }

    /**
     * The bidder is added before bindSlot runs, so the bidder already finds itself in GetBidders()
     * during that call. Returns this so calls can be chained.
     */
    public AdsSlotInterstitial AddBidder(AdsBidderInterstitial bidder) {
        bidders.add(bidder);
        bidder.bindSlot(this);
        return this;
    }

    /**
     * Every name is followed by a comma: bidders A and B give "A,B,", and no bidders give an empty
     * string.
     */
    public String GetBiddersCSV() {
        String result = "";
        for(AdsBidderInterstitial bidder : bidders) {
            result += bidder.getName()+",";
        }
        return result;
    }
    /**
     * Returns the list field itself, so changes a caller makes alter this slot's bidders.
     */
    public List<AdsBidderInterstitial> GetBidders() {
        return bidders;
    }

    @Override
    public String toString() {
        return slotId;
    }

}
