/*
 * Takes part in a rewarded-ad auction for the in-house network. It finds the in-house integration
 * among the slot's integrations and asks the loader's shared bidder for a bid. It then waits for
 * the loader's video to become ready before it reports the price to the auction, and reports a
 * failure otherwise. A won bid creates a GiDisplayer that plays the prepared video, and onWon and
 * onBidStatus log the outcome.
 */
package com.elravo.giads.mediators.gi;

import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.auction.Auction;
import com.elravo.giads.rewarded.auction.BidResult;
import com.elravo.giads.utils.BackgroundTask;

public class GiBidder implements AdsBidder {
    private String slotId;
    private int bidValue, bidDuration;
    private boolean clicked, rewarded;
    private GIInhouseIntegration mediator;
    private String bidId;
    private Auction auction;

    public GiBidder(String slotId) {
        this.slotId = slotId;
        this.bidId = "";
    }

    @Override
    public void attachSlot(AdsSlot slot) {
        // If several integrations match, the last one in the list is kept. attachSlot must run
        // before attachAuction, which reads mediator.
        for(AdsHost host : slot.GetAds().GetIntegrations()) {
            if(host instanceof GIInhouseIntegration) {
                mediator = (GIInhouseIntegration) host;
            }
        }
    }

    @Override
    public void attachAuction(Auction auction) {
        this.auction = auction;
        // While the show timer blocks display, the bid is refused about half a second later on a
        // background task, and the bidder is never asked.
        if(AdsConfig.timerUsed && !mediator.getAds().GetTimers().CanShow(AdsConfig.timerTag)) {
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(500);
                    } catch (Exception ex) {

                    }
                    auction.onBidFailed(GiBidder.this, "Timeout not passed");
                }
            });
            return;
        }
        mediator.getLoader().getBidder().requestBids(new BidCallback() {
            @Override
            public void onBidResult(int ecpm, String requestId, String bidId) {
                // The wait budget counted in sleep steps. For example, prepareMaxWaitGi 2000, a 3
                // s auction wait and prepareOneWait 500 give (2000 + 3000) / 500 = 10 polls, about
                // five seconds.
                int iterations = (AdsConfig.prepareMaxWaitGi + auction.getWaitSeconds() * 1000) / AdsConfig.prepareOneWait;
                // The poll sleeps on whatever thread delivers the bid callback, and it stops early
                // once the loader reports READY.
                while(!mediator.getLoader().isReady() && iterations > 0) {
                    try{
                        Thread.sleep(AdsConfig.prepareOneWait);
                    } catch(Exception ex) {

                    }
                    iterations--;
                }
                setBidId(bidId);
                bidValue = ecpm;
                // The bid only counts if the video finished preparing within the budget. The bid
                // id and price are kept either way.
                if(mediator.getLoader().isReady()) {
                    auction.onBidResult(GiBidder.this, ecpm, requestId);
                } else {
                    auction.onBidFailed(GiBidder.this, "Has bid but video not prepared");
                }
            }

            @Override
            public void onBidFailed(String error) {
                auction.onBidFailed(GiBidder.this, error);
            }
        });
    }

    public void setBidId(String bidId) {
        this.bidId = bidId;
    }

    @Override
    public void onWon() {
        mediator.getLoader().getBidder().onWon();
        // A win passes 1, 0 as the last two arguments, whereas onBidStatus passes 0 and the
        // ordinal of the status.
        this.auction.getAds().OnLogGIResult(rewarded ? 1 : 0, clicked ? 1 : 0, bidValue, bidDuration, 1, 0);
    }

    @Override
    public void onBidStatus(AdsBidder.BidStatus status) {
        this.auction.getAds().OnLogGIResult(rewarded ? 1 : 0, clicked ? 1 : 0, bidValue, bidDuration, 0, status.ordinal());
    }

    @Override
    public AdsDisplayer createDisplayer(BidResult result) {
        // The result payload's text becomes the displayer's request id, and ShowVideo later passes
        // it to recordShow.
        return new GiDisplayer(slotId, result.payload.toString(), result.slot, this, mediator);
    }

    @Override
    public String getName() {
        return AdsConfig.giPrefix;
    }

    @Override
    public String getBidId() {
        return this.bidId;
    }

    public String toString() {
        return getName();
    }
}
