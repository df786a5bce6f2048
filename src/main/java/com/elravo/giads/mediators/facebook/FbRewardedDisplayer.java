/*
 * Loads and shows one Facebook rewarded video from a bid payload, and turns the SDK's listener
 * events into calls on the caller's callback, display listener and GIAds. The constructor creates
 * the RewardedVideoAd and its listener. RequestVideo then loads the ad from the payload on the UI
 * thread, and ShowVideo shows it once loaded. The callback answers one load, and the listener and
 * giAds answer one show; each is cleared after it reports. clicked and completed stay true once
 * set, and IsOutofTime measures age from construction.
 */
package com.elravo.giads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.Logger;

import java.util.Calendar;

public class FbRewardedDisplayer implements AdsDisplayer
{
    private FacebookMediator fbIntegration;
    private AdsSlot slot;
    private AdsBidder bidder;
    private RewardedVideoAd rewardedAd;
    /**
     * Load callback from RequestVideo; it is cleared after its first success or error, so it fires
     * at most once per request.
     */
    private ResultListener callback;
    /**
     * Display listener from ShowVideo; it is null before any show and after a show's end has been
     * reported.
     */
    private AdsDisplayListener listener;
    private GIAds giAds;
    /**
     * Construction time in milliseconds, the base for IsOutofTime.
     */
    private long startTime;
    private boolean clicked;
    private boolean completed;
    /**
     * Reset by ShowVideo and set by onLoggingImpression; it decides whether a later onError counts
     * as a finished view.
     */
    private boolean impressionLogged;
    private String bidPayload;


    public FbRewardedDisplayer(FacebookMediator inIntegration, AdsSlot inSlot, AdsBidder inBidder, String bidPayload)
    {
        this.fbIntegration = inIntegration;
        this.slot = inSlot;
        this.bidder = inBidder;
        this.bidPayload = bidPayload;

        clicked = false;
        completed = false;

        startTime = Calendar.getInstance().getTimeInMillis();

        // Any exception here is only logged, which leaves rewardedAd null.
        try {
            AdSettings.addTestDevice(AdsConfig.testDeviceId);
            rewardedAd = new RewardedVideoAd(fbIntegration.getActivity(), fbIntegration.getAdUnitId());
            final FbRewardedDisplayer self = this;


            rewardedAd.setAdListener(new RewardedVideoAdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    Logger.debug("onError");
                    // With no listener, the error reaches only the load callback below.
                    if (listener != null) {
                        // An error after the impression was logged still counts as a finished view
                        if(impressionLogged)
                        {
                            Logger.debug("onError - overriding error with success");
                            if (listener != null)
                                listener.OnVideoFinished();
                            if(giAds != null)
                                giAds.DisplayerFinished(self, true, clicked);
                            // Clearing the listener and giAds makes sure only the first of
                            // onError and onRewardedVideoClosed reports the end of a show.
                            listener = null;
                            giAds = null;
                        }
                        else {
                            // Before the impression the show counts as failed: the listener is
                            // told first, then GIAds, then GIAds.Failed is called with this
                            // mediator.
                            listener.OnVideoFailed(error.getErrorMessage());
                            if(giAds != null)
                                giAds.DisplayerFinished(self, false, clicked);
                            listener = null;

                            giAds.Failed(fbIntegration, "FB");
                            giAds = null;
                        }

                    }

                    // A load still waiting on RequestVideo also learns of the error; clearing
                    // callback keeps a later error from answering it a second time.
                    if (callback != null) {
                        callback.onError(error.getErrorMessage());
                    }
                    callback = null;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Logger.debug("onAdLoaded");
                    // Answers the pending RequestVideo once; a later load event finds callback
                    // null.
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    callback = null;

                }

                @Override
                public void onAdClicked(Ad ad) {
                    Logger.debug("onAdClicked");
                    // Used by the DisplayerFinished calls and never reset, so a click during an
                    // earlier show still counts.
                    clicked = true;
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger.debug("onLoggingImpression");
                    if (listener != null)
                        listener.OnVideoStarted();
                    impressionLogged = true;
                }

                @Override
                public void onRewardedVideoClosed() {
                    Logger.debug("onRewardedVideoClosed");
                    if (listener != null)
                        listener.OnVideoFinished();
                    if(giAds != null)
                        giAds.DisplayerFinished(self, completed, clicked);
                    listener = null;
                }

                @Override
                public void onRewardedVideoCompleted() {
                    Logger.debug("onRewardedVideoCompleted");
                    completed = true;
                }
            });
        } catch (Exception ex) {
            Logger.error("Failed to init fbdisplayer: "+ex.getMessage());
        }
    }

    @Override
    public boolean IsVideoPrepared() {
        // Asks the SDK directly; it stays false until the load started by RequestVideo has
        // succeeded.
        return rewardedAd.isAdLoaded();
    }

    @Override
    public void RequestVideo(Context context, ResultListener inCallback)
    {
        // Stored before the UI-thread work so onAdLoaded or onError can answer it.
        callback = inCallback;
        // Loading runs on the main thread through the mediator's activity, and RequestVideo itself
        // returns at once.
        fbIntegration.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("Requesting with: "+bidPayload);
                try {
                    // The payload is the bid markup passed in by FbBidder.createDisplayer.
                    rewardedAd.loadAdFromBid( bidPayload);
                } catch (Exception ex) {
                    Logger.error("Failed to load ad from bid: "+ex.getMessage());
                    if (callback != null) {
                        callback.onError(ex.getMessage());
                    }
                    callback = null;
                }
            }
        });
    }

    @Override
    public void ShowVideo(GIAds giAds, Activity activity, AdsDisplayListener inListener)
    {
        listener = inListener;
        this.giAds = giAds;
        // Reset for each show, so an impression from an earlier show cannot turn this show's error
        // into a success.
        impressionLogged = false;
        try {
            rewardedAd.show();
        } catch (Exception e) {
            Logger.error("Failed to show ad from bid: "+e.getMessage());
            // A show that throws is reported the same way as an onError that arrives before the
            // impression.
            listener.OnVideoFailed(e.getMessage());
            giAds.DisplayerFinished(this, false, clicked);
            listener = null;
            giAds.Failed(fbIntegration, "FB");
            this.giAds = null;
        }

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public AdsSlot GetSlot()
    {
        return slot;
    }
    @Override
    public AdsBidder GetBidder()
    {
        return bidder;
    }
    @Override
    public boolean IsOutofTime()
    {
        long timeNow = Calendar.getInstance().getTimeInMillis();
        // Integer division truncates to whole seconds, e.g. 3599999 ms becomes 3599 s; the ad
        // counts as expired once that reaches maxFbCacheTime.
        long elapsedTime = (timeNow - startTime) / 1000;

        return elapsedTime >= AdsConfig.maxFbCacheTime;
    }
    @Override
    public String GetAdID()
    {
        // No ad id or FID is exposed; both methods return the empty string.
        return "";
    }
    @Override
    public String GetFID()
    {
        return "";
    }


}
