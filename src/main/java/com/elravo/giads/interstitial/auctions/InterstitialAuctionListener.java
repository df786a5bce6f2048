/*
 * Receives the outcome of an auction: the winning bid, or null when no bid won.
 */
package com.elravo.giads.interstitial.auctions;

public interface InterstitialAuctionListener {
    void onAuctionFinished(InterstitialAuction auction, BidResult result);
}
