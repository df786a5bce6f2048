/*
 * Initializes the Unity Ads SDK for one app id and tracks one placement. The listener passed to
 * initialize updates state and the click flag, and routes finish events to the displayer stored by
 * the latest showVideo. State starts as INITING, becomes HAS_VIDEO when this placement reports
 * ready, and becomes ERROR_LOAD on any SDK error. UnityBidder polls isReady and getState while
 * waiting, and isReady asks the SDK directly rather than reading state.
 */
package com.elravo.giads.mediators.unity;

import android.app.Activity;
import android.content.Intent;

import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

/**
 * Integration with Unity Ads video
 */
public class UnityIntegration implements AdsHost {
    /** Activity for that ads */
    private Activity activity;

    /** App ID for that ads */
    private String appId;

    /** Placement Id */
    private String placementId;

    /** Callback click */
    private boolean clicked;

    /** Current load state */
    private LoadStatus state;

    /** Open video displayer */
    private UnityDisplayer displayer;

    /**
     * Construct new integration for specific activity
     * @param activity - host activity
     */
    public UnityIntegration(Activity activity, String appId, String placementId) {
        this.activity = activity;
        this.appId = appId;
        this.placementId = placementId;
        // With no displayer, finish events are logged and dropped until showVideo stores one.
        this.displayer = null;
        this.clicked = false;
        // Only INITING, HAS_VIDEO and ERROR_LOAD are ever assigned, so state never becomes NO_FILL
        // and UnityBidder's early exit on NO_FILL does not trigger for Unity.
        this.state = LoadStatus.INITING;
        //Init unity ads
        Logger.debug("Initing Unity Ads");
        // Test mode is requested only when AdsConfig.isTest equals 1.
        UnityAds.initialize(this.activity, appId, new IUnityAdsExtendedListener() {
            @Override
            public void onUnityAdsClick(String placement) {
                Logger.debug("onUnityAdsClick " + placement);
                // showVideo resets this flag, so only a click during the current show reaches
                // notifyFinished.
                clicked = true;
            }

            @Override
            public void onUnityAdsPlacementStateChanged(String placement, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
                Logger.debug("onUnityAdsPlacementStateChanged " + placement + " / " + oldState + " / " + newState);
            }

            @Override
            public void onUnityAdsReady(String placement) {
                Logger.debug("onUnityAdsReady " + placement);
                // Ready events for any other placement are ignored and do not change state.
                if (placement.equals(UnityIntegration.this.placementId)) {
                    state = LoadStatus.HAS_VIDEO;
                }
            }

            @Override
            public void onUnityAdsStart(String placement) {
                Logger.debug("onUnityAdsStart " + placement);
            }

            @Override
            public void onUnityAdsFinish(String placement, UnityAds.FinishState finishState) {
                Logger.debug("onUnityAdsFinish " + placement + " / " + finishState);
                // Finish events for other placements are ignored, as are all finish events when no
                // show has stored a displayer.
                if (placement.equals(UnityIntegration.this.placementId)) {
                    if (displayer != null) {
                        if (finishState == UnityAds.FinishState.COMPLETED) {
                            Logger.debug("Unity - OnVideoFinished");
                            // A COMPLETED finish passes on the click flag gathered since
                            // showVideo.
                            displayer.notifyFinished(clicked);
                        } else {
                            Logger.debug("Unity - OnVideoFailedOrCancelled");
                            // SKIPPED counts as a cancel; any other non-completed finish state
                            // counts as a failure, with the state's name as the reason.
                            if (finishState == UnityAds.FinishState.SKIPPED) {
                                //Cancelled
                                displayer.notifyCancelled();
                            } else {
                                //Failed
                                displayer.notifyFailed(finishState.toString());
                            }
                        }
                    } else {
                        Logger.debug("Finish without displayer");
                    }
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
                Logger.debug("onUnityAdsError " + unityAdsError + " / " + message);
                // Any error, whatever the placement, sets ERROR_LOAD; only a later ready event for
                // this placement sets HAS_VIDEO again.
                state = LoadStatus.ERROR_LOAD;
            }
        }, AdsConfig.isTest == 1);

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

    /**
     * Show unity video
     * @param activity - activity to open on
     * @param displayer - displayer to control open process
     */
    public void showVideo(Activity activity, UnityDisplayer displayer) {
        // The displayer is stored before UnityAds.show, so the finish callback can find it; the
        // activity is replaced, and getActivity returns the new one afterwards.
        this.displayer = displayer;
        this.activity = activity;
        this.clicked = false;
        UnityAds.show(activity, placementId);
    }

    /**
     * Get bidder for rewarded slot
     * @param slot - slot to create bidder for
     * @return bidder
     */
    @Override
    public AdsBidder getRewardedSlot(AdsSlot slot) {
        // The slot id becomes the bidder's appId, which UnityBidder sends to the bidding server as
        // the app parameter.
        return new UnityBidder(slot.GetID());
    }

    @Override
    public void setVisible(boolean visibility) {
        //Do nothing
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public void showInterstitial(AdsSlotInterstitial interstitialSlot, AdsInterstitialType type) {
        //Do nothing
    }

    @Override
    public void onPause() {
        //Nothing
    }

    @Override
    public void onResume() {
        //Nothing
    }

    @Override
    public void onDestroy() {
        //Nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Do nothing
    }

    public boolean isReady() {
        // Readiness comes from the SDK for this placement, not from the state field.
        return UnityAds.isReady(placementId);
    }

    /**
     * Current Activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Check if this bid has out of date
     */
    public boolean isExpired() {
        // Unity bids are never treated as expired; UnityDisplayer.IsOutofTime returns this value.
        return false;
    }

    /**
     * Get current state of unity ads
     */
    public LoadStatus getState() {
        return state;
    }
}
