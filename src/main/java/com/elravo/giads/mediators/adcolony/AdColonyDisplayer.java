/*
 * Shows the AdColony interstitial held by AdColonyIntegration as a rewarded video. Readiness and
 * expiry come straight from the integration. ShowVideo records the show's listener and GIAds,
 * installs a reward callback through the static AdColony.setRewardListener, and starts playback.
 * The reward callback, or any failure along the way, reports back through the listener and
 * GIAds.DisplayerFinished.
 */
package com.elravo.giads.mediators.adcolony;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.Logger;

public class AdColonyDisplayer implements AdsDisplayer {
    private AdColonyIntegration integration;
    private AdsSlot slot;
    private AdsDisplayListener displayListener;
    private GIAds ads;
    private AdColonyBidder bidder;

    public AdColonyDisplayer(AdColonyIntegration integration, AdsSlot slot, AdsBidder bidder) {
        this.integration = integration;
        this.slot = slot;
        // Any bidder that is not an AdColonyBidder makes this cast throw.
        this.bidder = (AdColonyBidder)bidder;
    }

    @Override
    public boolean IsVideoPrepared() {
        return integration.isVideoReady();
    }

    @Override
    public void RequestVideo(Context context, ResultListener listener) {
        if(integration.isVideoReady()) {
            listener.onSuccess();
        } else {
            listener.onError("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(final GIAds giAds, Activity activity, AdsDisplayListener listener) {
        // Stored before the try, so a failure anywhere in it reaches this show's listener
        displayListener = listener;
        ads = giAds;
        try {
            bidder.onWon(activity);
            // Configure the reward listener to process the result of the shown video
            AdColonyInterstitial interstitial = integration.getInterstitial();
            // The listener is installed on the SDK's static entry point, so the one from the most
            // recent show is the one in effect.
            AdColony.setRewardListener(new AdColonyRewardListener() {
                @Override
                public void onReward(AdColonyReward adColonyReward) {

                    // Success and failure are both reported as finished to GIAds. A reload then
                    // starts after about one second, so a video is being prepared again for the
                    // next show.
                    if(adColonyReward.success()) {
                        displayListener.OnVideoFinished();
                    }else {
                        displayListener.OnVideoFailed(adColonyReward.toString());
                    }
                    ads.DisplayerFinished(AdColonyDisplayer.this, adColonyReward.success(), false);

                    integration.reloadAfterDelay();
                }
            });
            // play video
            if(interstitial.show()) {
                displayListener.OnVideoStarted();
            }else {
                displayListener.OnVideoFailed("Failed to show ad");
                ads.DisplayerFinished(this, false, false);
                ads.Failed(integration, "ADC");
            }
        } catch(Exception e) {
            Logger.debug("Failed to show adcolony: "+e.getMessage());
            displayListener.OnVideoFailed(e.getMessage());
            ads.DisplayerFinished(this, false, false);
            ads.Failed(integration, "ADC");
        }
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean IsOutofTime() {
        return integration.isVideoExpired();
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
