/*
 * Bids for HyprMX in rewarded auctions. It binds to the HyprMxBidder host registered with the
 * slot's GIAds. For each auction it either fetches an eCPM from the configured URL or reuses a
 * cached bid from the same day, then waits for the host's video to be prepared before it bids. The
 * cache is static, so all instances share one bid and day. It is refreshed when empty, on a new
 * day, or whenever AdsConfig.useWins or useServerCallback is set. Each winning bid result gets its
 * own HyprMxDisplayer.
 */
package com.elravo.giads.mediators.hyprmx;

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

public class HyprMxRewardedMediator extends BaseBidder {

    private HyprMxBidder bidder;
    private String appId;
    private String offerId;

    /**
     * Static, so shared by all instances; bid 0 and day -1 mean nothing is cached.
     */
    private static int cachedBid = 0;
    private static int cachedDay = -1;

    public HyprMxRewardedMediator(String appId) {
        super("HYPRMX");
        this.appId = appId;
        bidder = null;
        offerId = "";
    }

    @Override
    public void attachSlot(AdsSlot slot) {
        // If several HyprMxBidder integrations are registered, the last one in the list is bound.
        for (AdsHost item : slot.GetAds().GetIntegrations()) {
            if (item instanceof HyprMxBidder) {
                bidder = (HyprMxBidder)item;
            }
        }

        if (bidder == null) {
            Logger.warning("Can't bind hyprmx bidder to slot - no integration registered");
        } else {
            Logger.debug("hyprmx binded to slot");
        }
    }

    @Override
    public void attachAuction(final Auction auction) {

        // attachSlot must have bound a host first, because bidder is used directly here. The
        // loaded win count is sent as the wins parameter of the request.
        loadWins(bidder.getActivity());
        String country = auction.getSettings().getCountry();
        Logger.debug("Requesting HyprMX for " + country);

        int curDay = getToday();

        // A new request is made when nothing is cached, when the day has changed, or when either
        // config flag is set. Otherwise the cached bid is used.
        if (cachedBid == 0 || curDay != cachedDay || AdsConfig.useWins || AdsConfig.useServerCallback) {
            String url = AdsConfig.hyprmxUrl + "app=" + appId + "&country=" + country + "&user_id=" + auction.getSettings().getUserId()
                    + "&wins=" + getWins();
            Logger.debug("ADC URL: " + url);

            final AdsBidder finalBidder = this;
            new HttpRequest(url).send(true, new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    try {

                        JSONObject obj = new JSONObject(data);
                        double ecpm = obj.getDouble("ecpm");
                        // The bid is the eCPM times 100, truncated; for example, 1.234 gives
                        // 123.4, which becomes 123.
                        int iEcpm = (int)(ecpm * 100);
                        // Number of polling steps while waiting for the video to be prepared
                        int waitCount = (AdsConfig.prepareMaxWaitHyprmx + auction.getWaitSeconds() * 1000) / AdsConfig.prepareOneWait;
                        if (obj.has("id")) {
                            offerId = obj.getString("id");
                        }

                        // The cache is updated before the wait, so a bid that fails for lack of
                        // video still fills it for later auctions.
                        cachedBid = iEcpm;
                        cachedDay = getToday();

                        // The wait ends early when the video is ready or the host reports NO_FILL
                        // or FAILED_TO_INIT. For example, a 5000 ms maximum plus 2 wait seconds
                        // with 500 ms steps gives 14 checks. Interrupts are ignored.
                        while (!bidder.isVideoReady() && waitCount > 0) {
                            try {
                                Thread.sleep(AdsConfig.prepareOneWait);
                            } catch (Exception e) {
                            }
                            if (bidder.getState() == LoadStatus.NO_FILL || bidder.getState() == LoadStatus.FAILED_TO_INIT) {
                                break;
                            }
                            --waitCount;
                        }
                        if (bidder.isVideoReady()) {
                            auction.onBidResult(finalBidder, iEcpm, "");
                        } else {
                            auction.onBidFailed(finalBidder, "Has bid but video not prepared / " + bidder.getState());
                        }

                    } catch(Exception e) {
                        // Any exception, such as a response without an ecpm field, fails the bid
                        // with its message.
                        auction.onBidFailed(finalBidder, e.getMessage());
                    }
                }
                @Override
                public void onError(String error) {
                    auction.onBidFailed(finalBidder, error);
                }
            });
        } else {
            Logger.debug("Return cached value: " + cachedBid + " for date " + curDay);
            final AdsBidder finalBidder = this;
            // The cached path runs the same wait on a BackgroundTask and bids cachedBid instead of
            // a fresh value.
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    int waitCount = (AdsConfig.prepareMaxWaitHyprmx + auction.getWaitSeconds() * 1000) / AdsConfig.prepareOneWait;
                    while (!bidder.isVideoReady() && waitCount > 0) {
                        try {
                            Thread.sleep(AdsConfig.prepareOneWait);
                        } catch (Exception e) {
                        }
                        if (bidder.getState() == LoadStatus.NO_FILL || bidder.getState() == LoadStatus.FAILED_TO_INIT) {
                            break;
                        }
                        --waitCount;
                    }
                    if (bidder.isVideoReady()) {
                        auction.onBidResult(finalBidder, cachedBid, "");
                    } else {
                        auction.onBidFailed(finalBidder, "Has bid but video not prepared / " + bidder.getState());
                    }
                }
            });
        }
    }

    @Override
    public void onWon() {
    }

    @Override
    public void onBidStatus(AdsBidder.BidStatus status) {
    }

    @Override
    public AdsDisplayer createDisplayer(BidResult bidResult) {
        return new HyprMxDisplayer(bidder, bidResult.slot, this);
    }

    @Override
    public String getName() {
        return "HYPRMX";
    }

    @Override
    public String getBidId() {
        // The offer id from the last response that had an "id" field, or the empty initial value
        // if none had one.
        return offerId;
    }

    @Override
    public String toString () {
        return getName();
    }
}
