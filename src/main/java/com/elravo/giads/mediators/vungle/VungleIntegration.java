/*
 * Drives the VunglePub singleton for one placement. The constructor starts init with only that
 * placement. On success, init reads the global ad config, turns on auto-rotate if configured and
 * loads the first ad. One event listener keeps state in step with availability. While a show is in
 * progress, it also reports the end or failure to the stored listener and GIAds, clears the
 * listener and schedules a reload after one second. VungleBidder reads isVideoReady and getState
 * while waiting.
 */
package com.elravo.giads.mediators.vungle;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.AdsOrientation;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

/**
 * Integration with Vungle video ads
 */
public class VungleIntegration implements AdsHost {
    /** Activity for that ads */
    private Activity activity;

    /** App ID for that ads */
    private String appId;

    /** Placement Id */
    private String placementId;

    /** Vungle specific integration */
    private VunglePub vunglePub;

    /** Ads config */
    private AdConfig adConfig;

    /** Current load state */
    private LoadStatus state;

    /** Event listener */
    private AdsDisplayListener listener;

    /** Display ads */
    private VungleDisplayer displayer;

    /** GIads */
    private GIAds giads;

    /**
     * Construct new integration for specific activity
     * @param activity - host activity
     */
    public VungleIntegration(GIAds giads, Activity activity, String appId, String placementId) {
        this.activity = activity;
        this.appId = appId;
        this.placementId = placementId;
        // NONE lasts until init succeeds and loadVideo sets LOADING, or init fails and sets
        // ERROR_LOAD.
        this.state = LoadStatus.NONE;
        // listener is non-null only between showVideo and the onAdEnd or onUnableToPlayAd callback
        // that clears it.
        this.listener = null;
        this.giads = giads;

        //Init vungle
        vunglePub = VunglePub.getInstance();

        //Init vungle
        vunglePub.init(activity, appId, new String[] {this.placementId}, new VungleInitListener() {
            // adConfig is assigned only here, and the first loadVideo call is made here.
            @Override
            public void onSuccess() {
                //Inited successfully
                Logger.debug("Vungle inited successfully");
                //Configuring
                adConfig = vunglePub.getGlobalAdConfig();
                //Set autorotation
                if (AdsConfig.orientation == AdsOrientation.Rotate)
                    adConfig.setOrientation(Orientation.autoRotate);

                //Request video
                loadVideo();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.debug("Vungle failed to init: " + throwable.getMessage());
                // No retry is scheduled after an init failure, and onPause and onResume retry only
                // from NO_FILL.
                state = LoadStatus.ERROR_LOAD;
            }
        });

        //Set listener callbacks
        vunglePub.clearAndSetEventListeners(new VungleAdEventListener() {
            @Override
            public void onAdEnd(@NonNull String placement, boolean completed, boolean clicked) {
                // The placement is only logged; init registers only placementId.
                Logger.debug("Vungle: onAdEnd: " + placement + "/" + completed + "/" + clicked);
                //Make callback
                if (listener != null) {
                    // A completed ad is reported as finished; any other end is reported as
                    // cancelled, with the clicked flag passed to DisplayerFinished either way.
                    if (completed)
                        listener.OnVideoFinished();
                    else
                        listener.OnVideoCancelled();
                    //Displayer finished
                    VungleIntegration.this.giads.DisplayerFinished(displayer, completed, clicked);
                    // Clearing the listener stops a later event from reporting the same show
                    // twice.
                    listener = null;
                }
                // INITING lasts for the one-second delay, until the scheduled loadVideo sets
                // LOADING.
                state = LoadStatus.INITING;
                //Retry loading after delay
                scheduleRetry();
            }

            @Override
            public void onAdStart(@NonNull String placement) {
                Logger.debug("Vungle: onAdStart: " + placement);
            }

            @Override
            public void onUnableToPlayAd(@NonNull String placement, String reason) {
                Logger.debug("Vungle: onUnableToPlayAd: " + placement + "/" + reason);
                // A failure is reported only for a show started through showVideo, and it also
                // goes to Failed with the name "VUNGLE".
                if (listener != null) {
                    listener.OnVideoFailed(reason);
                    VungleIntegration.this.giads.DisplayerFinished(displayer, false, false);
                    listener = null;
                    VungleIntegration.this.giads.Failed(VungleIntegration.this, "VUNGLE");
                }
                // ERROR_LOAD lasts until the retry's loadVideo sets LOADING one second later.
                state = LoadStatus.ERROR_LOAD;
                //Retry loading after delay
                scheduleRetry();
            }

            @Override
            public void onAdAvailabilityUpdate(@NonNull String placement, boolean isAdAvailable) {
                Logger.debug("Vungle: onAdAvailabilityUpdate: " + placement + "/" + isAdAvailable);
                // A NO_FILL here makes VungleBidder's wait loop stop early, and it makes onPause
                // and onResume schedule a reload.
                if (isAdAvailable)
                    state = LoadStatus.HAS_VIDEO;
                else
                    state = LoadStatus.NO_FILL;
            }
        });
    }

    @Override
    public void setUserId(String userId) {
        //Do nothing
    }

    @Override
    public void setEnabled(boolean enabled) {
        //Do nothing
    }

    @Override
    public void setMuted(boolean muted) {
        //Do nothing
    }

    @Override
    public void onAdEvent(int event) {
        //Do nothing
    }

    @Override
    public void requestAd(String fid) {
        //Do nothing
    }

    public void showVideo(Activity activity, AdsDisplayListener listener, VungleDisplayer displayer) {
        // If the ad is not playable, failure is reported at once and listener and displayer stay
        // unset, so later Vungle events report nothing.
        if (isVideoReady()) {
            this.listener = listener;
            this.displayer = displayer;
            // listener and displayer are set before playAd, because onAdEnd and onUnableToPlayAd
            // read them.
            vunglePub.playAd(placementId, adConfig);
        }
        else {
            listener.OnVideoFailed("Video is not prepared for displayer");
            giads.DisplayerFinished(displayer, false, false);
            giads.Failed(this, "VUNGLE");
        }

    }

    /**
     * Get bidder for rewarded slot
     * @param slot - slot to create bidder for
     * @return bidder
     */
    @Override
    public AdsBidder getRewardedSlot(AdsSlot slot) {
        // The slot id becomes the bidder's appId, which VungleBidder sends to the bidding server
        // as the app parameter.
        return new VungleBidder(slot.GetID());
    }

    @Override
    public void setVisible(boolean visibility) {
        //Do nothing
    }

    @Override
    public String getUserId() {
        // Joins the two ids with a colon, so app id A and placement P give "A:P".
        return appId + ":" + placementId;
    }

    @Override
    public void showInterstitial(AdsSlotInterstitial interstitialSlot, AdsInterstitialType type) {
        //Do nothing
    }

    /**
     * Each qualifying call starts its own background retry, so a pause and then a resume while
     * still NO_FILL schedule two loads.
     */
    @Override
    public void onPause() {
        //Retry loading if there was no fill
        if (state == LoadStatus.NO_FILL)
            scheduleRetry();
    }

    @Override
    public void onResume() {
        //Retry loading if there was no fill
        if (state == LoadStatus.NO_FILL)
            scheduleRetry();
    }

    @Override
    public void onDestroy() {
        //Do nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Do nothing
    }

    /**
     * Retry loading after a delay
     */
    public void scheduleRetry() {
        // The delay runs on a background task, so the caller is not blocked; an interrupted sleep
        // is ignored and the load still happens.
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    //Nothing
                }
                loadVideo();
            }
        });
    }

    /**
     * Request video from Vungle
     */
    public void loadVideo() {
        Logger.debug("Vungle requesting video");
        // LOADING is set before the request; onAdAvailabilityUpdate later moves it to HAS_VIDEO or
        // NO_FILL.
        this.state = LoadStatus.LOADING;
        vunglePub.loadAd(placementId);
    }

    /**
     * Current Activity
     */
    public Activity getActivity() {
        // Only the constructor sets this activity; VungleBidder passes it to loadWins.
        return activity;
    }

    public boolean isVideoReady() {
        // Playability comes from the SDK for this placement, not from the state field.
        return vunglePub.isAdPlayable(placementId);
    }

    /**
     * Get current state of vungle ads
     */
    public LoadStatus getState() {
        return state;
    }
}
