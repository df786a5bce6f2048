/*
 * Native-ad bidder for the Facebook mediator. After bindSlot has found the mediator, startBidding
 * polls the mediator's readiness on a background task. It then either bids the configured
 * AdsConfig.bidNativeFb or reports a failure. A winning result yields an FbNativeDisplayer, which
 * renders the native ad through the same mediator.
 */
package com.elravo.giads.mediators.facebook;

import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.interstitial.AdsBidderInterstitial;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.BidResult;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.Logger;

public class FbNativeBidder implements AdsBidderInterstitial
{
    /**
     * Set by bindSlot and read by startBidding and by every displayer it creates.
     */
    public FacebookMediator fbIntegration;


    @Override
    public void startBidding(final InterstitialAuction auction)
    {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // Give the integration up to ten short waits to become ready
                int maxWait = 10;
                // Readiness is checked before each sleep, so the wait lasts at most ten 100 ms
                // sleeps, about one second; an interrupted sleep still uses up one of the ten.
                while(!fbIntegration.isReady() && maxWait > 0)
                {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    maxWait--;
                }

                // If it is still not ready after every wait, the auction gets a failure rather
                // than a bid.
                if(!fbIntegration.isReady())
                    auction.onBidFailed(FbNativeBidder.this, "Native is not created");
                else
                    auction.onBidResult(FbNativeBidder.this, AdsConfig.bidNativeFb, 1);
            }
        });
    }


    /**
     * Win and loss notices are accepted and ignored.
     */
    @Override
    public void onWin()
    {

    }

    @Override
    public void notifyLoss(BidLossReason reason)
    {

    }

    @Override
    public void bindSlot(AdsSlotInterstitial slot)
    {
        // If several integrations are FacebookMediator instances, the last one is kept.
        for(AdsHost integration: slot.GetAds().GetIntegrations())
            if(integration instanceof FacebookMediator)
                fbIntegration = (FacebookMediator)integration;

        if(fbIntegration == null)
        {
            Logger.warning("Can't bind fb bidder to slot - no integration registered");
            return;
        }

        Logger.debug("FBBidder binded to slot");
    }

    @Override
    public AdsDisplayerInterstitial createDisplayer(BidResult result)
    {
        return new FbNativeDisplayer(fbIntegration, result.slot, this);
    }

    @Override
    public String getName()
    {
        return "FB-N";
    }



}
