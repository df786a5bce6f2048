/*
 * Connects the Facebook ads SDK to GIAds as an AdsHost: it fetches a bidder token in the
 * background, builds one interstitial ad and one native ad, and adds bidders for them to
 * interstitial slots. Loading goes through requestInterstitial and requestNativeAd, which store a
 * ResultListener that the SDK listeners answer once and then clear. Showing goes through
 * showInterstitial or registerNativeViews, which store the GIAds instance and a display listener
 * that the SDK callbacks report to through DisplayerInterstitialFinished. Both ad kinds share the
 * clicked flag, giAds and displayListener, so a show started before the previous one ends replaces
 * them. After a native ad is unregistered, or fails a pending load, the NativeAd object is dropped
 * and a fresh one is built.
 */
package com.elravo.giads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsNativeData;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;

import java.util.List;

public class FacebookMediator implements AdsHost {

    private String appId;
    private String adUnitId;
    private String interstitialId;
    private String nativeId;

    private Activity activity;
    private InterstitialAd interstitialAd;
    private boolean clicked;
    /**
     * Volatile because the background task writes it while getBidderToken may read it from another
     * thread.
     */
    private volatile String bidderToken;
    private ResultListener loadCallback;
    private GIAds giAds;
    private AdsDisplayInterstitialListener displayListener;

    private NativeAd nativeAd;
    private FbNativeDisplayer nativeHolder;
    private ResultListener nativeLoadCallback;

    private FbInterstitialDisplayer interstitialDisplayer;

    /**
     * INITING until the token fetch ends, then HAS_VIDEO on success or FAILED_TO_INIT if the fetch
     * throws.
     */
    private LoadStatus state;
    /**
     * Becomes true only after the UI-thread runnable in createNativeAd has built the NativeAd and
     * attached its listener.
     */
    private boolean nativeReady;

    public FacebookMediator(Activity activity, String appId, String adUnitId, String interstitialId, String nativeId) {
        this.activity = activity;
        this.appId = appId;
        this.adUnitId = adUnitId;
        this.interstitialId = interstitialId;

        bidderToken = "";
        giAds = null;
        clicked = false;
        nativeReady = false;

        AdSettings.addTestDevice(AdsConfig.testDeviceId);
        state = LoadStatus.INITING;

        // The constructor returns before this task finishes, so getBidderToken returns the initial
        // value set above until the token arrives.
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("Requesting bidder token");
                    String token = BidderTokenProvider.getBidderToken(FacebookMediator.this.activity);
                    Logger.debug("Bidder token got: " + token);
                    bidderToken = token;
                    state = LoadStatus.HAS_VIDEO;
                } catch (Exception exc) {
                    Logger.error("Failed to start fb integration: " + exc.getMessage());
                    state = LoadStatus.FAILED_TO_INIT;
                }
            }
        });

        this.nativeId = nativeId;

        // These calls must come after the ids are stored, because createNativeAd reads nativeId
        // and createInterstitial reads interstitialId.
        createInterstitial(activity);
        createNativeAd(activity);
    }

    /**
     * Builds the SDK interstitial and attaches the listener that answers load requests and reports
     * shows. When interstitialId is null, interstitialAd stays unset.
     */
    public void createInterstitial(Activity activity) {
        if (interstitialId == null) {
            return;
        }
        interstitialAd = new InterstitialAd(activity, interstitialId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // displayListener is set only by showInterstitial or registerNativeViews, so a
                // display not started through them reports nothing.
                if (displayListener != null) {
                    displayListener.OnInterstitialStarted();
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Clearing the listener makes later callbacks for this show a no-op. The result is
                // reported here, once the clicks made while it was shown are known.
                if (displayListener != null) {
                    displayListener.OnInterstitialFinished();
                    giAds.DisplayerInterstitialFinished(interstitialDisplayer,true, clicked);
                    displayListener = null;
                }
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // This one callback covers both load and show failures. A pending load request
                // gets the error, and a show in progress is ended as not completed and not
                // clicked.
                if (loadCallback != null) {
                    loadCallback.onError(error.getErrorMessage());
                    loadCallback = null;
                }

                if (displayListener != null) {
                    displayListener.OnInterstitialFailed(error.getErrorMessage());
                    giAds.DisplayerInterstitialFinished(interstitialDisplayer,false, false);
                    displayListener = null;
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only requestInterstitial calls loadAd, and it answers at once when an ad is
                // already loaded, so this answers only loads that it started.
                if (loadCallback != null) {
                    loadCallback.onSuccess();
                    loadCallback = null;
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // This flag is shared with the native ad listener. It is reset in showInterstitial
                // and registerNativeViews.
                clicked = true;
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    /**
     * Builds the NativeAd and its listener on the UI thread. A null or empty nativeId skips this,
     * which leaves nativeAd unset.
     */
    public void createNativeAd(final Activity activity) {

        if (nativeId == null || nativeId.equals("")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeAd = new NativeAd(activity, nativeId);
                nativeAd.setAdListener(new AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        Logger.debug("Native onError: " + adError);
                        // A fresh NativeAd is built only when a request was pending. The failed
                        // object is dropped, so the next requestNativeAd calls loadAd on a new
                        // object.
                        if (nativeLoadCallback != null) {
                            nativeLoadCallback.onError(adError.getErrorMessage());
                            nativeLoadCallback = null;
                            nativeAd = null;
                            createNativeAd(activity);
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        Logger.debug("Native onAdLoaded");
                        if (nativeLoadCallback != null) {
                            if (nativeAd != null) {
                                nativeAd.unregisterView();
                            }
                            // Copies the title, social context, body, call-to-action and icon URL
                            // for the displayer. The holder also receives the NativeAd itself,
                            // which registerNativeViews reads later.
                            AdsNativeData data = new AdsNativeData();
                            data.mAdTitle = nativeAd.getAdTitle();
                            data.mAdSocialContext = nativeAd.getAdSocialContext();
                            data.mAdBody = nativeAd.getAdBody();
                            data.mAdCallToAction = nativeAd.getAdCallToAction();
                            data.mAdIconURL = nativeAd.getAdIcon().getUrl();

                            // nativeHolder is the displayer passed to the latest requestNativeAd.
                            nativeHolder.nativeAd = nativeAd;
                            nativeHolder.setNativeData(data);


                            nativeLoadCallback.onSuccess();
                            nativeLoadCallback = null;
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        Logger.debug("Native onAdClicked");
                        clicked = true;
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        Logger.debug("Native onLoggingImpression");
                        // A native show is reported on its impression: start and finish are fired
                        // together, and the result counts as completed with the clicks seen up to
                        // that moment.
                        if (displayListener != null) {
                            displayListener.OnInterstitialStarted();
                            displayListener.OnInterstitialFinished();
                            giAds.DisplayerInterstitialFinished(nativeHolder,true, clicked);
                        }
                    }
                });
                // Set inside the UI runnable, so isReady turns true only once the NativeAd object
                // and its listener exist.
                nativeReady = true;
            }
        });

    }

    /**
     * Stores the fields that the interstitial listener reads during the show. Clearing
     * loadCallback keeps an error raised during the show from reaching an old load listener.
     */
    public void showInterstitial(GIAds giAds, Activity activity, AdsDisplayInterstitialListener displayListener, FbInterstitialDisplayer displayer) {
        if (isInterstitialLoaded()) {
            this.giAds = giAds;
            this.displayListener = displayListener;
            this.loadCallback = null;
            this.interstitialDisplayer = displayer;
            clicked = false;
            Logger.debug("Showing interstitial");
            interstitialAd.show();
        } else {
            // When nothing is loaded, only the display listener is told; giAds is not notified and
            // no stored state changes.
            displayListener.OnInterstitialFailed("Not prepared");
        }
    }

    public boolean isInterstitialLoaded () {
        return interstitialAd.isAdLoaded();
    }

    /**
     * Answers at once when an ad is already loaded. Otherwise the listener is stored and loadAd
     * runs on the UI thread, so a second call made before the load ends replaces the first
     * listener.
     */
    public void requestInterstitial (FbInterstitialDisplayer displayer, Context context, ResultListener listener) {
        if (isInterstitialLoaded()) {
            listener.onSuccess();
            return;
        }
        interstitialDisplayer = displayer;
        loadCallback = listener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        });
    }

    public boolean isNativeLoaded () {
        return nativeAd.isAdLoaded();
    }

    /**
     * Replaces any pending native callback. loadAd is called on the UI thread and only when the ad
     * is not loaded yet. An ad still loaded is handed to this displayer with the data the previous
     * displayer got for it, and the listener succeeds at once.
     */
    public void requestNativeAd (FbNativeDisplayer displayer, Context context, ResultListener listener) {
        // The current holder is captured before it is replaced, so the already-loaded branch below
        // can reuse the data it was given.
        final FbNativeDisplayer previous = nativeHolder;
        nativeHolder = displayer;
        nativeLoadCallback = listener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!nativeAd.isAdLoaded()) {
                    nativeAd.loadAd();
                } else if (nativeLoadCallback != null) {
                    nativeHolder.nativeAd = nativeAd;
                    nativeHolder.setNativeData(previous.GetNativeData());
                    nativeLoadCallback.onSuccess();
                    nativeLoadCallback = null;
                }
            }
        });
    }

    public boolean isReady() {
        return nativeReady;
    }

    /**
     * Requires displayer.nativeAd to be set, mediaContainer and adChoicesContainer to be non-null,
     * and views to be non-empty. iconContainer is optional. When it is absent, iconView is null
     * so unregisterNativeViews skips it.
     */
    public void registerNativeViews (GIAds giAds, Activity activity, AdsDisplayInterstitialListener displayListener, FbNativeDisplayer displayer, ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer, List<View> views) {
        // Resetting clicked here means the impression callback reports only the clicks made during
        // this show.
        this.giAds = giAds;
        clicked = false;

        if (iconContainer != null) {
            ImageView iconImageView = new ImageView(activity);
            iconContainer.addView(iconImageView);
            NativeAd.downloadAndDisplayImage(displayer.nativeAd.getAdIcon(), iconImageView);
            displayer.iconView = iconImageView;
        } else {
            displayer.iconView = null;
        }
        // Each added view is kept on the displayer so that unregisterNativeViews can later remove
        // it from its container.
        MediaView mediaView = new MediaView(activity);
        mediaContainer.addView(mediaView);
        mediaView.setNativeAd(displayer.nativeAd);

        AdChoicesView adChoicesView = new AdChoicesView(activity, displayer.nativeAd, true);
        adChoicesContainer.addView(adChoicesView);

        displayer.mediaView = mediaView;
        displayer.adChoicesView = adChoicesView;

        // The parent of the first view is registered as the ad's root, and the whole list is
        // registered as its clickable views.
        View vParent = (View)views.get(0).getParent();
        displayer.nativeAd.registerViewForInteraction(vParent, views);
        // The impression callback reads this listener to report the native show through giAds.
        this.displayListener = displayListener;
    }

    /**
     * Removes each view added by registerNativeViews, unbinds the ad and then builds a new
     * NativeAd, so the next requestNativeAd loads a new object.
     */
    public void unregisterNativeViews (FbNativeDisplayer displayer) {
        Logger.debug("Removing views");
        if (displayer.iconView != null) {
            ((ViewGroup) displayer.iconView.getParent()).removeView(displayer.iconView);
        }
        if (displayer.mediaView != null) {
            ((ViewGroup)displayer.mediaView.getParent()).removeView(displayer.mediaView);
        }
        if (displayer.adChoicesView != null) {
            ((ViewGroup)displayer.adChoicesView.getParent()).removeView(displayer.adChoicesView);
        }
        nativeAd.unregisterView();
        nativeAd = null;
        createNativeAd(activity);
        Logger.debug("Removed adchoice views");
    }

    @Override
    public String getUserId() {
        // Joins the two ids with a colon, so "a" and "b" give "a:b".
        return appId + ":" + adUnitId;
    }

    @Override
    public void setUserId(String id) {
        //nope
    }

    @Override
    public void setEnabled(boolean enabled) {
        //nope
    }

    @Override
    public void setMuted(boolean muted) {
        //nope
    }

    @Override
    public void onAdEvent(int event) {
        //nope
    }

    public Activity getActivity() {
        return activity;
    }

    public String getBidderToken() {
        return bidderToken;
    }

    public String getAppId() { return appId;}
    public String getAdUnitId () { return adUnitId; }

    @Override
    public void requestAd(String tag) {
        //nope
    }

    @Override
    public AdsBidder getRewardedSlot(AdsSlot adsSlot) {
        // Returns a new FbBidder for every rewarded slot, keyed by the slot's ID.
        return new FbBidder(adsSlot.GetID());
    }

    @Override
    public void setVisible(boolean visible) {
        //nope
    }

    @Override
    public void showInterstitial(AdsSlotInterstitial adsSlotInterstitial, AdsInterstitialType adsAdType) {
        // Each ad kind is added only when its id is non-empty and the type matches. With type ANY
        // and both ids set, two bidders are added.
        if (interstitialId != null && !interstitialId.equals("") &&
                (adsAdType == AdsInterstitialType.ANY || adsAdType == AdsInterstitialType.INTERSTITIAL)) {
            adsSlotInterstitial.AddBidder(new FbInterstitialBidder());
        }
        if (nativeId != null && !nativeId.equals("") &&
                (adsAdType == AdsInterstitialType.ANY || adsAdType == AdsInterstitialType.NATIVE)) {
            adsSlotInterstitial.AddBidder(new FbNativeBidder());
        }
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
        //nope
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //nope
    }
}
