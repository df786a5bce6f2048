/*
 * Connects the AdMob SDK to the GIAds host interface for rewarded video and native ads. The
 * constructor starts the SDK, fetches the rewarded video instance and, on the UI thread, installs
 * its listener and starts the first video and native loads. Mutable fields carry shared state
 * between calls and SDK callbacks: load status, ready flags, the latest native ad, and the
 * listener and displayer of whatever is being shown. showVideo and showNativeAd store the caller's
 * listener and displayer; SDK callbacks later report results through them and GIAds, then clear
 * them. The lifecycle hooks and the close callback schedule new video loads whenever no video is
 * ready or loading.
 */
package com.elravo.giads.mediators.admob;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.AdChoicesView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.LinkedList;
import java.util.List;

/**
 * One instance serves both the rewarded video flow and the native flow, and the two keep separate
 * listener and displayer fields.
 */
public class AdmobMediator implements AdsHost {
    private Activity activity;

    private String appId;
    /**
     * Created once in the constructor; the null checks in isVideoReady and the lifecycle hooks are
     * the only guards against it being absent.
     */
    private RewardedVideoAd rewardedVideoAd;
    private String videoAdUnitId;

    /**
     * Set by showVideo together with currentDisplay, and set back to null once a reward, a close
     * or a show failure has been reported. Because of this, the close callback can tell whether
     * the reward callback has already handled the display.
     */
    private AdsDisplayListener rewardListener;
    /**
     * Moves from NONE to LOADING in loadVideo, then to HAS_VIDEO, NO_FILL or ERROR_LOAD from the
     * load callbacks, and back to NONE when the video closes.
     */
    private LoadStatus state;
    /**
     * True only from a successful load until the video is rewarded, closed with a pending
     * listener, or fails to load.
     */
    private boolean videoReady;
    public boolean isVideoReady(){
        return (rewardedVideoAd != null && videoReady);
    }
    private AdmobDisplayer currentDisplay;

    private GIAds giAds;

    private String nativeAdUnitId;
    /**
     * Set by showNativeAd and cleared by removeNativeViews or by a native load failure while a
     * listener is pending.
     */
    private AdsDisplayerInterstitial interstitialDisplay;
    private AdsDisplayInterstitialListener interstitialListener;

    public AdmobMediator(GIAds giAds, Activity activity, String appId, String videoId, String nativeId){
        this.activity = activity;
        this.appId = appId;

        this.state = LoadStatus.NONE;
        this.videoReady = false;
        this.nativeReady = false;

        this.giAds = giAds;
        this.videoAdUnitId = videoId;
        this.nativeAdUnitId = nativeId;

        interstitialDisplay = null;

        // The SDK is initialized before the rewarded instance is requested from it.
        MobileAds.initialize(activity, appId);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        // The listener is registered before the first load, so the load's callbacks always find
        // it. loadVideo and loadNativeAd each post to the UI thread again on their own.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        Logger.debug("admob - onRewardedVideoAdLoaded");
                        state = LoadStatus.HAS_VIDEO;
                        videoReady = true;
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        Logger.debug("admob - onRewardedVideoAdOpened");
                    }

                    @Override
                    public void onRewardedVideoStarted() {
                        Logger.debug("admob - onRewardedVideoStarted");
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        Logger.debug("admob - onRewardedVideoAdClosed");

                        // Worked case: a watched video fires onRewarded first, which clears
                        // rewardListener, so this guard skips the cancellation report. A video
                        // closed early reaches here with the listener still set and is reported as
                        // cancelled and not completed.
                        if (rewardListener != null) {
                            videoReady = false;
                            rewardListener.OnVideoCancelled();
                            giAds.DisplayerFinished(currentDisplay, false, false);
                            rewardListener = null;
                            currentDisplay = null;
                        }
                        // The status reset and the delayed reload run on every close, whether or
                        // not a display was pending.
                        state = LoadStatus.NONE;
                        scheduleLoadVideo();
                    }

                    @Override
                    public void onRewarded(RewardItem rewardItem) {
                        Logger.debug("admob - onRewarded");
                        // A reward reports completion to the listener and tells GIAds the display
                        // finished with its first flag true. This callback does not reload; the
                        // close callback that follows does.
                        if (rewardListener != null) {
                            videoReady = false;
                            rewardListener.OnVideoFinished();
                            giAds.DisplayerFinished(currentDisplay, true, false);
                            rewardListener = null;
                            currentDisplay = null;
                        }
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                        Logger.debug("admob - onRewardedVideoAdLeftApplication");
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                        Logger.debug("admob - onRewardedVideoAdFailedToLoad: " + errorCode);
                        videoReady = false;
                        // A no-fill result is stored apart from other errors, so getState can tell
                        // the two cases apart.
                        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            state = LoadStatus.NO_FILL;
                        } else {
                            state = LoadStatus.ERROR_LOAD;
                        }
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                        Logger.debug("admob - onRewardedVideoCompleted");
                    }
                });
                loadVideo();
                loadNativeAd();
            }
        });
    }

    /**
     * The listener and displayer are stored before posting, so the SDK callbacks triggered by
     * show() can find them. If no video is ready, the failure is reported at once and both fields
     * are cleared; a null listener skips only the OnVideoFailed call, and GIAds is still notified.
     */
    public void showVideo(Activity activity, AdsDisplayListener listener, AdmobDisplayer forDisplayer)
    {
        this.rewardListener = listener;
        this.currentDisplay = forDisplayer;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isVideoReady()) {
                    rewardedVideoAd.show();
                } else {
                    if (rewardListener != null) {
                        rewardListener.OnVideoFailed("Video is not prepared for displayer");
                    }
                    giAds.DisplayerFinished(currentDisplay, false, false);
                    rewardListener = null;
                    currentDisplay = null;
                }
            }
        });
    }

    @Override
    public AdsBidder getRewardedSlot(AdsSlot slot) {
        // Each request gets a new bidder keyed by the slot's ID.
        return new AdmobRewardedBidder(slot.GetID());
    }

    @Override
    public void showInterstitial(AdsSlotInterstitial slot, AdsInterstitialType type) {
        // Only NATIVE and ANY requests get an AdMob native bidder; other interstitial types add
        // nothing to the slot.
        if(type == AdsInterstitialType.NATIVE || type == AdsInterstitialType.ANY)
        {
            slot.AddBidder(new AdmobNativeBidder());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {

    }
    @Override
    public void setMuted(boolean muted) {

    }
    @Override
    public void setVisible(boolean visible) {

    }
    @Override
    public void requestAd(String reason) {

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    @Override
    public void onAdEvent(int type) {

    }

    @Override
    public String getUserId() {

        // Returns the app id given to the constructor.
        return appId;
    }

    @Override
    public void setUserId(String id) {

    }

    /**
     * Gives BackgroundTask a runnable that waits 1000 ms and then calls loadVideo. The close
     * callback and the lifecycle hooks use it to retry loading.
     */
    public void scheduleLoadVideo()
    {
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is swallowed, and the load still runs.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                loadVideo();
            }
        });
    }
    /**
     * Holds the most recently loaded native ad, either an app-install ad or a content ad. A
     * successful load replaces it; a failed load leaves the old value in place.
     */
    private NativeAd nativeAd;
    private boolean nativeReady;

    public NativeAd getNativeAd() {
        return nativeAd;
    }


    public void loadNativeAd() {
        Logger.debug("Admob trying to load native");
        // With no native unit id, nothing is requested and nativeReady keeps its current value.
        if (nativeAdUnitId == null || nativeAdUnitId.equals("")) {
            Logger.debug("Admob native key fail");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both native formats are registered, so whichever kind the server returns ends up
                // in nativeAd, and nativeReady is set.
                AdLoader adLoader = new AdLoader.Builder(activity, nativeAdUnitId)
                        .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                            @Override
                            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                                Logger.debug("AdmobNative: onAppInstallAdLoaded");
                                nativeReady = true;
                                nativeAd = ad;
                            }
                        })
                        .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                            @Override
                            public void onContentAdLoaded(NativeContentAd ad) {
                                Logger.debug("AdmobNative: onContentAdLoaded");
                                nativeReady = true;
                                nativeAd = ad;
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // A failure reported while a native display is pending is passed
                                // to its listener and to GIAds as unfinished, and both references
                                // are cleared so the failure is not reported again.
                                nativeReady = false;
                                Logger.debug("AdmobNative: onAdFailedToLoad: " + errorCode);
                                if (interstitialListener != null) {
                                    interstitialListener.OnInterstitialFailed("Failed to load " + errorCode);
                                    giAds.DisplayerInterstitialFinished(interstitialDisplay, false, false);
                                    interstitialListener = null;
                                    interstitialDisplay = null;
                                }
                            }
                            @Override
                            public void onAdClosed() {
                                Logger.debug("AdmobNative: onAdClosed");
                                // Closing the ad marks the native slot as not ready until a later
                                // load succeeds.
                                nativeReady = false;

                            }
                            @Override
                            public void onAdLeftApplication() {
                                Logger.debug("AdmobNative: onAdLeftApplication");
                            }
                            @Override
                            public void onAdOpened() {
                                Logger.debug("AdmobNative: onAdOpened");
                            }
                            @Override
                            public void onAdLoaded() {
                                Logger.debug("AdmobNative: onAdLoaded");

                            }
                            @Override
                            public void onAdClicked() {
                                Logger.debug("AdmobNative: onAdClicked");
                            }
                            @Override
                            public void onAdImpression(){
                                Logger.debug("AdmobNative: onAdImpression");
                                // The first impression counts as a complete interstitial: started
                                // and finished are reported back to back, and GIAds gets a
                                // success. The listener fields stay set until removeNativeViews or
                                // a load failure clears them.
                                if (interstitialListener != null) {
                                    interstitialListener.OnInterstitialStarted();
                                    interstitialListener.OnInterstitialFinished();
                                    giAds.DisplayerInterstitialFinished(interstitialDisplay, true, false);

                                }
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                // Methods in the NativeAdOptions.Builder class can be
                                // used here to specify individual options settings.
                                .build())
                        .build();

                adLoader.loadAd(new AdRequest.Builder().build());
                Logger.debug("Admob loading ad");
                return;
            }
        });
    }

    /**
     * Expects forDisplayer.nativeAd to be a NativeAppInstallAd and adChoicesContainer,
     * mediaContainer and a non-empty clickableViews to be given. iconContainer may be null, in
     * which case no icon is shown. Every view created here is recorded in forDisplayer.views so
     * removeNativeViews can detach it.
     */
    public void renderAppInstallAd(GIAds giAds, Activity activity, AdsDisplayInterstitialListener listener , AdmobNativeDisplayer forDisplayer, ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer, List<View> clickableViews)
    {
        // A new list replaces the previous one, so views from an earlier render can only be
        // detached if removeNativeViews ran before this call.
        forDisplayer.views = new LinkedList<View>();
        NativeAppInstallAd appInstallAd = (NativeAppInstallAd)forDisplayer.nativeAd;
        final NativeAppInstallAdView adView = new NativeAppInstallAdView(activity);
        forDisplayer.views.add(adView);

        // The video controller decides the media: a MediaView for video content, otherwise the
        // first image asset.
        VideoController vc = appInstallAd.getVideoController();

        if (iconContainer != null)
        {
            ImageView imageView = new ImageView(activity);
            iconContainer.addView(imageView);
            forDisplayer.views.add(imageView);
            appInstallAd.getIcon();
            adView.setIconView(imageView);
            ((ImageView) adView.getIconView()).setImageDrawable(appInstallAd.getIcon().getDrawable());
        }
        if (vc.hasVideoContent()) {
            Logger.debug("Ad has video content");
            // The MediaView is registered on the ad view and tracked, so removeNativeViews can
            // handle it along with the other views.
            MediaView mediaView = new MediaView(activity);
            forDisplayer.views.add(mediaView);
            adView.setMediaView(mediaView);

        } else {
            Logger.debug("Ad has no video content");
            ImageView img = new ImageView(activity);
            forDisplayer.views.add(img);
            mediaContainer.addView(img);
            List<NativeAd.Image> images = appInstallAd.getImages();
            adView.setImageView(img);
            // Requires at least one image asset; an empty list makes get(0) throw.
            img.setImageDrawable(images.get(0).getDrawable());

        }
        // The AdChoices marker goes into its own container, separate from the media.
        AdChoicesView acv = new AdChoicesView(activity);
        forDisplayer.views.add(acv);
        adChoicesContainer.addView(acv);
        adView.setAdChoicesView(acv);

        // The ad view is added only after its asset views are assigned, and setNativeAd comes last
        // to bind the ad to those views. Only the first clickable view becomes the call-to-action.
        mediaContainer.addView(adView);
        adView.setCallToActionView(clickableViews.get(0));
        adView.setNativeAd(appInstallAd);
    }

    /**
     * Same layout and preconditions as renderAppInstallAd, except the logo goes into iconContainer
     * instead of the icon.
     */
    public void renderContentAd(GIAds giAds, Activity activity, AdsDisplayInterstitialListener listener, AdmobNativeDisplayer forDisplayer, ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer, List<View> clickableViews)
    {
        // As in renderAppInstallAd, a new tracking list replaces any earlier one.
        forDisplayer.views = new LinkedList<View>();
        NativeContentAd contentAd = (NativeContentAd)forDisplayer.nativeAd;
        final NativeContentAdView contentView = new NativeContentAdView(activity);
        forDisplayer.views.add(contentView);
        // The choice between video and image media works the same way as for app-install ads.
        VideoController vc = contentAd.getVideoController();
        // The logo is an optional asset: without one, no logo is shown.
        if (iconContainer != null && contentAd.getLogo() != null) {
            ImageView imageView = new ImageView(activity);
            iconContainer.addView(imageView);
            forDisplayer.views.add(imageView);
            contentAd.getLogo();
            contentView.setLogoView(imageView);
            ((ImageView) contentView.getLogoView()).setImageDrawable(contentAd.getLogo().getDrawable());

        }


        if (vc.hasVideoContent()) {
            Logger.debug("Ad has video content");
            MediaView mediaView = new MediaView(activity);
            forDisplayer.views.add(mediaView);
            contentView.setMediaView(mediaView);

        } else {
            Logger.debug("Ad has no video content");
            ImageView img = new ImageView(activity);
            forDisplayer.views.add(img);
            mediaContainer.addView(img);
            List<NativeAd.Image> images = contentAd.getImages();
            contentView.setImageView(img);
            // Like the app-install path, this needs at least one image asset when there is no
            // video.
            img.setImageDrawable(images.get(0).getDrawable());

        }
        // The AdChoices marker is tracked so it can be detached when the display ends.
        AdChoicesView acv = new AdChoicesView(activity);
        forDisplayer.views.add(acv);
        adChoicesContainer.addView(acv);
        contentView.setAdChoicesView(acv);

        // setNativeAd is called last, after the logo, media, AdChoices and call-to-action views
        // are assigned.
        mediaContainer.addView(contentView);

        contentView.setCallToActionView(clickableViews.get(0));
        contentView.setNativeAd(contentAd);
    }

    public void showNativeAd(GIAds giAds, final Activity activity, AdsDisplayInterstitialListener listener, AdmobNativeDisplayer forDisplayer, ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer, List<View> clickableViews)
    {

        // The listener and displayer are stored before rendering, so impression or load-failure
        // callbacks can reach them.
        interstitialListener = listener;
        interstitialDisplay = forDisplayer;
        // The two type checks are independent. If the stored ad is neither type, nothing is
        // rendered, but the listener and displayer stay stored.
        if (forDisplayer.nativeAd instanceof NativeAppInstallAd) {
            Logger.debug("Showing native app install");
            renderAppInstallAd(giAds, activity, listener, forDisplayer, iconContainer, adChoicesContainer, mediaContainer, clickableViews);
        }
        if (forDisplayer.nativeAd instanceof NativeContentAd) {
            Logger.debug("Showing native content");
            renderContentAd(giAds, activity, listener, forDisplayer, iconContainer, adChoicesContainer, mediaContainer, clickableViews);
        }
    }

    public void removeNativeViews(AdmobNativeDisplayer displayer)
    {
        Logger.debug("Removing views");
        // Each tracked view is detached from its parent if that parent is a ViewGroup; views that
        // were never attached have a null parent and are skipped.
        for(View view: displayer.views)
        {
            ViewParent parent = view.getParent();
            if(parent != null && parent instanceof ViewGroup)
            {
                ((ViewGroup) parent).removeView(view);
            }
        }
        // The tracking list is reset, and a new native ad is requested for the next display before
        // the interstitial references are cleared.
        displayer.views = new LinkedList<View>();
        loadNativeAd();
        Logger.debug("Removed adchoice views");

        interstitialListener = null;
        interstitialDisplay = null;
    }
    public boolean isNativeReady()
    {
        return nativeReady;
    }

    public void loadVideo()
    {
        Logger.debug("admob requesting video");


        // LOADING is set right away, before the posted request runs, so the lifecycle hooks do not
        // schedule another load in the meantime.
        state = LoadStatus.LOADING;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                rewardedVideoAd.loadAd(videoAdUnitId, new AdRequest.Builder().build());
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public LoadStatus getState() {
        return state;
    }

    /**
     * Worked cases: NO_FILL or a missing instance schedules a reload; a ready video or LOADING
     * does nothing; NONE or ERROR_LOAD with no ready video schedules a reload.
     */
    @Override
    public void onPause()
    {
        if(state == LoadStatus.NO_FILL || rewardedVideoAd == null)
        {
            scheduleLoadVideo();
        } else
        {
            if(videoReady || state == LoadStatus.LOADING)
            {
                //DO NOTHING
            } else {
                scheduleLoadVideo();
            }
        }
    }
    /**
     * Uses the same decision as onPause, so returning to the app retries a load that has failed or
     * was never started.
     */
    @Override
    public void onResume()
    {
        if(state == LoadStatus.NO_FILL || rewardedVideoAd == null)
        {
            scheduleLoadVideo();
        } else
        {
            if(videoReady || state == LoadStatus.LOADING)
            {
                //DO NOTHING
            } else {
                scheduleLoadVideo();
            }
        }
    }
    /**
     * Uses the same decision as onPause and onResume.
     */
    @Override
    public void onDestroy()
    {
        if(state == LoadStatus.NO_FILL || rewardedVideoAd == null)
        {
            scheduleLoadVideo();
        } else
        {
            if(videoReady || state == LoadStatus.LOADING)
            {
                //DO NOTHING
            } else {
                scheduleLoadVideo();
            }
        }
    }

}
