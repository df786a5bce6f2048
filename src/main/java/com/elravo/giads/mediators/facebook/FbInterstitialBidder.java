/*
 * Interstitial bidder for the Facebook mediator that bids without any network call. Once bindSlot
 * has found the mediator, startBidding reports a fixed result to the auction on a background task.
 * A winning result gets an FbInterstitialDisplayer that shows through that same mediator.
 */
package com.elravo.giads.mediators.facebook;

import com.elravo.giads.AdsHost;
import com.elravo.giads.interstitial.AdsBidderInterstitial;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.BidResult;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.Logger;

public class FbInterstitialBidder implements AdsBidderInterstitial
{
    /**
     * Set by bindSlot and null until then; it is passed unchecked to every displayer.
     */
    public FacebookMediator fbIntegration;


    @Override
    public void startBidding(final InterstitialAuction auction)
    {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // The values 99 and 1 are constants, so every auction gets the same bid from this
                // bidder and it never reports a failure.
                auction.onBidResult(FbInterstitialBidder.this, 99, 1);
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
        return new FbInterstitialDisplayer(fbIntegration, result.slot, this);
    }

    @Override
    public String getName()
    {
        return "FB-I";
    }



}
