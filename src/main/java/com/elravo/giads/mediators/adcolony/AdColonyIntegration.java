/*
 * Host for the AdColony SDK. The constructor configures the SDK, sets the requested ad orientation
 * and starts loading. The class keeps at most one loaded interstitial plus a load status, and SDK
 * callbacks write both. isVideoReady drops an expired ad and schedules a reload. The lifecycle
 * hooks retry after no fill or whenever no ad is held and no request is in flight. AdColonyBidder
 * polls this state, and AdColonyDisplayer shows the held ad.
 */
package com.elravo.giads.mediators.adcolony;

import android.app.Activity;
import android.content.Intent;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.AdsOrientation;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;

public class AdColonyIntegration implements AdsHost
{
    private Activity activity;
    private String appId;
    private String zoneId;

    private AdColonyInterstitial interstitial;
    /**
     * Set to LOADING by requestVideo, then to HAS_VIDEO or NO_FILL by the request callbacks. The
     * bidder stops waiting on NO_FILL.
     */
    private LoadStatus status;

    public AdColonyIntegration(Activity activity, String appId, String zoneId) {
        this.activity = activity;
        this.appId = appId;
        this.zoneId = zoneId;
        interstitial = null;
        status = LoadStatus.NONE;

        // The SDK is configured before any request, and the constructor ends with requestVideo, so
        // loading starts as soon as the object is created.
        AdColony.configure( activity, appId, zoneId );
        AdColonyAdOptions ad_options = new AdColonyAdOptions()
                .enableConfirmationDialog(false)
                .enableResultsDialog(false);

        // Requested ad orientation: 0 - portrait, 1 - landscape, 2 - all
        if( AdsConfig.orientation == AdsOrientation.Portrait ) {
            AdColonyAppOptions options = AdColony.getAppOptions();
            options.setRequestedAdOrientation( 0 );
            AdColony.setAppOptions( options );
        }
        if( AdsConfig.orientation == AdsOrientation.Landscape ) {
            AdColonyAppOptions options = AdColony.getAppOptions();
            options.setRequestedAdOrientation( 1 );
            AdColony.setAppOptions( options );
        }
        // The orientation is chosen once, from the screen size at construction: for example, 1920
        // by 1080 pixels gives landscape (1), and a square screen gives portrait (0).
        if( AdsConfig.orientation == AdsOrientation.Rotate ) {
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            if( w > h ) {
                AdColonyAppOptions options = AdColony.getAppOptions();
                options.setRequestedAdOrientation( 1 );
                AdColony.setAppOptions( options );
            } else {
                AdColonyAppOptions options = AdColony.getAppOptions();
                options.setRequestedAdOrientation( 0 );
                AdColony.setAppOptions( options );
            }

        }
        if( AdsConfig.orientation == AdsOrientation.All ) {
            AdColonyAppOptions options = AdColony.getAppOptions();
            options.setRequestedAdOrientation( 2 );
            AdColony.setAppOptions( options );
        }

        requestVideo();

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setMuted(boolean muted) {

    }

    @Override
    public void onAdEvent(int event) {

    }

    @Override
    public void requestAd(String tag) {

    }

    @Override
    public AdsBidder getRewardedSlot(AdsSlot slot) {
        // Each call creates a new bidder whose bid URL app value is the slot's id.
        return new AdColonyBidder(slot.GetID());
    }

    @Override
    public void showInterstitial(AdsSlotInterstitial slot, AdsInterstitialType type) {

    }
    
    @Override
    public void setVisible(boolean visible) {

    }

    @Override
    public void setUserId(String userId) {
        // Reads the current app options, changes only the user id and writes them back, so the
        // other settings are kept.
        AdColonyAppOptions options = AdColony.getAppOptions();
        options.setUserID( userId );
        AdColony.setAppOptions( options );
    }

    @Override
    public String getUserId() {
        // Returns appId and zoneId joined by a colon, for example "a:z".
        return appId+":"+zoneId;
    }

    public LoadStatus getStatus() {
        return status;
    }

    public AdColonyInterstitial getInterstitial() {
        return interstitial;
    }

    public boolean isVideoExpired() {
        // Without a loaded ad, this reports false.
        return ( interstitial != null ) ? interstitial.isExpired() : false;
    }

    /**
     * Waits about 1000 ms and then requests again; an interrupted sleep is ignored and the request
     * still goes out.
     */
    public void reloadAfterDelay() {
        new BackgroundTask( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep( 1000 );
                } catch( Exception e) {}
                requestVideo();
            }
        });
    }

    public void requestVideo() {
        Logger.debug("AdColony requesting video");
        // The ad is cleared and the status set to LOADING before the request, so isVideoReady is
        // false and the lifecycle checks do not start a second request while this one is in
        // flight.
        interstitial = null;
        status = LoadStatus.LOADING;
        AdColony.requestInterstitial( zoneId, new AdColonyInterstitialListener(){
            @Override
            public void onRequestFilled( AdColonyInterstitial ad ) {
                // Runs in the SDK callback; the ad is stored before the status changes to
                // HAS_VIDEO.
                interstitial = ad;
                status = LoadStatus.HAS_VIDEO;
                Logger.debug("AdColony got video");
            }
            @Override
            public void onRequestNotFilled( AdColonyZone zone ) {
                status = LoadStatus.NO_FILL;
                Logger.debug("AdColony onRequestNotFilled");
            }
            @Override
            public void onOpened( AdColonyInterstitial ad ) {
                Logger.debug("AdColony onOpened");
            }
            @Override
            public void onClosed( AdColonyInterstitial ad ) {
                Logger.debug("AdColony onClosed");
            }
            @Override
            public void onIAPEvent( AdColonyInterstitial ad, String productId, int engagementType ) {
                Logger.debug("AdColony onIAPEvent");
            }
            @Override
            public void onExpiring( AdColonyInterstitial ad ) {
                Logger.debug("AdColony onExpiring");
            }
            @Override
            public void onLeftApplication( AdColonyInterstitial ad ) {
                Logger.debug("AdColony onLeftApplication");
            }
            @Override
            public void onClicked( AdColonyInterstitial ad ) {
                Logger.debug("AdColony onClicked");
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isVideoReady() {
        // Has a side effect: an expired ad is dropped and a reload is scheduled, while the status
        // stays as it was until that reload sets LOADING.
        if( interstitial != null && interstitial.isExpired() ) {
            interstitial = null;
            reloadAfterDelay();
        }
        return ( interstitial != null );
    }

    @Override
    public void onPause() {
        // Retries on NO_FILL, or when no ad is held and no request is in flight; an expired ad
        // dropped under HAS_VIDEO is one such case. onResume and onDestroy use the same check.
        if( status == LoadStatus.NO_FILL || ( interstitial == null && status != LoadStatus.LOADING ) ) {
            reloadAfterDelay();
        }
    }
    @Override
    public void onResume() {
        if( status == LoadStatus.NO_FILL || ( interstitial == null && status != LoadStatus.LOADING ) ) {
            reloadAfterDelay();
        }
    }

    @Override
    public void onDestroy() {
        if( status == LoadStatus.NO_FILL || ( interstitial == null && status != LoadStatus.LOADING ) ) {
            reloadAfterDelay();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    
}
