/*
 * Shows the in-house video ad by launching GIInhouseActivity and turning its result into listener
 * callbacks. RequestVideo reports success only when the integration's loader is ready. ShowVideo
 * stores the ads object and listener, starts the activity for a result with paths built from the
 * loader's ids, records the show and signals the start. The host then passes the activity result
 * to OnActivityResult, which reports watched and clicked to the ads object and resets the loader.
 * ShowVideo must come first, since OnActivityResult uses the ads object and listener it saved.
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

public class GIInhouseDisplayer implements AdsDisplayer {

    /**
     * Supplies the loader, the single source of the video id, final id, request key and readiness
     * used below.
     */
    private GIInhouseIntegration integration;
    private AdsDisplayListener listener;
    private Context context;
    private GIAds ads;

    public GIInhouseDisplayer(GIInhouseIntegration integration){
        this.integration = integration;
    }

    @Override
    public boolean IsVideoPrepared() {
        // Always true; readiness is really checked in RequestVideo through the loader.
        return true;
    }
    @Override
    public void RequestVideo(Context context, final ResultListener listener) {

        if(integration.getLoader().isReady()){
            listener.onSuccess();
        }else{
            listener.onError("Video is not prepared for displayer");
        }
    }

    @Override
    public void ShowVideo(GIAds ads, final Activity activity, AdsDisplayListener listener) {
        this.ads = ads;
        this.listener = listener;
        this.context = activity;

        Intent intent = new Intent(context, GIInhouseActivity.class);
        intent.putExtra("gi_video_url", context.getCacheDir().getAbsolutePath() + "/"+integration.getLoader().getVideoId()+".mp4");
        intent.putExtra("gi_final_url", "file://" + context.getCacheDir().getAbsolutePath() + "/"+integration.getLoader().getFinalId()+"/index.html");
        intent.putExtra("gi_ad_id", integration.getLoader().getVideoId());
        intent.putExtra("gi_app_id", ads.GetProjectID());

        intent.putExtra("gi_ad_mode", 0);
        activity.startActivityForResult(intent, AdsConfig.giRequestCode);

        // Each GIInhouseIntegration registered with the ads object records a show under this
        // loader's request, so the daily counter goes up once for each such host.
        for(AdsHost host : ads.GetIntegrations()) {
            if (host instanceof GIInhouseIntegration) {
                ((GIInhouseIntegration) host).recordShow(integration.getLoader().getRequest());
            }
        }

        this.listener.OnVideoStarted();
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving before ShowVideo has stored the ads
        // object, are ignored.
        if(requestCode == AdsConfig.giRequestCode && ads!=null) {

            // watched starts true and is cleared on every path except RESULT_OK with give_reward
            // 1; clicked is set only from the give_clicked extra of a RESULT_OK.
            boolean watched = true;
            boolean clicked = false;
            if(resultCode == Activity.RESULT_OK) {
                Logger.debug("Result code is OK, getting data");
                int give = data.getIntExtra("give_reward", 0);
                int click = data.getIntExtra("give_clicked", 0);
                Logger.debug("Give result: " + give);
                Logger.debug("Click result: " + click);
                clicked = click == 1;
                if(give == 1) {
                    //success
                    listener.OnVideoFinished();
                } else {
                    //something went wrong
                    watched = false;
                    listener.OnVideoCancelled();
                }
            } else {
                Logger.debug("Result code is non-ok: " + resultCode + " so video failed");
                // RESULT_CANCELED counts as a cancel; any other non-OK code counts as a failure.
                if(resultCode == Activity.RESULT_CANCELED) {
                    listener.OnVideoCancelled();
                    watched = false;
                } else {
                    listener.OnVideoFailed("Failed due to some technical issues");
                    watched = false;
                }
            }
            // Runs on every path after the listener has been told, and the loader is reset only
            // after the ads object has been notified.
            ads.DisplayerFinished(this, watched, clicked);
            integration.getLoader().reset();
        }
    }

    @Override
    public AdsSlot GetSlot() {
        // No slot or bidder is tied to this displayer, so both getters return null.
        return null;
    }

    @Override
    public AdsBidder GetBidder() {
        return null;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public String GetAdID() {
        return integration.getLoader().getVideoId();
    }

    @Override
    public String GetFID() {
        return integration.getLoader().getFinalId();
    }
}
