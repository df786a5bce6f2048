/*
 * Wraps a UnityIntegration as the displayer for one won Unity bid. Readiness checks delegate to
 * the integration's isReady. ShowVideo stores the GIAds system and the listener, then hands this
 * displayer to the integration so that Unity's finish callbacks come back through notifyFinished,
 * notifyCancelled or notifyFailed. Each notify method forwards to the listener and reports the
 * outcome to GIAds through DisplayerFinished, but only after ShowVideo has set a listener; before
 * that they only log.
 */
package com.elravo.giads.mediators.unity;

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
 * Displayer for Unity Ads
 */
public class UnityDisplayer implements AdsDisplayer {
    /** Unity integration */
    private UnityIntegration integration;

    /** Slot */
    private AdsSlot slot;

    /** Bidder */
    private UnityBidder bidder;

    /** GIAds system */
    private GIAds giads;

    /** Displayer listener */
    private AdsDisplayListener listener;

    /**
     * Construct new displayer
     */
    public UnityDisplayer(UnityIntegration integration, AdsSlot slot, AdsBidder bidder) {
        this.integration = integration;
        this.slot = slot;
        // The cast throws ClassCastException at construction if the bidder is not a UnityBidder;
        // UnityBidder.createDisplayer passes itself here.
        this.bidder = (UnityBidder) bidder;
    }

    @Override
    public boolean IsVideoPrepared() {
        return integration.isReady();
    }

    @Override
    public void RequestVideo(Context context, ResultListener resultListener) {
        // Nothing is loaded here; success is reported only if the integration already reports the
        // placement ready.
        if (integration.isReady())
            resultListener.onSuccess();
        else
            resultListener.onError("Video is not prepared for displayer");
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Notify displayer that video finished playing
     * @param clicked - if video clicked or not
     */
    public void notifyFinished(boolean clicked) {
        // listener and giads are both unset until ShowVideo runs, so this check also keeps giads
        // from being used while null.
        if (listener != null) {
            Logger.debug("UnityAds OnVideoFinished listener notified");
            listener.OnVideoFinished();
            // Reports a completed view, with the click flag the integration recorded during this
            // show.
            giads.DisplayerFinished(this, true, clicked);
        }
        else
            Logger.debug("UnityAds OnVideoFinished - but no listener");
    }

    /**
     * Notify video cancelled
     */
    public void notifyCancelled() {
        if (listener != null) {
            listener.OnVideoCancelled();
            // A skip counts as neither completed nor clicked, and unlike notifyFailed it is not
            // reported through Failed.
            giads.DisplayerFinished(this, false, false);
        }
        else {
            Logger.debug("UnityAds OnVideoCancelled - but no listener");
        }
    }

    /**
     * Failed to play video
     * @param reason - reason why error
     */
    public void notifyFailed(String reason) {
        if (listener != null) {
            listener.OnVideoFailed(reason);
            giads.DisplayerFinished(this, false, false);
            // Only failures, not cancels, are also reported through Failed, with the integration
            // and the name "UNITY".
            giads.Failed(integration, "UNITY");

        }
        else {
            Logger.debug("UnityAds OnVideoFailed - but no listener");
        }
    }

    @Override
    public void ShowVideo(GIAds giads, Activity activity, AdsDisplayListener listener) {
        // Both fields must be set before showVideo, because Unity's finish callback reaches the
        // notify methods that read them.
        this.listener = listener;
        this.giads = giads;
        try {
            // Passing the activity calls the one-argument onWon that UnityBidder inherits, not its
            // empty no-argument override.
            bidder.onWon(activity);
            // OnVideoStarted is sent before Unity is asked to show, so if showVideo then throws,
            // the listener gets a start followed by a failure from the catch block.
            this.listener.OnVideoStarted();
            integration.showVideo(activity, this);
        }
        catch (Exception ex) {
            // This path reports DisplayerFinished as not completed and not clicked, but does not
            // call Failed as notifyFailed does.
            Logger.debug("Failed to show unity: " + ex.getMessage());
            this.listener.OnVideoFailed(ex.getMessage());
            this.giads.DisplayerFinished(this, false, false);
        }
    }

    @Override
    public boolean IsOutofTime() {
        // isExpired always returns false, so a Unity displayer is never treated as out of time.
        return integration.isExpired();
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
