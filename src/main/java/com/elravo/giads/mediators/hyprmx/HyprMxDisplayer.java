/*
 * Carries out one HyprMX rewarded show for GIAds. Readiness comes from the bidder's prepared
 * state. ShowVideo stores the listener and GIAds, tells the adapter it won, and asks the bidder to
 * show the offer. The bidder then calls notifyFinished or notifyCancelled, which report to the
 * listener and to GIAds.
 */
package com.elravo.giads.mediators.hyprmx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.Logger;

public class HyprMxDisplayer implements AdsDisplayer {

    private HyprMxBidder bidder;
    private AdsSlot slot;
    private HyprMxRewardedMediator adapter;
    private AdsDisplayListener displayListener;
    private GIAds giAds;

    public HyprMxDisplayer(HyprMxBidder bidder, AdsSlot slot, AdsBidder adapter) {
        this.bidder = bidder;
        this.slot = slot;
        // The adapter must be a HyprMxRewardedMediator, which createDisplayer passes; any other
        // type throws ClassCastException here.
        this.adapter = (HyprMxRewardedMediator)adapter;
    }

    @Override
    public boolean IsVideoPrepared() {
        return bidder.isVideoReady();
    }

    @Override
    public void RequestVideo(Context context, ResultListener resultListener) {
        // Starts no load; it only reports whether the bidder's current prepare succeeded.
        if (bidder.isVideoReady()) {
            resultListener.onSuccess();
        } else {
            resultListener.onError("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(GIAds giAds, Activity activity, AdsDisplayListener adsDisplayListener) {
        displayListener = adsDisplayListener;
        this.giAds = giAds;
        try {
            // An exception from either call ends the show as failed and reports the bidder to
            // GIAds as failed.
            adapter.onWon(activity);
            bidder.showOffer(activity, this);
        } catch (Exception exc) {
            Logger.debug("Failed to show hyprmx: " + exc.getMessage());
            displayListener.OnVideoFailed(exc.getMessage());
            this.giAds.DisplayerFinished(this, false, false);
            this.giAds.Failed(bidder, "HYPRMX");
        }
    }

    /**
     * Requires ShowVideo to have run first, since it sets displayListener and giAds. A finished
     * offer counts as completed, with no click.
     */
    public void notifyFinished() {
        displayListener.OnVideoFinished();
        giAds.DisplayerFinished(this, true, false);
    }

    public void notifyCancelled() {
        displayListener.OnVideoCancelled();
        // A cancelled or empty show counts as not completed.
        giAds.DisplayerFinished(this, false, false);
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public String GetAdID() {
        return "";
    }

    @Override
    public String GetFID() {
        return "";
    }

    @Override
    public AdsSlot GetSlot() {
        return slot;
    }

    @Override
    public AdsBidder GetBidder() {
        return adapter;
    }
}
