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
    private Auction listener;

    public GiBidder(String slotId) {
        this.slotId = slotId;
        this.bidId = "";
    }

    @Override
    public void attachSlot(AdsSlot slot) {
        for(AdsHost host : slot.GetAds().GetIntegrations()) {
            if(host instanceof GIInhouseIntegration) {
                mediator = (GIInhouseIntegration) host;
            }
        }
    }

    @Override
    public void attachAuction(Auction auction) {
        final Auction oauction = auction;
        listener = auction;
        final GiBidder final_bidder = this;
        if(AdsConfig.timerUsed && !mediator.getAds().GetTimers().CanShow(AdsConfig.timerTag)) {
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(500);
                    } catch (Exception ex) {

                    }
                    oauction.onBidFailed((AdsBidder) final_bidder, "Timeout not passed");
                }
            });
            return;
        }
        mediator.getLoader().getBidder().requestBids(new BidCallback() {
            @Override
            public void onBidResult(int result, String requestId, String request) {
                int iterations = (AdsConfig.prepareMaxWaitGi + oauction.getWaitSeconds() * 1000) / AdsConfig.prepareOneWait;
                while(!mediator.getLoader().isReady() && iterations > 0) {
                    try{
                        Thread.sleep(AdsConfig.prepareOneWait);
                    } catch(Exception ex) {

                    }
                    iterations--;
                }
                setBidId(request);
                bidValue = result;
                if(mediator.getLoader().isReady()) {
                    oauction.onBidResult(final_bidder, result, requestId);
                } else {
                    oauction.onBidFailed((AdsBidder) final_bidder, "Has bid but video not prepared");
                }
            }

            @Override
            public void onBidFailed(String error) {
                oauction.onBidFailed(final_bidder, error);
            }
        });
    }

    public void setBidId(String request) {
        this.bidId = request;
    }

    @Override
    public void onWon() {
        mediator.getLoader().getBidder().onWon();
        this.listener.getAds().OnLogGIResult(rewarded ? 1 : 0, clicked ? 1 : 0, bidValue, bidDuration, 1, 0);
    }

    @Override
    public void onBidStatus(AdsBidder.BidStatus status) {
        this.listener.getAds().OnLogGIResult(rewarded ? 1 : 0, clicked ? 1 : 0, bidValue, bidDuration, 0, status.ordinal());
    }

    @Override
    public AdsDisplayer createDisplayer(BidResult result) {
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
