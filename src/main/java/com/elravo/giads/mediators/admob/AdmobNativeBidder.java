/*
 * Bids for native Admob ad slots. Binding to a slot finds the Admob mediator among the slot's
 * integrations. Each auction then polls that mediator on a background task until a native ad is
 * ready or about one second passes. A ready ad bids the fixed AdsConfig.bidNativeAdmob price and a
 * missing one fails the bid. A winning bid gets an AdmobNativeDisplayer on the same mediator.
 */
package com.elravo.giads.mediators.admob;

import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.interstitial.AdsBidderInterstitial;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.BidResult;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.Logger;

public class AdmobNativeBidder implements AdsBidderInterstitial {
    public AdmobMediator integration;

    @Override
    public void startBidding(final InterstitialAuction auction) {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // Ten polls of 100 ms give roughly one second of waiting before readiness is
                // checked a final time.
                int waitsLeft = 10;

                // Wait nativ is prepared
                while(!integration.isNativeReady() && waitsLeft > 0)
                {
                    try
                    {
                        // An interrupted sleep is ignored and still uses up one of the waits.
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                    waitsLeft--;
                }

                // The result depends on readiness after the wait, so an ad that becomes ready
                // during the tenth sleep still bids.
                if(!integration.isNativeReady()){
                    auction.onBidFailed(AdmobNativeBidder.this, "Native is not created");
                } else {
                    auction.onBidResult(AdmobNativeBidder.this, AdsConfig.bidNativeAdmob, 1);
                }
            }
        });
    }

    @Override
    public void onWin() {

    }

    @Override
    public void notifyLoss(BidLossReason reason) {
    }

    @Override
    public void bindSlot(AdsSlotInterstitial slot) {
        // If several integrations are AdmobMediator, the last one in the list is kept; with none,
        // integration stays null and only a warning is logged.
        for(AdsHost host : slot.GetAds().GetIntegrations()){
            if(host instanceof AdmobMediator){
                integration = (AdmobMediator)host;
            }
        }
        if(integration == null){
            Logger.warning("Can't bind admob bidder to slot - no integration registered");
        } else {
            Logger.debug("AdmobBidderNative binded to slot");
        }
    }

    @Override
    public AdsDisplayerInterstitial createDisplayer(BidResult bid) {
        return new AdmobNativeDisplayer(integration, bid.slot, this);
    }

    @Override
    public String getName() {
        return "ADMOB-N";
    }
}
