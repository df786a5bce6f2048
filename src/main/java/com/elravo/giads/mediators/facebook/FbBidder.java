/*
 * Bids for a rewarded-video slot by posting a JSON bid request built from device, app and
 * bidder-token data, then passes the outcome on to the auction and the bid server. attachSlot must
 * run first, because it finds the FacebookMediator that every later step reads. attachAuction then
 * waits on a background task for the mediator's bidder token and posts the request. It turns the
 * first bid of the response into a price in hundredths and an ad markup string. The bid's nurl and
 * lurl are kept in fields so onWon and onBidStatus can notify the server later, and a loss that
 * arrives before lurl is known is held until the response comes in.
 */
package com.elravo.giads.mediators.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elravo.giads.AdsHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.rewarded.auction.Auction;
import com.elravo.giads.rewarded.auction.BidResult;
import com.elravo.giads.utils.BackgroundTask;
import com.elravo.giads.utils.HttpRequest;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.ResponseCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class FbBidder implements AdsBidder
{
    private String slotId;
    /**
     * Set by attachSlot and null until then, or when the slot has no FacebookMediator. It is read
     * by every network step and by createDisplayer.
     */
    private FacebookMediator fbIntegration;
    /**
     * nurl of the bid taken from the response; it is null until the response has been parsed.
     */
    private String winUrl;
    /**
     * lurl taken from the response; null means no response yet, which is the test onBidStatus uses
     * to defer a loss. After one loss has been sent it holds the URL with the ${AUCTION_LOSS}
     * macro already replaced.
     */
    private String lossUrl;
    /**
     * Set when onBidStatus runs before the bid response has supplied lurl, so the loss can be sent
     * once lurl is known.
     */
    private boolean lossPending;
    /**
     * Reason saved together with lossPending; it is read only when the bid response arrives.
     */
    private BidStatus pendingLossReason;

    /**
     * Only records the slot id; the mediator is looked up later, in attachSlot.
     */
    public FbBidder(String slotId)
    {
        this.slotId = slotId;

        lossPending = false;
    }

    @Override
    public void attachSlot(AdsSlot slot)
    {
        // Scans every integration of the slot's ads; if more than one is a FacebookMediator, the
        // last one is kept.
        for(AdsHost integration: slot.GetAds().GetIntegrations())
            if(integration instanceof FacebookMediator)
                fbIntegration = (FacebookMediator)integration;

        // A missing mediator is only logged, and fbIntegration stays null.
        if(fbIntegration == null)
        {
            Logger.warning("Can't bind fb bidder to slot - no integration registered");
            return;
        }

        Logger.debug("FBBidder binded to slot");
    }

    @Override
    public void attachAuction(final Auction auction) {
        // Captured so the nested callbacks can pass this bidder to the auction.
        final FbBidder bidder = this;

        // The whole bid runs off the calling thread, because the token wait sleeps and
        // buildBidRequest makes a blocking Play Services call for the advertising id.
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // Wait a limited number of ticks for the bidder token to become available
                int idleTicks = AdsConfig.maxRequests;
                // The token is checked before each sleep, so a ready token costs no delay;
                // otherwise each tick sleeps requestsTimeout ms, e.g. maxRequests 5 and
                // requestsTimeout 200 give about one second. If the token is still empty, the
                // request goes out with an empty buyeruid.
                while (fbIntegration.getBidderToken().isEmpty()) {
                    try {
                        Thread.sleep(AdsConfig.requestsTimeout);
                        idleTicks--;
                    } catch (Exception ex) {
                    }
                    if (idleTicks <= 0) {
                        break;
                    }
                }
                // The mediator's activity serves as the Context here. If building fails,
                // buildBidRequest returns an empty string, and that string is still posted as the
                // body.
                String request = buildBidRequest(fbIntegration.getActivity(),
                        fbIntegration.getAdUnitId(),
                        fbIntegration.getAppId(),
                        AdsConfig.bidderTimeout);
                Logger.debug("bid request: " + request);

                HttpRequest http = new HttpRequest(AdsConfig.bidderUrl);
                http.setBody(request);
                http.send(false, new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        Logger.debug("On got response: " + response);
                        try {
                            JSONObject bidResp = new JSONObject(response);
                            // Only the first bid of the first seatbid is read; a missing array or
                            // key, or a non-numeric price, throws and ends in onBidFailed below.
                            JSONObject bid = bidResp.getJSONArray("seatbid").getJSONObject(0).
                                    getJSONArray("bid").getJSONObject(0);
                            double price = bid.getDouble("price");
                            // getString throws when nurl or lurl is absent, so both URLs are set
                            // before either branch below runs.
                            winUrl = bid.getString("nurl");
                            lossUrl = bid.getString("lurl");
                            String adm = bid.getString("adm");
                            Logger.debug("FB Result: " + price + " adm: " + adm + " urls: " + winUrl + " / " + lossUrl);
                            // If the auction already reported a loss while the request was in
                            // flight, that loss is sent now and the auction gets no bid result.
                            // Otherwise the price goes out in hundredths, truncated, e.g. 1.237
                            // becomes 123.
                            if(lossUrl != null && lossPending)
                                onBidStatus(pendingLossReason);
                            else
                                auction.onBidResult(bidder, (int)(price * 100), adm);
                        } catch (Exception e) {
                            // Exceptions thrown inside the try, including any from onBidResult or
                            // onBidStatus, all end up here as a failed bid.
                            Logger.debug("On got error: " + e.getMessage());
                            auction.onBidFailed(bidder, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.debug("On got error: " + error);
                        // Transport errors reach the auction the same way as parse errors.
                        auction.onBidFailed(bidder, error);
                    }
                });
            }
        });
    }

    @Override
    public void onWon()
    {
        Logger.debug("FB notifying of win");
        // Sends to the nurl stored from the bid response; the answer is only logged, so a failed
        // win notice is not retried.
        HttpRequest http = new HttpRequest(winUrl);
        http.send(false, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debug("OnWon success: "+response);
            }

            @Override
            public void onError(String error) {
                Logger.debug("OnWon error: "+error);
            }
        });
    }

    /**
     * Maps an auction outcome to the number substituted for ${AUCTION_LOSS} in the loss URL; any
     * reason without its own case gets 9.
     */
    public int lossReasonCode(BidStatus reason)
    {
        switch (reason)
        {
            case INVALID_BID:
                return 3;
            case BID_TIMEOUT:
                return 2;
            case NOT_HIGHEST_BID:
                return 102;
            default:
                return 9;
        }
    }

    @Override
    public void onBidStatus(final BidStatus reason)
    {
        Logger.debug("FB notifying of lost");
        if(lossUrl == null)
        {
            // Loss URL is not known yet; it is reported once the bid response arrives
            lossPending = true;
            pendingLossReason = reason;
        }
        else
        {
            int code = lossReasonCode(reason);
            // The replacement is written back to the field, so the macro is gone afterwards and a
            // repeat call sends the same URL with the first code.
            lossUrl = lossUrl.replace("${AUCTION_LOSS}",Integer.toString(code));
            // The outcome of the loss notice is only logged, under the same messages onWon uses.
            HttpRequest http = new HttpRequest(lossUrl);
            http.send(false, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Logger.debug("OnWon success: "+response);
                }

                @Override
                public void onError(String error) {
                    Logger.debug("OnWon error: "+error);
                }
            });
        }
    }

    @Override
    public AdsDisplayer createDisplayer(BidResult result)
    {
        // The bid payload is cast to String and handed to the displayer, which loads the ad from
        // it; a payload of another type throws ClassCastException here.
        return new FbRewardedDisplayer(fbIntegration, result.slot, this, (String)result.payload);
    }

    @Override
    public String getName()
    {
        return "FB";
    }

    @Override
    public String getBidId()
    {
        // Always the empty string; this bidder keeps no bid id.
        return "";
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Builds an OpenRTB-style JSON bid request; any exception along the way is logged and turned
     * into an empty string instead of being thrown.
     */
    private String buildBidRequest(Context context, String tagId, String appId, int timeout)
    {
        try {
            String packageName = context.getPackageName();
            PackageManager packageManager = fbIntegration.getActivity().getPackageManager();
            // getPackageInfo throws NameNotFoundException for an unknown package, which sends the
            // method to the catch below.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            // The local address is looked up but not sent with the request
            String ip;
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The text after % is an IPv6 zone index, e.g. fe80::1%wlan0 gives
                        // fe80::1; each later non-loopback address overwrites the earlier one.
                        ip = TextUtils.split(inetAddress.getHostAddress(), "%")[0];
                    }
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null operator name makes org.json drop the carrier key rather than store a null.
            String carrierName = telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
            // Blocking Play Services call; it throws when Play Services is unavailable, which also
            // ends in the catch.
            AdvertisingIdClient.Info advInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            // Screen height and width are sent twice, under imp.video and under device, and tmax
            // carries the timeout argument, which the caller takes from AdsConfig.bidderTimeout.
            JSONObject bidRequest = new JSONObject()
                    .put("id", AdsConfig.bidderReqId)
                    .put("imp", new JSONArray()
                            .put(new JSONObject()
                                    .put("id", AdsConfig.bidderSlotId)
                                    .put("tagid", tagId)
                                    .put("video", new JSONObject()
                                            .put("h", context.getResources().getDisplayMetrics().heightPixels)
                                            .put("w", context.getResources().getDisplayMetrics().widthPixels)
                                            .put("linearity",2))))
                    .put("app", new JSONObject()
                            .put("bundle", packageInfo.packageName)
                            .put("ver", packageInfo.versionName)
                            .put("publisher", new JSONObject()
                                    .put("id", appId)))
                    .put("device", new JSONObject()
                            .put("ua", System.getProperty("http.agent"))
                            .put("make", Build.MANUFACTURER)
                            .put("model", Build.MODEL)
                            .put("os", "Android")
                            .put("osv", Build.VERSION.RELEASE)
                            .put("h", context.getResources().getDisplayMetrics().heightPixels)
                            .put("w", context.getResources().getDisplayMetrics().widthPixels)
                            .put("carrier", carrierName)
                            .put("ifa", advInfo == null ? "" : advInfo.getId())
                            .put("dnt", advInfo == null ? 1 : (advInfo.isLimitAdTrackingEnabled() ? 1 : 0)))
                    .put("user", new JSONObject()
                            .put("buyeruid", fbIntegration.getBidderToken()))
                    .put("regs", new JSONObject()
                            .put("coppa", 0))
                    .put("at", 1)
                    .put("test", AdsConfig.isTest)
                    .put("tmax",timeout)
                    .put("ext", new JSONObject()
                            .put("platformid", appId));
            return bidRequest.toString();
        } catch (Exception ex) {
            Logger.error("Failed to prepare bid: " + ex.getMessage());
        }
        return "";
    }
}
