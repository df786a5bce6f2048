/*
 * Receives the finished auction together with the winning result, or null when no bid won.
 */
package com.elravo.giads.rewarded.auction;

public interface AuctionListener {
    void onAuctionFinished(Auction auction, BidResult result);
}
