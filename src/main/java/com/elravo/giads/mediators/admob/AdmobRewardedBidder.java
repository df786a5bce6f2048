/*
 * Bids for Admob rewarded video. Each auction asks a pricing server for the eCPM for this app,
 * country, user and recorded wins. A background thread then waits until the mediator's video is
 * ready before bidding that price in hundredths. A price fetched today is shared across instances
 * and reused without a request while win tracking and server callbacks are both off. attachSlot
 * must run first, since the auction path reads the mediator it finds, and winning bids get an
 * AdmobDisplayer on that mediator.
 */
package com.elravo.giads.mediators.admob;

import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.BaseBidder;
import com.elravo.giads.rewarded.AdsBidder.BidStatus;
import com.elravo.giads.rewarded.auction.Auction;
import com.elravo.giads.rewarded.auction.BidResult;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.HttpRequest;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.ResponseCallback;


import org.json.JSONObject;

public class AdmobRewardedBidder extends BaseBidder {
    private String appId;
    private AdmobMediator integration;
    private String bidId;

    public AdmobRewardedBidder(String _appId){
        super("ADMOB");
        appId = _appId;
        integration = null;
        bidId = "";
    }

    @Override
    public void attachSlot(AdsSlot slot) {
        // The last AdmobMediator in the slot's integrations is kept; with none, integration stays
        // null and only a warning is logged.
        for(AdsHost host : slot.GetAds().GetIntegrations()){
            if(host instanceof AdmobMediator){
                integration = (AdmobMediator)host;
            }
        }
        if(integration == null){
            Logger.warning("Can't bind admob bidder to slot - no integration registered");
        } else {
            Logger.debug("AdmobBidder binded to slot");
        }
    }

    /**
     * Price in hundredths of the eCPM, with the day it was fetched. Shared by all instances of
     * this bidder; price 0 and day -1 mean nothing is cached.
     */
    private static int cachedPrice = 0;
    private static int cachedDay = -1;

    @Override
    public void attachAuction(final Auction auction) {
        // Recorded wins are loaded through the mediator's activity before every auction, so
        // getWins below reflects them; this needs attachSlot to have found a mediator.
        loadWins(integration.getActivity());
        final AdmobRewardedBidder bidder = this;
        final String country = auction.getSettings().getCountry();
        Logger.debug("Requesting Admob for " + country);

        int today = getToday();
        // The cache is skipped on a new day, when no price has been fetched yet, or when win
        // tracking or server callbacks are enabled; in those cases the server is asked.
        if(cachedPrice != 0 && today == cachedDay && !AdsConfig.useWins && !AdsConfig.useServerCallback){
            Logger.debug("Return cached value: " + cachedPrice + " for date " + today);
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {

                    // Wait rv is prepared
                    int waitTime =
                            (AdsConfig.prepareMaxWaitAdmob + auction.getWaitSeconds()*1000) / AdsConfig.prepareOneWait;
                    while(!integration.isVideoReady() && waitTime > 0)
                    {
                        try
                        {
                            Thread.sleep(AdsConfig.prepareOneWait);
                        }
                        catch (Exception e)
                        {
                        }
                        waitTime--;

                        // A no-fill state ends the wait early instead of spending the rest of the
                        // budget; the readiness check below then fails the bid and reports that
                        // state.
                        if (integration.getState() == LoadStatus.NO_FILL) {
                            break;
                        }
                    }

                    if(integration.isVideoReady()){
                        auction.onBidResult(bidder, cachedPrice, "");
                    } else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
                    }
                }
            });
            return;
        }

        String url = AdsConfig.admobUrl + "app=" + appId +
                "&country=" + country + "&user_id=" + auction.getSettings().getUserId()
                + "&wins=" + getWins();

        Logger.debug("ADMOB URL: " + url);
        new HttpRequest(url).send(true,
            new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    try
                    {
                        JSONObject resp = new JSONObject(data);
                        // The eCPM is kept in hundredths and truncated, so an ecpm of 1.237 gives
                        // 123. A missing ecpm field throws, and the catch below fails the bid.
                        final int price = (int)(resp.getDouble("ecpm") * 100.0);
                        int waitTime =
                                (AdsConfig.prepareMaxWaitAdmob + auction.getWaitSeconds()*1000) / AdsConfig.prepareOneWait;
                        if(resp.has("id")){
                           // Without an id in the response, bidId keeps the value from an earlier
                           // bid.
                           bidId = resp.getString("id");
                        }

                        // The price is cached before the video wait, so it is reused later the
                        // same day even if this bid fails for lack of a ready video.
                        cachedPrice = price;
                        cachedDay = getToday();

                        // Wait rv is prepared
                        while(!integration.isVideoReady() && waitTime > 0)
                        {
                            try
                            {
                                Thread.sleep(AdsConfig.prepareOneWait);
                            }
                            catch (Exception e)
                            {
                            }
                            waitTime--;

                            if (integration.getState() == LoadStatus.NO_FILL) {
                                break;
                            }
                        }

                        if(integration.isVideoReady()){
                            auction.onBidResult(bidder, price, "");
                        } else {
                            auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
                        }
                    }
                    catch(Exception e){
                        // Any exception while parsing the response or waiting fails the bid with
                        // that exception's message.
                        auction.onBidFailed(bidder, e.getMessage());
                    }
                }

                @Override
                public void onError(String data) {
                    // A failed request fails the bid with the error text, and the cache is left
                    // untouched.
                    auction.onBidFailed(bidder, data);
                }
            }
        );
    }

    @Override
    public void onWon() {

    }

    @Override
    public void onBidStatus(BidStatus status) {

    }

    @Override
    public AdsDisplayer createDisplayer(BidResult bid) {
        return new AdmobDisplayer(integration, bid.slot, this);
    }

    @Override
    public String getName() {
        return "ADMOB";
    }

    @Override
    public String getBidId() {
        return bidId;
    }

    @Override
    public String toString(){
        return getName();
    }
}
