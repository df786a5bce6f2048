/*
 * Wraps the Admob rewarded video held by the mediator as a displayer. Readiness checks and
 * requests go straight to the mediator's video state. Showing first tells the bidder it won, then
 * hands the activity and listener to the mediator. Any exception while showing is reported to the
 * listener as a failure, and the displayer is handed back to GIAds as finished.
 */
package com.elravo.giads.mediators.admob;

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

public class AdmobDisplayer implements AdsDisplayer {
    private AdmobMediator integration;
    private AdmobRewardedBidder bidder;
    private AdsSlot slot;
    private AdsDisplayListener listener;
    private GIAds giads;

    public AdmobDisplayer(AdmobMediator mediator, AdsSlot admobSlot, AdsBidder admobBidder){
        integration = mediator;
        slot = admobSlot;
        // The cast requires the bidder passed in to be an AdmobRewardedBidder; any other bidder
        // fails here with a ClassCastException.
        bidder = (AdmobRewardedBidder)admobBidder;
    }

    @Override
    public boolean IsVideoPrepared() {
        return integration.isVideoReady();
    }

    @Override
    public void RequestVideo(Context context, ResultListener resultListener) {
        // Nothing is loaded here; the listener only learns whether the mediator already holds a
        // ready video.
        if(integration.isVideoReady()){
            resultListener.onSuccess();
        } else {
            resultListener.onError("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(GIAds _giads, Activity activity, AdsDisplayListener lis) {
        listener = lis;
        giads = _giads;
        // The bidder is told of its win before the mediator shows the video, so an exception from
        // either step lands in the same failure path.
        try {
            bidder.onWon(activity);

            integration.showVideo(activity, lis, this);
        } catch (Exception e){
            Logger.debug("Failed to show vungle: " + e.getMessage());
            listener.OnVideoFailed(e.getMessage());
            giads.DisplayerFinished(this, false, false);
        }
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
        return bidder;
    }
}
