/*
 * Plays the in-house video that the integration's loader has prepared, and turns the player
 * activity's result into displayer events. ShowVideo builds file paths from the loader's video and
 * end-card ids, starts GIInhouseActivity for a result, records the show and reports the start.
 * OnActivityResult later maps the returned code and extras to finished, cancelled or failed. It
 * then tells GIAds and resets the loader, which starts preparing the next ad. ShowVideo must come
 * first, because it stores the ads, listener and context that OnActivityResult uses.
 */
package com.elravo.giads.mediators.gi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.Logger;

public class GiDisplayer implements AdsDisplayer {
    private AdsDisplayListener listener;
    private String placementId, requestId;
    private AdsSlot slot;
    private AdsBidder bidder;
    private Context context;
    private GIAds ads;
    private GIInhouseIntegration mediator;

    public GiDisplayer(String placeId, String requestId, AdsSlot slot, AdsBidder bidder, GIInhouseIntegration mediator) {
        placementId = placeId;
        this.requestId = requestId;
        this.slot = slot;
        this.bidder = bidder;
        this.mediator = mediator;
    }
    @Override
    public AdsSlot GetSlot() {
        return slot;
    }

    @Override
    public AdsBidder GetBidder() {
        return bidder;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public String GetAdID() {
        // A missing id reads as an empty string rather than null.
        return this.mediator.getLoader().getVideoId() == null ? "" : this.mediator.getLoader().getVideoId();
    }

    @Override
    public String GetFID() {
        return this.mediator.getLoader().getFinalId() == null ? "" : this.mediator.getLoader().getFinalId();
    }

    @Override
    public boolean IsVideoPrepared() {
        return false;
    }

    @Override
    public void RequestVideo(Context context, ResultListener listener) {
        // Nothing is loaded here. Readiness comes only from the shared loader's state, and the
        // listener is answered at once.
        if(this.mediator.getLoader().isReady()) {
            listener.onSuccess();
        } else {
            listener.onError("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(GIAds ads, Activity context, AdsDisplayListener listener) {
        this.ads = ads;
        this.listener = listener;
        this.context = context;

        Intent intent = new Intent(this.context, GIInhouseActivity.class);

        // The paths follow VideoCache's layout. The video sits at <cache dir>/<videoId>.mp4, and
        // the end card is unzipped under <cache dir>/<finalId>/ and opened as a file URL to its
        // index.html.
        intent.putExtra("gi_video_url", this.context.getCacheDir().getAbsolutePath() + "/" + mediator.getLoader().getVideoId() + ".mp4");
        intent.putExtra("gi_final_url", "file://" + this.context.getCacheDir().getAbsolutePath() + "/" + mediator.getLoader().getFinalId() + "/index.html");
        intent.putExtra("gi_ad_id", mediator.getLoader().getVideoId());
        intent.putExtra("gi_app_id", this.ads.GetProjectID());
        intent.putExtra("gi_ad_mode", 0);
        // OnActivityResult matches this request code to pick out this activity's result.
        context.startActivityForResult(intent, AdsConfig.giRequestCode);
        // Every in-house integration registered with ads records the show, not only the mediator
        // that this displayer holds.
        for(AdsHost host : ads.GetIntegrations()) {
            if(host instanceof GIInhouseIntegration) {
                ((GIInhouseIntegration)host).recordShow(this.requestId);
            }
        }
        this.listener.OnVideoStarted();
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only ShowVideo sets ads, so results that arrive before a show, or that carry another
        // request code, are ignored.
        if (requestCode == AdsConfig.giRequestCode && this.ads != null) {
            boolean result = false;
            boolean clicked = false;
            // RESULT_CANCELED counts as a cancel, and any other non-OK code counts as a failure.
            if (resultCode != Activity.RESULT_OK) {
                Logger.debug("Result code is non-ok: " + resultCode + " so video failed");
                if (resultCode == Activity.RESULT_CANCELED) {
                    result = false;
                    listener.OnVideoCancelled();
                } else {
                    result = false;
                    listener.OnVideoFailed("Failed due to some technical issues");
                }
            } else {
                Logger.debug("Result code is OK, getting data");
                int give_result = 0;
                int click_result = 0;
                // Missing extras read as 0. For example, give_reward 1 with give_clicked 0 gives
                // OnVideoFinished with result true and clicked false, while give_reward 0 gives a
                // cancel.
                give_result = intent.getIntExtra("give_reward", 0);
                click_result = intent.getIntExtra("give_clicked", 0);
                Logger.debug("Give result: " + give_result);
                Logger.debug("Click result: " + click_result);
                clicked = click_result == 1;
                if(give_result == 1) {
                    result = true;
                    this.listener.OnVideoFinished();
                } else {
                    result = false;
                    this.listener.OnVideoCancelled();
                }
            }
            // GIAds hears the outcome first. The loader reset then deletes the played files and
            // starts preparing the next ad.
            this.ads.DisplayerFinished(this, result, clicked);
            mediator.getLoader().reset();
        }
    }
}
