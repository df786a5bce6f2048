/*
 * Rewarded-auction bidder backed by AdColonyIntegration. attachSlot finds the integration among
 * the slot's registered hosts. attachAuction then gets an eCPM, either from a static same-day
 * cache or from an HTTP bid request. It polls the integration until a video is ready, then reports
 * a bid, or a failure when no video became ready. The cache is static, so every instance shares
 * and overwrites one value. createDisplayer hands the shared integration to an AdColonyDisplayer.
 */
package com.elravo.giads.mediators.adcolony;

import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.BaseBidder;
import com.elravo.giads.rewarded.auction.Auction;
import com.elravo.giads.rewarded.auction.BidResult;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.HttpRequest;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.ResponseCallback;


import org.json.JSONObject;

public class AdColonyBidder extends BaseBidder {
    private String appId;
    private AdColonyIntegration integration;
    /**
     * Holds the id from the last bid response that carried one; a response without an id leaves
     * the previous value. Returned by getBidId.
     */
    private String bidId;


    /**
     * Static, so every instance shares the cached bid; day -1 and ecpm 0 mean none.
     */
    private static int cachedDay = -1;
    private static int cachedEcpm = 0;

    /**
     * The constructor argument is used as the app value of the bid URL.
     */
    public AdColonyBidder(String id) {
        super("ADC");
        appId = id;
        integration = null;
        bidId = "";
    }

    @Override
    public void attachSlot(AdsSlot slot) {
        // If several AdColonyIntegration hosts are registered, the last one wins. attachAuction
        // uses integration without a check, so a matching host must have been found first.
        for(AdsHost host: slot.GetAds().GetIntegrations()) {
            if( host instanceof  AdColonyIntegration) {
                integration = (AdColonyIntegration)host;
            }
        }
        if(integration == null) {
            Logger.warning("Can't bind adcolony bidder to slot - no integration registered");
        } else {
            Logger.debug("AdColonyBidder binded to slot");
        }
    }

    @Override
    public void attachAuction(Auction auction) {
        loadWins(integration.getActivity());
        String tag = auction.getSettings().getCountry();
        Logger.debug("Requesting "+"AdColony for "+tag);

        // The cache is used only when it holds a nonzero eCPM stored on the same day, and both
        // AdsConfig.useWins and AdsConfig.useServerCallback are off.
        final int today = getToday();
        // Reuse the bid fetched earlier today
        if( cachedEcpm != 0 && today == cachedDay && !AdsConfig.useWins && !AdsConfig.useServerCallback) {
            Logger.debug("Return cached value: "+cachedEcpm +" for date "+today);
            new BackgroundTask( new Runnable() {
                @Override
                public void run() {
                    // Poll budget: (prepareMaxWaitAdcolony + getWaitSeconds()*1000) /
                    // prepareOneWait. For example, (2000 + 3*1000) / 500 gives 10 polls.
                    int maxCount = (AdsConfig.prepareMaxWaitAdcolony + auction.getWaitSeconds()*1000)/AdsConfig.prepareOneWait;
                    // Polling stops early when a video becomes ready or the integration reports
                    // NO_FILL. After that, readiness alone decides between a bid and a failure.
                    while(!integration.isVideoReady() && maxCount>0) {
                        try {
                            Thread.sleep(AdsConfig.prepareOneWait);
                        }catch(Exception e) {}
                        maxCount--;
                        if( integration.getStatus() == LoadStatus.NO_FILL) {
                            break;
                        }
                    }
                    if(integration.isVideoReady()) {
                        auction.onBidResult(AdColonyBidder.this, cachedEcpm, "");
                    }else {
                        auction.onBidFailed(AdColonyBidder.this, "Has bid but video not prepared / "+integration.getStatus());
                    }
                }
            });
            return;
        }

        String url = AdsConfig.adcolonyBidUrl+"app="+appId+"&country="+tag+"&user_id="+auction.getSettings().getUserId()+"&wins="+getWins();

        Logger.debug("ADC URL: "+url);

        HttpRequest request = new HttpRequest(url);
        request.send(true, new ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject resp = new JSONObject(data);
                    // Scaled by 100 and truncated: for example, an eCPM of 1.239 becomes 123. A
                    // missing "ecpm" key makes getDouble throw, and the catch below turns that
                    // into a bid failure.
                    int ecpm = (int) ( resp.getDouble("ecpm")*100 );
                    int maxCount = (AdsConfig.prepareMaxWaitAdcolony + auction.getWaitSeconds()*1000)/AdsConfig.prepareOneWait;

                    if(resp.has("id")) {
                        bidId = resp.getString("id");
                    }

                    // The cache is updated before the video wait, so even a failed wait leaves
                    // today's value for later auctions.
                    cachedEcpm = ecpm;
                    cachedDay = getToday();
                    
                    while(!integration.isVideoReady() && maxCount>0) {
                        try {
                            Thread.sleep(AdsConfig.prepareOneWait);
                        }catch(Exception e) {}
                        maxCount--;
                        if( integration.getStatus() == LoadStatus.NO_FILL) {
                            break;
                        }
                    }
                    if(integration.isVideoReady()) {
                        auction.onBidResult(AdColonyBidder.this, ecpm, "");
                    }else {
                        auction.onBidFailed(AdColonyBidder.this, "Has bid but video not prepared / "+integration.getStatus());
                    }
                }catch(Exception e) {
                    auction.onBidFailed(AdColonyBidder.this, e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                auction.onBidFailed(AdColonyBidder.this, error);
            }
        });

    }

    @Override
    public void onBidStatus(AdsBidder.BidStatus status) {

    }



    @Override
    public void onWon() {

    }

    @Override
    public AdsDisplayer createDisplayer(BidResult result) {
        // The displayer shares this bidder's integration and uses the slot from the bid result.
        return new AdColonyDisplayer(integration, result.slot, this);
    }

    @Override
    public String getName() {
        return "ADC";
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getBidId() {
        return bidId;
    }
}
