package com.elravo.giads.mediators.vungle;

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
 * Bidder from rewarded slots for VUNGLE
 */
public class VungleBidder extends BaseBidder {
    /** Vungle integration */
    private VungleIntegration integration;

    /** App id sent to the bidding server */
    private String appId;

    /** Returning bid id */
    private String bidId;

    /** Last ecpm returned on server; price 0 and day -1 mean nothing is cached */
    private static int cachedPrice = 0;

    /** Date for which we cached price */
    private static int cachedDay = -1;

    /**
     * Construct new vungle bidder
     * @param appId - app id sent to the bidding server
     */
    public VungleBidder(String appId) {
        // The cache fields are static and shared by all instances, so they are not reset here.
        super("VUNGLE");
        //Init fields
        this.appId = appId;
        integration = null;

        this.bidId = "";
    }

    /**
     * Takes the VungleIntegration from the slot's hosts, with the last one winning if there are
     * several. If none is found, integration stays null, and attachAuction must not be called
     * because it uses integration right away.
     */
    @Override
    public void attachSlot(AdsSlot slot) {
        //Get vungle integration from slot
        for (AdsHost host : slot.GetAds().GetIntegrations()) {
            if (host instanceof VungleIntegration)
                integration = (VungleIntegration) host;
        }
        if (integration == null) {
            Logger.warning("Can't bind vungle bidder to slot - no integration registered");
        }
        else {
            Logger.debug("VungleBidder binded to slot");
        }
    }

    @Override
    public void attachAuction(final Auction auction) {
        //Restore wins
        loadWins(integration.getActivity());
        //Country
        final String country = auction.getSettings().getCountry();

        Logger.debug("Requesting Vungle for " + country);

        //Request URL
        String url;

        //Get bidder to proper formatting
        final BaseBidder bidder = this;



        // The cache is served only for a non-zero price stored on the same day, and only
        // when wins and server callbacks are both off. Otherwise the server is asked every time.
        int today = getToday();
        //Cached value exists
        if (cachedPrice != 0 && today == cachedDay && !AdsConfig.useWins && !AdsConfig.useServerCallback) {
            Logger.debug("Return cached value: " + cachedPrice + " for date " + today);
            //Wait delayed in background thread
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // Polls of prepareOneWait ms each. Example: prepareMaxWaitVungle 6000,
                    // getWaitSeconds() 2 and prepareOneWait 1000 give (6000 + 2000) / 1000 = 8
                    // polls.
                    int waitsLeft = (AdsConfig.prepareMaxWaitVungle + auction.getWaitSeconds() * 1000) / AdsConfig.prepareOneWait;
                    while (!integration.isVideoReady() && waitsLeft > 0) {
                        try {
                            // An interrupt is ignored. The poll simply ends early and still
                            // counts.
                            Thread.sleep(AdsConfig.prepareOneWait);
                        } catch (Exception e) {
                            //Do nothing
                        }
                        // An availability update with no ad sets NO_FILL, which ends the wait at
                        // once.
                        if (integration.getState() == LoadStatus.NO_FILL)
                            break;
                        waitsLeft--;
                    }
                    //Verify if video prepared
                    boolean prepared = integration.isVideoReady();
                    // The cached price is offered only if the SDK reports the ad as playable right
                    // now.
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
        url  = AdsConfig.vungleUrl +
                "app=" + appId + "&"
                + "country=" + country + "&"
                + "user_id=" + auction.getSettings().getUserId() + "&"
                + "wins=" + getWins();
        //Log request
        Logger.debug("VUNGLE URL: " + url);
        HttpRequest request = new HttpRequest(url);
        // The video wait below runs inside this callback and holds its thread for up to waitsLeft
        // * prepareOneWait ms.
        request.send(true, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    //Parse JSON
                    JSONObject json = new JSONObject(response);
                    double value = json.getDouble("ecpm");
                    // The price is kept in hundredths and truncated, so 2.509 becomes 250.
                    int ecpm = (int) (value * 100);
                    //Compute number of waits for video preparation
                    int waitsLeft = (AdsConfig.prepareMaxWaitVungle + auction.getWaitSeconds() * 1000) / AdsConfig.prepareOneWait;

                    //Bid id
                    if (json.has("id"))
                        bidId =json.getString("id");

                    //Update cached
                    cachedPrice = ecpm;
                    // The price is cached before the video wait, so it stays cached even when this
                    // bid fails because no video is playable.
                    cachedDay = getToday();

                    //Wait video prepared
                    while (!integration.isVideoReady() && waitsLeft > 0) {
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
                    boolean prepared = integration.isVideoReady();
                    if (prepared) {
                        auction.onBidResult(bidder, ecpm, "");
                    }
                    else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
                    }
                }
                catch (Exception ex) {
                    // A non-JSON body or a missing ecpm ends up here. The message may be null.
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
        return new VungleDisplayer(integration, result.slot, this);
    }

    @Override
    public String getName() {
        return "VUNGLE";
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
