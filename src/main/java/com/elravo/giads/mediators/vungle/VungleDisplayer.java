/*
 * Adapts VungleIntegration to the displayer interface for one won Vungle bid. Readiness checks ask
 * isVideoReady. ShowVideo passes the listener and this displayer to the integration, whose Vungle
 * event listener then reports the end or failure to both the listener and GIAds. The displayer
 * reports on its own only when showVideo throws.
 */
package com.elravo.giads.mediators.vungle;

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

/**
 * Displayer for vungle Ads
 */
public class VungleDisplayer implements AdsDisplayer {
    /** Vungle integration */
    private VungleIntegration integration;

    /** Slot */
    private AdsSlot slot;

    /** Bidder */
    private VungleBidder bidder;

    /** GIAds system */
    private GIAds giads;

    /** Displayer listener */
    private AdsDisplayListener listener;

    /**
     * Construct new displayer
     */
    public VungleDisplayer(VungleIntegration integration, AdsSlot slot, AdsBidder bidder) {
        this.integration = integration;
        this.slot = slot;
        // The cast throws ClassCastException at construction if the bidder is not a VungleBidder;
        // VungleBidder.createDisplayer passes itself.
        this.bidder = (VungleBidder) bidder;
    }

    @Override
    public boolean IsVideoPrepared() {
        return integration.isVideoReady();
    }

    @Override
    public void RequestVideo(Context context, ResultListener resultListener) {
        // Nothing is loaded here; success is reported only if Vungle already reports the placement
        // playable.
        if (integration.isVideoReady())
            resultListener.onSuccess();
        else
            resultListener.onError("Video is not prepared for displayer");
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void ShowVideo(GIAds giads, Activity activity, AdsDisplayListener listener) {
        // Stored first, so that the catch block can report through them if showVideo throws.
        this.listener = listener;
        this.giads = giads;
        try {
            // Passing the activity calls the one-argument onWon that VungleBidder inherits, not
            // its empty no-argument override.
            bidder.onWon(activity);
            // The listener is handed on, because the integration's event callbacks, not this
            // displayer, notify it when the ad ends.
            integration.showVideo(activity, listener, this);
        }
        catch (Exception ex) {
            // Reports the same three calls as the integration's not-ready path: OnVideoFailed,
            // DisplayerFinished as not completed, and Failed.
            Logger.debug("Failed to show vungle: " + ex.getMessage());
            this.listener.OnVideoFailed(ex.getMessage());
            this.giads.DisplayerFinished(this, false, false);
            this.giads.Failed(integration, "VUNGLE");
        }
    }

    @Override
    public boolean IsOutofTime() {
        // Vungle displayers never report themselves as out of time.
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
