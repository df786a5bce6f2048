/*
 * Hosts the HyprMX SDK for rewarded video. On the UI thread it loads or creates a user id kept
 * across launches, sets up the helper and prepares a presentation, and state follows the outcome.
 * HyprMxRewardedMediator polls getState and isVideoReady to decide its bid, and HyprMxDisplayer
 * calls showOffer, which stores the displayer for the end-of-offer callbacks. Each end of a show
 * (completed, cancelled or no content) sets state to LOADING and prepares again with the same
 * listener, so the video counts as ready again only when that prepare reports offers.
 */
package com.elravo.giads.mediators.hyprmx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;
import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OnOffersAvailableResponseListener;

import java.util.UUID;

public class HyprMxBidder implements AdsHost, HyprMXHelper.HyprMXListener {

    private Activity activity;
    private HyprMXPresentation presentation;
    private String appId;
    private String distributionId;
    /**
     * INITING until the first prepare answers, and LOADING between the end of a show and the next
     * prepare outcome.
     */
    private LoadStatus state;
    private HyprMxDisplayer displayer;
    private GIAds giAds;
    private OnOffersAvailableResponseListener prepareListener;

    public HyprMxBidder(GIAds ads, Activity activity, String appId, String distributionId) {
        this.activity = activity;
        this.appId = appId;
        this.distributionId = distributionId;
        state = LoadStatus.INITING;
        displayer = null;
        giAds = ads;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id is stored in private preferences, so the same id is reused on later
                // launches. Only the first run generates a random UUID, which apply writes without
                // blocking.
                SharedPreferences prefs = HyprMxBidder.this.activity.getSharedPreferences("hyprmx_prefs", Context.MODE_PRIVATE);
                String userId = prefs.getString("hyprUserId", null);
                if (userId == null) {
                    userId = UUID.randomUUID().toString();
                    prefs.edit().putString("hyprUserId", userId).apply();
                }

                // The returned helper is not kept. The call sets up the helper with the app id,
                // distribution id and user id before the presentation is created.
                HyprMXHelper.getInstance(HyprMxBidder.this.activity, HyprMxBidder.this.appId, HyprMxBidder.this.distributionId, userId);

                presentation = new HyprMXPresentation();
                // The prepare outcome sets state to HAS_VIDEO, NO_FILL or FAILED_TO_INIT. The
                // mediator's polling loop stops on the last two. The same listener takes the
                // outcome of each prepare after a shown offer.
                prepareListener = new OnOffersAvailableResponseListener() {
                    @Override
                    public void onError(int code, Exception e) {
                        Logger.debug("HyprMX onError: " + code + " / " + e.getMessage());
                        state = LoadStatus.FAILED_TO_INIT;
                    }

                    @Override
                    public void onOffersAvailable(OffersAvailableResponse offersAvailableResponse) {
                        Logger.debug("HyprMX onOffersAvailable " + offersAvailableResponse.toString());
                        state = LoadStatus.HAS_VIDEO;
                    }

                    @Override
                    public void onNoOffersAvailable(OffersAvailableResponse offersAvailableResponse) {
                        Logger.debug("HyprMX onNoOffersAvailable " + offersAvailableResponse.toString());
                        state = LoadStatus.NO_FILL;
                    }
                };
                // state stays INITING until one of the three listener methods above answers.
                presentation.prepare(prepareListener);
            }
        });
    }


    @Override
    public String getUserId() {
        // Joins the two ids with a colon, in the same form FacebookMediator uses.
        return appId + ":" + distributionId;
    }

    @Override
    public void setUserId(String userId) {
        //nope
    }

    @Override
    public void setEnabled(boolean enabled) {
        //nope
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isVideoReady() {
       // Only HAS_VIDEO counts as ready. INITING, LOADING, NO_FILL and FAILED_TO_INIT all return
       // false.
       return state == LoadStatus.HAS_VIDEO;
    }

    @Override
    public void setMuted(boolean muted) {
        //nope
    }

    @Override
    public void onAdEvent(int event) {
        //nope
    }

    @Override
    public void requestAd(String tag) {
        //nope
    }

    @Override
    public AdsBidder getRewardedSlot(AdsSlot adsSlot) {
        return new HyprMxRewardedMediator(adsSlot.GetID());
    }

    @Override
    public void showInterstitial(AdsSlotInterstitial adsSlotInterstitial, AdsInterstitialType type) {

    }

    @Override
    public void setVisible(boolean visible) {
        //nope
    }

    public LoadStatus getState () {
        return state;
    }


    @Override
    public void onPause() {
        //nope
    }

    @Override
    public void onResume() {
        //nope
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The displayer and activity are stored before the show starts, so the offer callbacks and
     * onActivityResult use the ones from the latest show.
     */
    public void showOffer(final Activity activity, HyprMxDisplayer displayer) {
        this.displayer = displayer;
        this.activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                presentation.show(HyprMxBidder.this.activity);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results with this object as the listener, so the helper can call the offer
        // callbacks below.
        HyprMXHelper.processActivityResult(activity, requestCode, resultCode, data, this);
    }

    @Override
    public void onOfferCompleted(Offer offer) {
        Logger.debug("HyprMX: onOfferCompleted " + offer.toString());
        // The shown offer is spent: the next one is prepared before the end is reported.
        state = LoadStatus.LOADING;
        presentation.prepare(prepareListener);
        // Callbacks before any showOffer have no displayer and report nothing.
        if (displayer != null) {
            displayer.notifyFinished();
        }
    }

    @Override
    public void onOfferCancelled(Offer offer) {
        Logger.debug("HyprMX: onOfferCancelled " + offer.toString());
        // Same sequence as a completed offer, but the displayer reports a cancel.
        state = LoadStatus.LOADING;
        presentation.prepare(prepareListener);
        if (displayer != null) {
            displayer.notifyCancelled();
        }
    }

    /**
     * A show with no content prepares again and ends the show as cancelled.
     */
    @Override
    public void onNoContentAvailable() {
        Logger.debug("HyprMX: onNoContentAvailable");
        state = LoadStatus.LOADING;
        presentation.prepare(prepareListener);
        if (displayer != null) {
            displayer.notifyCancelled();
        }
    }

    @Override
    public void onUserOptedOut() {
        // An opt-out is only logged. state is not changed and the displayer is not told.
        Logger.debug("HyprMX: onUserOptedOut");
    }
}
