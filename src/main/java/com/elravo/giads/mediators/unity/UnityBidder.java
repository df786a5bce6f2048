package com.elravo.giads.mediators.unity;

import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.BaseBidder;
import com.elravo.giads.rewarded.auction.Auction;
import com.elravo.giads.rewarded.auction.BidResult;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.HttpRequest;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.ResponseCallback;


import org.json.JSONObject;

/**
 * Bidder from rewarded slots for Unity Ads
 */
public class UnityBidder extends BaseBidder {
    /** Unity integration */
    private UnityIntegration integration;

    /** App id sent to the bidding server */
    private String appId;

    /** Returning bid id */
    private String bidId;

    /** Last ecpm returned on server; price 0 and day -1 mean nothing is cached */
    private static int cachedPrice = 0;

    /** Date for which we cached price */
    private static int cachedDay = -1;

    /**
     * Construct new unity bidder
     * @param appId - app id sent to the bidding server
     */
    public UnityBidder(String appId) {
        // The cache fields are static and shared by all instances, so they are not reset here.
        super("UNITY");
        //Init fields
        this.appId = appId;
        integration = null;

        this.bidId = "";
    }

    /**
     * Picks the UnityIntegration from the slot's hosts. If several are registered, the last one
     * wins. If none is found, integration stays null, and attachAuction must not be called because
     * it uses integration first thing.
     */
    @Override
    public void attachSlot(AdsSlot slot) {
        //Get unity integration from slot
        for (AdsHost host : slot.GetAds().GetIntegrations()) {
            if (host instanceof UnityIntegration)
                integration = (UnityIntegration) host;
        }
        if (integration == null) {
            Logger.warning("Can't bind unity bidder to slot - no integration registered");
        }
        else {
            Logger.debug("UnityAdsBidder binded to slot");
        }
    }

    @Override
    public void attachAuction(final Auction auction) {
        //Restore wins
        loadWins(integration.getActivity());

        //Country
        final String country = auction.getSettings().getCountry();

        Logger.debug("Requesting UnityAds for " + country);

        //Request URL
        String url;

        //Get bidder to proper formatting
        final BaseBidder bidder = this;
        // The cached price is used only if it is non-zero and was stored on the same day.
        // It is also skipped whenever wins or server callbacks are enabled, since those need a
        // fresh server request each time.
        int today = getToday();
        //Cached value exists
        if (cachedPrice != 0 && today == cachedDay && !AdsConfig.useWins && !AdsConfig.useServerCallback) {
            Logger.debug("Return cached value: " + cachedPrice + " for date " + today);
            //Wait delayed in background thread
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // This is the number of polls, each sleeping prepareOneWait ms. Example:
                    // prepareMaxWaitUnity 5000, getWaitSeconds() 3 and prepareOneWait 500 give (5000
                    // + 3000) / 500 = 16 polls.
                    int waitsLeft = (AdsConfig.prepareMaxWaitUnity + auction.getWaitSeconds() * 1000) / AdsConfig.prepareOneWait;
                    while (!integration.isReady() && waitsLeft > 0) {
                        try {
                            // An interrupt is swallowed. It only cuts that one wait short, and the
                            // poll count still goes down.
                            Thread.sleep(AdsConfig.prepareOneWait);
                        } catch (Exception e) {
                            //Do nothing
                        }
                        // NO_FILL means no video is coming, so polling stops early.
                        if (integration.getState() == LoadStatus.NO_FILL)
                            break;
                        waitsLeft--;
                    }
                    //Verify if video prepared
                    boolean prepared = integration.isReady();
                    // A bid is reported only when a video can actually play. A price without a
                    // ready video counts as a failed bid.
                    if (prepared) {
                        auction.onBidResult(bidder, cachedPrice, "");
                    }
                    else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
                    }
                }
            });
            return;
        }

        //Compose request url
        url  = AdsConfig.unityUrl +
                "app=" + appId + "&"
                + "country=" + country + "&"
                + "user_id=" + auction.getSettings().getUserId() + "&"
                + "wins=" + getWins();
        //Log request
        Logger.debug("Unity URL: " + url);
        HttpRequest request = new HttpRequest(url);
        // The wait loop below runs inside this callback. It blocks whichever thread delivers the
        // callback for up to waitsLeft * prepareOneWait ms.
        request.send(true, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    //Parse JSON
                    JSONObject json = new JSONObject(response);
                    double value = json.getDouble("ecpm");
                    // The price is kept in hundredths and truncated, so 1.239 becomes 123.
                    int ecpm = (int) (value * 100);
                    //Compute number of waits for video preparation
                    int waitsLeft = (AdsConfig.prepareMaxWaitUnity + auction.getWaitSeconds() * 1000) / AdsConfig.prepareOneWait;

                    //Bid id
                    if (json.has("id"))
                        bidId =json.getString("id");

                    //Update cached
                    cachedPrice = ecpm;
                    // The cache is filled before the video wait, so the price stays cached even if
                    // this bid then fails for lack of a video.
                    cachedDay = getToday();

                    //Wait video prepared
                    while (!integration.isReady() && waitsLeft > 0) {
                        try {
                            Thread.sleep(AdsConfig.prepareOneWait);
                        } catch (Exception e) {
                            //Do nothing
                        }
                        if (integration.getState() == LoadStatus.NO_FILL)
                            break;
                        waitsLeft--;
                    }
                    //Verify if video prepared
                    boolean prepared = integration.isReady();
                    if (prepared) {
                        auction.onBidResult(bidder, ecpm, "");
                    }
                    else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
                    }
                }
                catch (Exception ex) {
                    // This catches bodies that are not JSON or have no ecpm. The message passed on
                    // may be null.
                    auction.onBidFailed(bidder, ex.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                auction.onBidFailed(bidder, error);
            }
        });
    }

    @Override
    public void onWon() {
        //Do nothing
    }

    @Override
    public void onBidStatus(AdsBidder.BidStatus status) {
        //Do nothing
    }

    @Override
    public AdsDisplayer createDisplayer(BidResult result) {
        return new UnityDisplayer(integration, result.slot, this);
    }

    @Override
    public String getName() {
        return "UNITY";
    }

    @Override
    public String getBidId() {
        return bidId;
    }

    @Override
    public String toString() {
        return getName();
    }
}
