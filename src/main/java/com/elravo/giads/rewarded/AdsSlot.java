/*
 * Holds a slot id and its ordered list of bidders. AddBidder appends a bidder and attaches the
 * slot to it, then returns the slot so calls can be chained.
 */
package com.elravo.giads.rewarded;

import com.elravo.giads.GIAds;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdsSlot {
    private GIAds ads;
    private String id;
    private List<AdsBidder> bidders;

    public AdsSlot(GIAds ads, String id){
        this.ads = ads;
        this.id = id;
        bidders = new LinkedList<AdsBidder>();
    }

    public GIAds GetAds(){
        return ads;
    }
    public String GetID() {return id;}

    public AdsSlot AddBidder(AdsBidder bidder){
        bidders.add(bidder);
        bidder.attachSlot(this);
        return this;
    }

    /**
     * Every name is followed by a comma, the last one included: bidders A and B give "A,B,", and a
     * slot with no bidders gives an empty string.
     */
    public String GetBiddersCSV() {
        Iterator<AdsBidder> i = bidders.iterator();
        String result = "";
        while(i.hasNext()) {
            result += i.next().getName() + ",";
        }
        return result;
    }

    public List<AdsBidder> GetBidders(){
        return bidders;
    }
    @Override
    public String toString() {
        return id;
    }
}
