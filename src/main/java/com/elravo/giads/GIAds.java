/*
 * Coordinates an Android ad SDK: it keeps the registered ad network integrations, runs a
 * rewarded-video or interstitial auction among them on request, prepares the winner's displayer,
 * and tracks which displayer is on screen so that finish and stats events can be attributed.
 * Remote settings gate the work. While they are loading or failed, or while loading is disabled,
 * prepare requests and recorded events are parked in pending lists; OnSettingsUpdated replays them
 * and OnSettingsFailed rejects the parked requests. Prepared displayers pass through
 * DisplayerCache, so a later request can get back an unshown displayer or be refused, and each
 * show call notifies the cache before playback. User values, lifecycle hooks and activity results
 * are pushed to whichever integrations are registered at the time of the call.
 */
package com.elravo.giads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.giads.config.SettingsLoader;
import com.elravo.giads.impressions.ImpressionSender;
import com.elravo.giads.interstitial.AdsBidderInterstitial;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsRequestInterstitialListener;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.interstitial.auctions.BidResult;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.interstitial.auctions.InterstitialAuctionListener;
import com.elravo.giads.mediators.adcolony.AdColonyBidder;
import com.elravo.giads.mediators.adcolony.AdColonyIntegration;
import com.elravo.giads.mediators.facebook.FacebookMediator;
import com.elravo.giads.mediators.facebook.FbBidder;
import com.elravo.giads.mediators.facebook.FbNativeBidder;
import com.elravo.giads.mediators.admob.AdmobMediator;
import com.elravo.giads.mediators.admob.AdmobNativeBidder;
import com.elravo.giads.mediators.admob.AdmobRewardedBidder;
import com.elravo.giads.mediators.gi.GIInhouseIntegration;
import com.elravo.giads.mediators.gi.GiBidder;
import com.elravo.giads.mediators.unity.UnityBidder;
import com.elravo.giads.mediators.unity.UnityIntegration;
import com.elravo.giads.mediators.vungle.VungleBidder;
import com.elravo.giads.mediators.vungle.VungleIntegration;
import com.elravo.giads.mediators.hyprmx.HyprMxBidder;
import com.elravo.giads.mediators.hyprmx.HyprMxRewardedMediator;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.auction.Auction;
import com.elravo.giads.rewarded.auction.AuctionListener;
import com.elravo.giads.stats.AdsEvent;
import com.elravo.giads.stats.AwsStats;
import com.elravo.giads.stats.FirebaseStats;
import com.elravo.giads.stats.StatsDispatcher;
import com.elravo.giads.stats.StatsReporter;
import com.elravo.giads.timers.AdsTimer;
import com.elravo.giads.utils.AdsOrientation;
import com.elravo.giads.utils.ConnectionMonitor;
import com.elravo.giads.utils.DisplayerCache;
import com.elravo.giads.utils.DownloadQueue;
import com.elravo.giads.utils.InternetReceiver;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.StringCodec;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class GIAds {
    /**
     * Settings lifecycle. The constructor starts in SS_LOADING, only OnSettingsUpdated sets
     * SS_LOADED and only OnSettingsFailed sets SS_FAILED. PrepareVideo, PrepareInterstitial,
     * sendEvent, OnNewSession and OnInternetAvailable each turn SS_FAILED back into SS_LOADING and
     * call loadSettings, so a failed load is retried on the next demand rather than on a timer.
     */
    enum SettingsState
    {
        SS_LOADED,
        SS_FAILED,
        SS_LOADING
    }

    /**
     * Tags handed to the most recent ShowVideo; DisplayerFinished sends them with impressionId
     * when server callbacks are on.
     */
    private List<String> videoTags;
    /**
     * Winner id of the most recent rewarded auction whose video finished preparing; a failed
     * request leaves the previous id in place.
     */
    private String impressionId;
    /**
     * When false, new prepare requests are parked even if settings are loaded; only
     * SetLoadingEnabled changes it.
     */
    private boolean loadingEnabled;
    /**
     * Prepare calls held back until settings load and loading is enabled; drained by
     * OnSettingsUpdated or SetLoadingEnabled, rejected by OnSettingsFailed.
     */
    private List<PendingRequest> pendingRequests;
    private String projectId;
    private Activity activity;
    private StatsDispatcher statsDispatcher;
    /**
     * Game and custom events recorded before settings loaded; flushed through sendQueuedEvent in
     * OnSettingsUpdated.
     */
    private List<AdsEvent> pendingEvents;
    private Context context;
    private AdsOptions user;
    private List<AdsSlot> slots;
    private List<AdsHost> integrations;
    private DisplayerCache displayerCache;
    private SettingsState settingsState;
    private SettingsLoader remoteConfigLoader;
    /**
     * Rewarded displayer currently on screen; set by ShowVideo and ShowInsentive and cleared only
     * when DisplayerFinished receives this same instance.
     */
    private AdsDisplayer activeDisplayer;
    /**
     * Whole seconds since the epoch at the last OnPause, 0 until the first pause; OnResume
     * compares against it.
     */
    private long lastPauseTime;
    private PrerollCache prerollManager;
    /**
     * Interstitial or native displayer on screen; cleared only when DisplayerInterstitialFinished
     * receives this same instance.
     */
    private AdsDisplayerInterstitial activeInterstitial;
    private ConnectionMonitor connectionMonitor;
    private AdsTimer timers;
    /**
     * Count of rewarded videos prepared successfully since the last reset, passed to every new
     * Auction. Example: two successful PrepareVideo calls make the third auction start with 2; a
     * no-winner auction, a request error or OnNewSession sets it back to 0.
     */
    private int videoPrefetchCount;
    /**
     * Integrations left out of rewarded slots; filled by Failed, matched by identity in
     * IsInFailList.
     */
    private List<AdsHost> failedIntegrations;
    /**
     * Bidder class chosen through SetWinner or SetWinnerForTest and read back by GetWinnerForTest;
     * null until one of them is called.
     */
    private Class winnerForTest;
    private InternetReceiver internetReceiver;
    private HookManager insentiveHandler;
    private ImpressionSender impressionSender;
    /**
     * Placement of the last ShowVideo, ShowInterstitial or ShowNative call; used as the placement
     * in finish stats.
     */
    private String placementId;
    private DownloadQueue downloadQueue;

    /**
     * One parked prepare call. The code that creates it sets only the video listener or only the
     * interstitial listener, and replay dispatches on whichever is non-null; projectId is recorded
     * but replay does not read it.
     */
    private class PendingRequest
    {
        public String projectId;
        public AdsRequestListener videoListener;
        public AdsRequestInterstitialListener interstitialListener;
        public AdsInterstitialType interstitialType;
    }

    /**
     * Wires every helper to this instance and leaves settings in the loading state. context is the
     * same Activity, which ShowDebugPopup relies on when it casts it back to Activity.
     */
    public GIAds(final Activity activity, String projectId)
    {
        Logger.debug("Created GIAds");
        placementId = "";
        this.activity = activity;
        user = new AdsOptions();
        context = activity;
        statsDispatcher = new StatsDispatcher(this);
        slots = new LinkedList<>();
        integrations = new LinkedList<>();
        failedIntegrations = new LinkedList<>();
        pendingRequests = new LinkedList<>();
        pendingEvents = new LinkedList<>();
        this.projectId = projectId;
        displayerCache = new DisplayerCache(this);
        videoPrefetchCount = 0;
        lastPauseTime = 0;
        impressionId = "";
        videoTags = new LinkedList<>();
        connectionMonitor = new ConnectionMonitor(activity, this);
        prerollManager = new PrerollCache(this, activity);
        downloadQueue = new DownloadQueue();
        insentiveHandler = new HookManager(this);
        internetReceiver = new InternetReceiver(this);
        timers = new AdsTimer(this);
        impressionSender = new ImpressionSender(this);
        loadingEnabled = true;

        // Assigned before the loader is created, so that if the loader reports a result from
        // inside its constructor, that result is not overwritten afterwards.
        settingsState = SettingsState.SS_LOADING;
        remoteConfigLoader = new SettingsLoader(this, projectId);
    }

    public String GetProjectID()
    {
        return projectId;
    }

    public DownloadQueue GetDownloadQueue() {
        return downloadQueue;
    }

    /**
     * Called once remote settings are in hand: reports init with a digest of the integrations'
     * user ids, marks settings loaded, replays parked requests if loading is enabled, then flushes
     * parked events.
     */
    public void OnSettingsUpdated() {
        // Each id is followed by a comma, the last one included; integrations with ids "a" and "b"
        // give "a,b," before hashing.
        String allIntegrationsCodes = "";
        Iterator  iterator = integrations.iterator();
        while (iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            allIntegrationsCodes += item.getUserId() + ",";
        }

        Logger.debug("All keys pre-hash: " + allIntegrationsCodes);
        statsDispatcher.notifyInit(StringCodec.md5Hex(allIntegrationsCodes));
        // Set before the replay below so that PrepareVideo and PrepareInterstitial pass their
        // settings check instead of parking the request again into the list being iterated.
        settingsState = SettingsState.SS_LOADED;

        // With loading disabled the requests stay parked; SetLoadingEnabled(true) replays them
        // later.
        if(loadingEnabled) {
            synchronized (pendingRequests) {
                Iterator iterator2 = pendingRequests.iterator();
                while (iterator2.hasNext()) {
                    PendingRequest request = (PendingRequest) iterator2.next();
                    if (request.videoListener != null) {
                        PrepareVideo(request.videoListener);
                    }
                    if (request.interstitialListener != null) {
                        PrepareInterstitial(request.interstitialListener, request.interstitialType);
                    }
                }

                // Cleared only after the whole loop, so every parked request is replayed exactly
                // once.
                pendingRequests.clear();
            }
        }

        // Events are flushed whether or not loading is enabled, unlike requests.
        synchronized(pendingEvents) {
            Iterator iterator2 = pendingEvents.iterator();
            while (iterator2.hasNext()) {
                AdsEvent event = (AdsEvent) iterator2.next();
                statsDispatcher.sendQueuedEvent(event);
            }

            pendingEvents.clear();
        }
    }

    /**
     * Rejects each parked request with the same message and leaves parked events in place; they
     * wait for a later successful OnSettingsUpdated.
     */
    public void OnSettingsFailed() {
        settingsState = SettingsState.SS_FAILED;
        synchronized(pendingRequests) {
            Iterator iterator2 = pendingRequests.iterator();
            while (iterator2.hasNext()) {
                PendingRequest request = (PendingRequest) iterator2.next();
                if (request.videoListener != null) {
                    request.videoListener.OnRequestFailed("Failed to load settings");
                }
                if (request.interstitialListener != null) {
                    request.interstitialListener.OnRequestFailed("Failed to load settings");
                }
            }
            pendingRequests.clear();
        }
    }

    /**
     * Stores the new preroll URL and immediately refreshes the preroll cache for it.
     */
    public void OnPrerollEnabled(String url)
    {
        Logger.debug("Got video to preroll: " + url);
        prerollManager.setUrl(url);
        prerollManager.refresh();
    }

    public void OnInsentive(JSONObject insentive)
    {
        insentiveHandler.loadHooks(insentive);
    }

    public void SetInsentiveListener(InsentiveListener listener)
    {
        insentiveHandler.setListener(listener);
    }

    public boolean IsPrerollAvailable()
    {
        return prerollManager.isCached();
    }

    /**
     * Playback is delegated to the preroll cache; PrerollEnded refreshes it afterwards.
     */
    public void ShowPreroll(Activity activity, PrerollListener listener)
    {
        prerollManager.showPreroll(activity, listener);
    }

    public String GetPrerollPath()
    {
        return prerollManager.getVideoPath();
    }

    public void PrerollEnded()
    {
        prerollManager.refresh();
    }

    /**
     * Unknown names make createIntegration return null, so the integration is only logged as
     * skipped and never registered.
     */
    public void OnIntegrationActive(String name, JSONObject settings)
    {
        AdsHost integration = createIntegration(name, settings);
        if(integration == null)
            Logger.debug("Can't activate integration: " + name);
        else {
            Logger.debug("Activating integration: " + name);
            WithIntegration(integration);
        }
    }

    /**
     * Same pattern as integrations: an unrecognised name is logged and no stats sender is added.
     */
    public void OnAnalyticsActive(String name, JSONObject settings)
    {
        StatsReporter sender = createStatsSender(name, settings);
        if(sender == null)
            Logger.debug("Can't activate sender: " + name);
        else {
            Logger.debug("Activating sender: " + name);
            WithSender(sender);
        }
    }

    /**
     * Recognises "AMA", which needs "app" and "key" strings, and "FIREBASE", which reads no
     * settings; any other name returns null. A missing key makes org.json's getString throw
     * JSONException, which sneakyThrow rethrows without a declaration.
     */
    private StatsReporter createStatsSender(String name, JSONObject settings)
    {
        try {
            if(name.equals("AMA")){
                return new AwsStats(activity.getApplicationContext(),
                        settings.getString("app"),
                        settings.getString("key"));
            }
            if (name.equals("FIREBASE")) {
                return new FirebaseStats(activity);
            }

            return null;
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Each name is checked by its own if; since the names differ, at most one branch assigns
     * result and an unknown name returns null. "app" and "key" are required for every network
     * except GI, which needs only "app"; "inter" and "native" are optional and passed on as null
     * when absent.
     */
    private AdsHost createIntegration(String name, JSONObject settings)
    {
        try {
            AdsHost result = null;
            if (name.equals("FB")) {
                String interstitialId = null;
                String nativeId = null;
                if (settings.has("inter"))
                    interstitialId = settings.getString("inter");
                if (settings.has("native"))
                    nativeId = settings.getString("native");
                result = new FacebookMediator(
                        activity,
                        settings.getString("app"),
                        settings.getString("key"),
                        interstitialId, nativeId);
            }

            if (name.equals("ADC")) {
                result = new AdColonyIntegration(activity,
                        settings.getString("app"),
                        settings.getString("key"));
            }

            if (name.equals("GI")) {
                GIInhouseIntegration mediator =
                        new GIInhouseIntegration(activity,
                                settings.getString("app"), this);
                // The GI integration is also handed to the hook manager before being returned, so
                // hooks loaded by OnInsentive can reach it.
                insentiveHandler.setMediator(mediator);
                result = mediator;
            }

            if (name.equals("UNITY")) {
                result = new UnityIntegration(activity,
                        settings.getString("app"),
                        settings.getString("key"));
            }

            if (name.equals("VUNGLE")) {
                result = new VungleIntegration(this, activity,
                        settings.getString("app"),
                        settings.getString("key"));
            }

            if (name.equals("ADMOB")) {
                String nativeId = null;
                if (settings.has("native"))
                    nativeId = settings.getString("native");
                result = new AdmobMediator(this, activity,
                        settings.getString("app"),
                        settings.getString("key"),
                        nativeId);
            }

            if (name.equals("HYPRMX")) {
                result = new HyprMxBidder(this, activity,
                        settings.getString("app"),
                        settings.getString("key"));
            }

            return result;
        }
        catch (Throwable e)
        {
            // The throw keyword here lets the compiler treat the catch block as ending the method,
            // so no return is needed after it.
            throw sneakyThrow(e);
        }
    }

    public Context GetContext() { return context;}

    /**
     * Returns the field itself, so callers see integrations registered later.
     */
    public List<AdsHost> GetIntegrations() {return integrations;}

    /**
     * Builder-style methods return this so configuration calls can be chained.
     */
    public GIAds WithSender(StatsReporter sender) {Logger.debug("With stats sender: " + sender);  statsDispatcher.addListener(sender); return this;}
    public GIAds WithSlot(AdsSlot slot) {Logger.debug("With slot: " + slot);  slots.add(slot); return this;}

    public GIAds WithIntegration(AdsHost integration) {
        Logger.debug("With integration: " + integration);
        // Locked on the list so this add does not interleave with OnInternetAvailable's locked
        // iteration.
        synchronized(integrations) {
            integrations.add(integration);
        }

        return this;
    }

    /**
     * The payer flag is stored in the options and pushed as setEnabled to integrations registered
     * so far; integrations added later do not receive it from this method.
     */
    public GIAds WithIap(boolean enabled) {
        Logger.debug("With iap: " + enabled);
        user.setPayer(enabled);
        Iterator  iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.setEnabled(enabled);
        }

        return this;
    }

    /**
     * The organic flag is stored and each registered integration gets it through setMuted.
     */
    public GIAds WithOrganic(boolean organic) {
        Logger.debug("With organic: " + organic);
        user.setOrganic(organic);
        Iterator  iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.setMuted(organic);
        }

        return this;
    }

    /**
     * The day count is stored and passed to onAdEvent on each registered integration.
     */
    public GIAds WithDaysSinceInstall(int daysSinceInstall) {
        Logger.debug("With days since install: " + daysSinceInstall);
        user.setDay(daysSinceInstall);
        Iterator  iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.onAdEvent(daysSinceInstall);
        }

        return this;
    }

    /**
     * The user id goes to the options, the stats dispatcher and every registered integration.
     */
    public GIAds WithUser(String userId) {
        Logger.debug("With user: " + userId);
        user.setUserId(userId);
        statsDispatcher.setUserId(userId);

        Iterator  iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.setUserId(userId);
        }

        return this;
    }

    /**
     * The country code is stored and passed to requestAd on each registered integration.
     */
    public GIAds WithCountry(String code) {
        Logger.debug("With country: " + code);
        user.setCountry(code);
        Iterator  iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.requestAd(code);
        }
        return this;
    }

    /**
     * Parks the request until settings load, then checks the cache, fills a new slot from every
     * integration, runs an interstitial auction and asks the winner's displayer to load. Each
     * branch that finishes here ends with a single OnRequestCompleted or OnRequestFailed on the
     * listener.
     */
    public void PrepareInterstitial(final AdsRequestInterstitialListener listener, AdsInterstitialType type)
    {
        if(settingsState != SettingsState.SS_LOADED || !loadingEnabled) {
            PendingRequest request = new PendingRequest();
            request.projectId = projectId;
            request.interstitialListener = listener;
            request.interstitialType = type;
            pendingRequests.add(request);

            // Only a failed state restarts the load; while SS_LOADING the request just waits for
            // the load already running.
            if(settingsState == SettingsState.SS_FAILED) {
                settingsState = SettingsState.SS_LOADING;
                remoteConfigLoader.loadSettings();
            }

            return;
        }

        // Cache checks in order: the cached-failure case refuses the request at once, and an
        // unshown prepared displayer is handed back instead of running a new auction.
        if(displayerCache.hasInterstitial()){
            listener.OnRequestFailed("Previous result failed, still cached");
            return;
        }

        AdsDisplayerInterstitial displayer = displayerCache.getInterstitialDisplayer();
        if(displayer != null){
            Logger.debug("Previous diplayer was not shown and is still cached");
            listener.OnRequestCompleted(displayer);
            return;
        }

        final AdsSlotInterstitial slot = new AdsSlotInterstitial(this, projectId);
        Logger.debug("Preparing interstitial for " + slot + " type " + type);

        // Unlike PrepareVideo, the fail list is not consulted; every registered integration
        // receives the slot and type.
        Iterator  iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.showInterstitial(slot, type);
        }

        new InterstitialAuction(this, statsDispatcher, user, slot, new InterstitialAuctionListener() {
            @Override
            public void onAuctionFinished(InterstitialAuction auction, BidResult result) {
                if (result == null) {
                    Logger.warning("Auction failed with no winner");
                    listener.OnRequestFailed("There's no winner in auction");
                    return;
                }

                final AdsDisplayerInterstitial winnerDisplayer = result.bidder.createDisplayer(result);
                if (winnerDisplayer == null) {
                    Logger.warning("Auction failed with no displayer");
                    listener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }

                // The request stat is logged only once a displayer exists, so auctions with no
                // winner or no displayer emit no request event.
                statsDispatcher.notifyVideoRequest(slot.GetID(), result.bidder.getName());
                final AdsBidderInterstitial bidder = result.bidder;
                winnerDisplayer.RequestInterstitial(context, new ResultListener() {
                    @Override
                    public void onSuccess() {
                        Logger.debug("Request completed");
                        listener.OnRequestCompleted(winnerDisplayer);
                        statsDispatcher.notifyVideoRequestCompleted(slot.GetID(), bidder.getName(), winnerDisplayer.GetAdID(), "");

                        // Stored after the listener is told, so a PrepareInterstitial before this
                        // ad is shown gets the same displayer back from the cache.
                        displayerCache.storeInterstitial(false, winnerDisplayer);
                    }

                    @Override
                    public void onError(String reason) {
                        Logger.warning("Request failed " + reason);
                        listener.OnRequestFailed("Displayer failed to prepare video");
                        statsDispatcher.notifyVideoRequestFailed(slot.GetID(), bidder.getName(), reason, winnerDisplayer.GetAdID(), "");

                        // A failed load is recorded with the failure flag and no displayer.
                        displayerCache.storeInterstitial(true, null);
                    }
                });
            }
        }).runAuction();
    }

    /**
     * Notifies the cache first, even when the type check below rejects the displayer. An already
     * active interstitial only causes a warning and is replaced; a non-native displayer fails with
     * "Native". Otherwise the displayer becomes active, the placement is recorded for finish
     * stats, and the start is reported.
     */
    public void ShowNative(String placementId, Activity activity, AdsDisplayerInterstitial displayer,
                           AdsDisplayInterstitialListener listener,
                           ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer,
                           List<View> clickableViews){
        displayerCache.onInterstitialClosed(displayer);

        if(activeInterstitial != null) {
            Logger.warning("Trying to show ad while other displayer already active: " + activeInterstitial);
        }

        if(!displayer.IsNative()) {
            Logger.error("!!!! Trying to show native even thou it's an interstitial");
            listener.OnInterstitialFailed("Native");
            return;
        }

        activeInterstitial = displayer;
        this.placementId = placementId;
        displayer.ShowNative(this, activity, listener, iconContainer, adChoicesContainer, mediaContainer, clickableViews);
        statsDispatcher.notifyVideoStarted(placementId, displayer.GetSlot().GetID(), displayer.GetBidder().getName(), displayer.GetAdID(), "");
    }

    /**
     * Mirror of ShowNative with the type check reversed: native displayers are rejected here and
     * must go through ShowNative.
     */
    public void ShowInterstitial(String placementId, Activity activity, AdsDisplayerInterstitial displayer,
                      AdsDisplayInterstitialListener listener){
        displayerCache.onInterstitialClosed(displayer);

        if(activeInterstitial != null) {
            Logger.warning("Trying to show ad while other displayer already active: " + activeInterstitial);
        }

        if(displayer.IsNative()) {
            Logger.error("!!!! Trying to show interstitial even thou it's a Native Ad");
            listener.OnInterstitialFailed("Native");
            return;
        }

        activeInterstitial = displayer;
        this.placementId = placementId;
        displayer.ShowInterstitial(this, activity, listener);
        statsDispatcher.notifyVideoStarted(placementId, displayer.GetSlot().GetID(), displayer.GetBidder().getName(), displayer.GetAdID(), "");
    }

    /**
     * Rewarded counterpart of PrepareInterstitial. Parking is synchronized, integrations in the
     * fail list are left out of the slot, the auction receives videoPrefetchCount, and with server
     * callbacks on the auction must yield a winner id.
     */
    public void PrepareVideo(final AdsRequestListener listener) {
        if(settingsState != SettingsState.SS_LOADED || !loadingEnabled) {
            synchronized (pendingRequests) {
                PendingRequest request = new PendingRequest();
                request.projectId = projectId;
                request.videoListener = listener;
                pendingRequests.add(request);

                if (settingsState == SettingsState.SS_FAILED) {
                    settingsState = SettingsState.SS_LOADING;
                    remoteConfigLoader.loadSettings();
                }
            }

            return;
        }

        // Same cache order as interstitials: a cached failure refuses at once, an unshown rewarded
        // displayer is reused without an auction.
        if(displayerCache.hasRewarded()){
            listener.OnRequestFailed("Previous result failed, still cached");
            return;
        }

        AdsDisplayer displayer = displayerCache.getRewardedDisplayer();
        if(displayer != null){
            Logger.debug("Previous diplayer was not shown and is still cached");
            listener.OnRequestCompleted(displayer);
            return;
        }

        final AdsSlot slot = new AdsSlot(this, projectId);
        Logger.debug("Preparing video for "+slot);
        Iterator iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            // Only integrations not in the fail list contribute a rewarded bidder to the slot, and
            // each of those also gets onPause.
            if(!IsInFailList(item)) {
                slot.AddBidder(item.getRewardedSlot(slot));
                item.onPause();
            }
        }

        new Auction(this, statsDispatcher, user, slot, new AuctionListener() {
            @Override
            public void onAuctionFinished(Auction auction, com.elravo.giads.rewarded.auction.BidResult result) {
                if(result == null) {
                    Logger.warning("Auction failed with no winner");
                    listener.OnRequestFailed("There's no winner in auction");
                    // Only this failure path resets the count; the no-displayer and missing-id
                    // paths below leave it unchanged.
                    videoPrefetchCount = 0;
                    return;
                }

                final AdsDisplayer winnerDisplayer = result.bidder.createDisplayer(result);
                if(winnerDisplayer == null) {
                    Logger.warning("Auction failed with no displayer");
                    listener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }

                statsDispatcher.notifyVideoRequest(slot.GetID(), result.bidder.getName());
                final AdsBidder bidder = result.bidder;
                // Captured now but copied to the field only in onSuccess, so a failed video
                // request keeps the previous impression id.
                final String impressionId = auction.getWinnerId();
                // With server callbacks on, an auction without a winner id fails before any video
                // is requested; otherwise DisplayerFinished would enqueue an empty or null id.
                if(com.elravo.giads.config.AdsConfig.useServerCallback
                        && (impressionId== null || impressionId.equals(""))) {
                    Logger.warning("Auction failed with no impression id");
                    listener.OnRequestFailed("Bidder didn't provide displayer");
                    return;
                }

                winnerDisplayer.RequestVideo(context, new ResultListener() {
                    @Override
                    public void onSuccess() {
                        Logger.debug("Request completed");
                        GIAds.this.impressionId = impressionId;
                        listener.OnRequestCompleted(winnerDisplayer);
                        // Rewarded stats carry GetFID, where the interstitial path passes an empty
                        // string.
                        statsDispatcher.notifyVideoRequestCompleted(slot.GetID(), bidder.getName(), winnerDisplayer.GetAdID(), winnerDisplayer.GetFID());

                        displayerCache.storeRewarded(false, winnerDisplayer);
                        // The count grows only on success, so consecutive successes raise the
                        // value the next auction receives.
                        videoPrefetchCount++;
                    }

                    @Override
                    public void onError(String reason) {
                        Logger.warning("Request failed " + reason);
                        listener.OnRequestFailed("Displayer failed to prepare video");
                        statsDispatcher.notifyVideoRequestFailed(slot.GetID(), bidder.getName(), reason, winnerDisplayer.GetAdID(), winnerDisplayer.GetFID());

                        displayerCache.storeRewarded(true, null);
                        // Any request error starts the count from zero again.
                        videoPrefetchCount = 0;
                    }
                });
            }
        }, videoPrefetchCount).runAuction();
    }

    /**
     * Static setters write global AdsConfig values, so they affect every instance; SetDebugMode
     * stores 1 or 0 in isTest together with the test device id.
     */
    static public void SetLogging(boolean enabled) {com.elravo.giads.config.AdsConfig.verboseLogging = enabled;}
    static public void SetDebugMode(boolean enable, String testDeviceId) {
        if(enable) com.elravo.giads.config.AdsConfig.isTest = 1; else com.elravo.giads.config.AdsConfig.isTest = 0;
        com.elravo.giads.config.AdsConfig.testDeviceId = testDeviceId;}
    static public void SetAllowedOrientations(AdsOrientation o) {com.elravo.giads.config.AdsConfig.orientation = o;}

    /**
     * Maps a network code to the bidder class to force as winner; "-N" codes select the native
     * bidders, and an unknown code leaves the current choice unchanged.
     */
    public void SetWinner(String bidder)
    {
        if(bidder.equals("FB")) SetWinnerForTest(FbBidder.class);
        if(bidder.equals("ADC")) SetWinnerForTest(AdColonyBidder.class);
        if(bidder.equals("GI")) SetWinnerForTest(GiBidder.class);
        if(bidder.equals("UNITY")) SetWinnerForTest(UnityBidder.class);
        if(bidder.equals("VUNGLE")) SetWinnerForTest(VungleBidder.class);
        if(bidder.equals("ADMOB")) SetWinnerForTest(AdmobRewardedBidder.class);
        if(bidder.equals("HYPRMX")) SetWinnerForTest(HyprMxRewardedMediator.class);
        if(bidder.equals("FB-N")) SetWinnerForTest(FbNativeBidder.class);
        if(bidder.equals("ADMOB-N")) SetWinnerForTest(AdmobNativeBidder.class);
    }

    /**
     * Pass-through of the GI result fields to the stats dispatcher.
     */
    public void OnLogGIResult(int rewarded, int clicked,
                              int bidValue, int bidDuration, int won, int lossStatus)
    {
        statsDispatcher.notifyLogGIResult(rewarded, clicked, bidValue, bidDuration, won, lossStatus);
    }

    /**
     * Finish stats are sent and the slot freed only when the reported displayer is the active one;
     * a stale or repeated finish is just logged.
     */
    public void DisplayerInterstitialFinished(AdsDisplayerInterstitial displayer, boolean valid, boolean isSkipped) {
        if(activeInterstitial == displayer) {
            statsDispatcher.notifyVideoFinished(placementId, displayer.GetSlot().GetID(), displayer.GetBidder().getName(), valid, isSkipped, displayer.GetAdID(), "", "");
            activeInterstitial = null;
        }
        else
            Logger.warning("Finished non-active displayer: " + activeInterstitial);
    }

    /**
     * For the active rewarded displayer: stats are skipped when it has no slot, and with server
     * callbacks on the impression is queued using the id from the last successful PrepareVideo and
     * the tags from the last ShowVideo.
     */
    public void DisplayerFinished(AdsDisplayer displayer, boolean valid, boolean isSkipped) {
    if(activeDisplayer == displayer) {
        if(displayer.GetSlot() != null)
            statsDispatcher.notifyVideoFinished(placementId, displayer.GetSlot().GetID(), displayer.GetBidder().getName(), valid, isSkipped, displayer.GetAdID(), displayer.GetFID(), displayer.GetBidder().getBidId());
        if(com.elravo.giads.config.AdsConfig.useServerCallback) {
            impressionSender.enqueue(impressionId, videoTags);
        }
        activeDisplayer = null;
    }
    else
        Logger.warning("Finished non-active displayer: " + activeDisplayer);
}

    /**
     * Forwards the result first to the active displayer, then to the preroll cache, then to every
     * registered integration.
     */
    public void OnActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if(activeDisplayer != null)
            activeDisplayer.OnActivityResult(requestCode, resultCode, data);
        prerollManager.onActivityResult(requestCode, resultCode, data);

        Iterator iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null displayer is reported with empty slot id and bidder name.
     */
    public void ShownSlot(String placement, AdsDisplayer displayer) {
        if(displayer == null)
            statsDispatcher.notifySlotOnScreen(placement, "", "");
        else
            statsDispatcher.notifySlotOnScreen(placement, displayer.GetSlot().GetID(), displayer.GetBidder().getName());
    }

    /**
     * Stats receive the file name derived from the given value by the preroll cache, not the value
     * itself.
     */
    public void ShownPreroll(String fileName) {
        statsDispatcher.notifyPrerollPlayed(prerollManager.fileNameFromUrl(fileName));
    }

    /**
     * Game events carry prefix "g", custom events "c"; both share sendEvent.
     */
    public void RecordGameEvent(AdsEvent event) {
        sendEvent("g", event);
    }

    public void RecordCustomEvent(AdsEvent event) {
        sendEvent("c", event);
    }

    /**
     * Sets the prefix, parks the event while settings are not loaded and restarts a failed load.
     * The dispatcher and the hook manager still receive the event in every settings state.
     */
    private void sendEvent(String prefix, AdsEvent event) {
        event.SetPrefix(prefix);
        if(settingsState != SettingsState.SS_LOADED) {
            pendingEvents.add(event);
            if(settingsState == SettingsState.SS_FAILED) {
                settingsState = SettingsState.SS_LOADING;
                remoteConfigLoader.loadSettings();
            }
        }

        statsDispatcher.sendCustomEvent(event);
        insentiveHandler.onEvent(event);
    }

    /**
     * Shows a rewarded displayer without touching the cache, placementId or videoTags, so its
     * finish stats and impression use the values left by the last ShowVideo; the start is reported
     * as an incentive shown rather than a video started.
     */
    public void ShowInsentive(Activity activity, AdsDisplayer displayer,
                            AdsDisplayListener listener) {
        if(activeDisplayer != null)
            Logger.warning("Trying to show video while other displayer already active: " + activeDisplayer);

        activeDisplayer = displayer;
        displayer.ShowVideo(this, activity, listener);
        statsDispatcher.notifyInsentiveShown(displayer.GetAdID(), displayer.GetFID());
    }

    /**
     * Notifies the cache, replaces any active displayer with a warning, and records placement and
     * tags that DisplayerFinished later uses.
     */
    public void ShowVideo(String placementId, Activity activity, AdsDisplayer displayer,
                          AdsDisplayListener listener,
                          List<String> placementTags) {
        displayerCache.onRewardedClosed(displayer);

        if(activeDisplayer != null)
            Logger.warning("Trying to show video while other displayer already active: " + activeDisplayer);

        activeDisplayer = displayer;
        this.placementId = placementId;
        videoTags = placementTags;
        displayer.ShowVideo(this, activity, listener);
        statsDispatcher.notifyVideoStarted(placementId, displayer.GetSlot().GetID(), displayer.GetBidder().getName(), displayer.GetAdID(), displayer.GetFID());
    }

    /**
     * Stores the pause time in whole seconds, matching the division in OnResume.
     */
    public void OnPause(Activity activity) {
        statsDispatcher.notifyPause();
        internetReceiver.pause(activity);
        impressionSender.pause();
        lastPauseTime = System.currentTimeMillis() / 1000;
    }

    /**
     * A new session starts when the gap is strictly greater than newSessionTime. Example: paused
     * at 1000 s and resumed at 1000 + newSessionTime + 1 s starts one; a gap exactly equal does
     * not. Since lastPauseTime starts at 0, an OnResume with no earlier OnPause sees the full
     * epoch seconds as the gap.
     */
    public void OnResume(Activity activity) {
        statsDispatcher.notifyResume();
        internetReceiver.resume(activity);
        impressionSender.resume();
        if(System.currentTimeMillis() / 1000 - lastPauseTime > com.elravo.giads.config.AdsConfig.newSessionTime) OnNewSession();
    }

    public void OnItemUsed(String id) {
        statsDispatcher.notifyItemUsed(id);
    }

    public void OnImpressionConfirm(String impressionId, String custom0, String custom1, String custom2, int confirmed) {
        statsDispatcher.notifyImpressionConfirm(impressionId, custom0, custom1, custom2, confirmed);
    }

    /**
     * Resets the prefetch count and calls onResume on each integration. The fail list is cleared
     * here only when settings had failed, together with the reload.
     */
    public void OnNewSession()
    {
        videoPrefetchCount = 0;
        Iterator  iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.onResume();
        }

        if(settingsState == SettingsState.SS_FAILED) {
            settingsState = SettingsState.SS_LOADING;
            remoteConfigLoader.loadSettings();
            ClearFailList();
        }
    }

    public int GetConnectionState() {
        return connectionMonitor.getState();
    }

    /**
     * Only codes listed in disableFailedIntegration put the integration on the fail list, and an
     * integration already listed is not added twice.
     */
    public void Failed(AdsHost integration, String code) {
        if(com.elravo.giads.config.AdsConfig.disableFailedIntegration.contains(code)
                && !IsInFailList(integration))
            failedIntegrations.add(integration);
    }
    /**
     * Replaces the list instead of clearing it in place.
     */
    public void ClearFailList() {
        failedIntegrations = new LinkedList<>();
    }

    /**
     * Uses identity, not equals, so only the exact registered instance matches.
     */
    public boolean IsInFailList(AdsHost integration)
    {
        Iterator  iterator = failedIntegrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            if(item == integration) return true;
        }
        return false;
    }

    public void SetWinnerForTest(Class winnerClass)
    {
        winnerForTest = winnerClass;
    }

    public Class GetWinnerForTest()
    {
        return winnerForTest;
    }

    /**
     * Does nothing unless debugEnabled; the dialog is posted to the UI thread, so callers may be
     * on any thread, and the cast holds because the constructor stored the Activity as context.
     */
    public void ShowDebugPopup(final String message)
    {
        if(com.elravo.giads.config.AdsConfig.debugEnabled) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context)
                            .setTitle("Auction finished")
                            .setMessage(message)
                            .setCancelable(true)
                            .show();
                }
            });
        }
    }

    /**
     * Pushes the flag to the impression sender, the settings loader and each integration's
     * setVisible before any parked requests are replayed.
     */
    public void SetLoadingEnabled(boolean bEnabled)
    {
        impressionSender.setCanSend(bEnabled);
        loadingEnabled = bEnabled;
        remoteConfigLoader.setReady(bEnabled);
        Iterator  iterator = integrations.iterator();
        while(iterator.hasNext()) {
            AdsHost item = (AdsHost)iterator.next();
            item.setVisible(bEnabled);
        }

        // Disabling only stops new work. Queued requests are replayed only when loading is turned
        // back on, and only once settings are loaded; until then OnSettingsUpdated replays them.
        if(loadingEnabled && settingsState == SettingsState.SS_LOADED)
        {
            synchronized (pendingRequests) {
                Iterator iterator2 = pendingRequests.iterator();
                while (iterator2.hasNext()) {
                    PendingRequest request = (PendingRequest) iterator2.next();
                    if (request.videoListener != null) {
                        PrepareVideo(request.videoListener);
                    }
                    if (request.interstitialListener != null) {
                        PrepareInterstitial(request.interstitialListener, request.interstitialType);
                    }
                }

                pendingRequests.clear();
            }
        }
    }

    public AdsOptions GetUser() {
        return user;
    }

    /**
     * Each registered integration gets onDestroy under the list lock, then a failed settings load
     * is retried.
     */
    public void OnInternetAvailable() {
        synchronized(integrations) {
            Iterator iterator = integrations.iterator();
            while (iterator.hasNext()) {
                AdsHost item = (AdsHost) iterator.next();
                item.onDestroy();
            }
        }

        if(settingsState == SettingsState.SS_FAILED) {
            settingsState = SettingsState.SS_LOADING;
            remoteConfigLoader.loadSettings();
        }
    }

    public AdsTimer GetTimers() {
        return timers;
    }

    /**
     * Rebuilds every endpoint by plain concatenation onto the given base, with no separator added,
     * so the base must end with the separator the paths expect. Each query string ends with "&",
     * ready for further parameters.
     */
    static public void SetServer(String url) {
        com.elravo.giads.config.AdsConfig.baseUrl = url;
        com.elravo.giads.config.AdsConfig.fyberBidUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
        com.elravo.giads.config.AdsConfig.giBidUrl = com.elravo.giads.config.AdsConfig.baseUrl + "internal?key=YOUR_API_KEY&store=gp&";
        com.elravo.giads.config.AdsConfig.giVideoUrl = com.elravo.giads.config.AdsConfig.baseUrl + "get_video?key=YOUR_API_KEY&";
        com.elravo.giads.config.AdsConfig.adcolonyBidUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
        com.elravo.giads.config.AdsConfig.vungleUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
        com.elravo.giads.config.AdsConfig.hyprmxUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=hyprmx&store=gp&key=YOUR_API_KEY&";
        com.elravo.giads.config.AdsConfig.unityUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
        com.elravo.giads.config.AdsConfig.admobUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
        com.elravo.giads.config.AdsConfig.configUrl =  com.elravo.giads.config.AdsConfig.baseUrl + "config?key=YOUR_API_KEY&";
        com.elravo.giads.config.AdsConfig.confirmUrl =  com.elravo.giads.config.AdsConfig.baseUrl + "impression?key=YOUR_API_KEY&";
    }

    /**
     * Only "v4" is recognised; it sets a fixed base and rebuilds the same endpoints as SetServer,
     * and any other version string changes nothing.
     */
    static public void SetApiVersion(String version) {
        if(version.equals("v4")) {
            com.elravo.giads.config.AdsConfig.baseUrl = "https://ads-api.example/v4/";
            com.elravo.giads.config.AdsConfig.fyberBidUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
            com.elravo.giads.config.AdsConfig.giBidUrl = com.elravo.giads.config.AdsConfig.baseUrl + "internal?key=YOUR_API_KEY&store=gp&";
            com.elravo.giads.config.AdsConfig.giVideoUrl = com.elravo.giads.config.AdsConfig.baseUrl + "get_video?key=YOUR_API_KEY&";
            com.elravo.giads.config.AdsConfig.adcolonyBidUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
            com.elravo.giads.config.AdsConfig.vungleUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
            com.elravo.giads.config.AdsConfig.hyprmxUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=hyprmx&store=gp&key=YOUR_API_KEY&";
            com.elravo.giads.config.AdsConfig.unityUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
            com.elravo.giads.config.AdsConfig.admobUrl = com.elravo.giads.config.AdsConfig.baseUrl + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
            com.elravo.giads.config.AdsConfig.configUrl = com.elravo.giads.config.AdsConfig.baseUrl + "config?key=YOUR_API_KEY&";
            com.elravo.giads.config.AdsConfig.confirmUrl = com.elravo.giads.config.AdsConfig.baseUrl + "impression?key=YOUR_API_KEY&";
        }
    }

    // Rethrows any throwable (including checked ones) without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is unchecked, so the
        // original throwable propagates unchanged, checked or not.
        throw (T) thrown;
    }
}
