/*
 * Runs one auction across the bidders of a slot. runAuction attaches this auction to each bidder
 * and arms a timer. Bidders answer through onBidResult or onBidFailed, and the auction finishes
 * once every bidder has a recorded result, or when the timer fires and each silent bidder gets a
 * TIMEOUT result. finishAuction picks the highest positive finished bid, tells each loser its
 * status and the winner that it won, and hands the winner or null to the listener, with stats at
 * each step. runAuction and the callbacks are synchronized, and the state moves only from NONE to
 * RUNNING to FINISHED.
 */
package com.elravo.giads.rewarded.auction;

import com.elravo.giads.AdsOptions;
import com.elravo.giads.GIAds;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.stats.StatsDispatcher;
import com.elravo.giads.utils.BatchManager;
import com.elravo.giads.utils.FailureInjector;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.Timeouts;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Auction {

    private GIAds ads;
    private AdsSlot slot;
    private AuctionListener listener;
    /**
     * The callbacks check this state, so late or repeated calls after finishing are ignored.
     */
    private AuctionState state;
    private AdsOptions settings;
    /**
     * Holds at most one result per bidder, because every new entry first removes any earlier one
     * for the same bidder.
     */
    private List<BidResult> bids;
    private int timeoutMs;
    private Timer timer;
    private StatsDispatcher stats;
    /**
     * Bid id of the first finished result whose bidder has a non-empty bid id, set in
     * finishAuction; it stays empty if none has one.
     */
    private String winnerId;
    /**
     * Mode 0 adds the first-auction wait in getWaitSeconds.
     */
    private int timeoutMode;

    public static String rewardedType = "rew";

    public GIAds getAds() { return ads; }
    public AdsOptions getSettings() {return settings;}

    public enum AuctionState {
        NONE,
        RUNNING,
        FINISHED,
    }

    public Auction(GIAds ads, StatsDispatcher stats, AdsOptions settings, AdsSlot slot, AuctionListener listener, int mode) {
        Logger.debug("Created auction for " + slot);
        state = AuctionState.NONE;
        this.ads = ads;
        this.settings = settings;
        this.slot = slot;
        this.listener = listener;
        bids = new LinkedList<BidResult>();
        timeoutMs = Timeouts.defaultTimeoutMs;
        this.stats = stats;
        this.timeoutMode = mode;
        winnerId = "";
        // The start is reported here at construction, before runAuction is called.
        this.stats.notifyAuctionStarted(this.slot.GetID(), rewardedType, slot.GetBiddersCSV());
    }

    public synchronized void runAuction() {
        Logger.debug("Running auction for " + slot);
        // A second call, or a call after finishing, is refused, so bidders are attached and the
        // timer armed only once.
        if(state != AuctionState.NONE) {
            Logger.error("Can't RunAuction - we are busy: " + state);
            return;
        }
        state = AuctionState.RUNNING;
        BatchManager.beginBatch();
        for(AdsBidder bidder : slot.GetBidders()) {
            bidder.attachAuction(this);
        }
        BatchManager.endBatch();

        // The delay is timeoutMs plus getWaitSeconds() in seconds. For example, 3000 ms and 2 give
        // 5000 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeoutMs + getWaitSeconds()*1000);
    }

    public synchronized void onTimeout() {
        Logger.debug("Auction timeout");
        // The last answer may have finished the auction while this run waited for the lock.
        if(state != AuctionState.RUNNING) {
            return;
        }
        String timedout = "";
        // With bidders A, B and C where only A answered, B and C are added as TIMEOUT results with
        // price 0, and the stats receive "B,C,".
        for(AdsBidder bidder : slot.GetBidders()) {
            boolean found = false;
            for(BidResult result : bids) {
                if(result.bidder == bidder){
                    found = true;
                    break;
                }
            }
            if(!found) {
                timedout += bidder.getName() + ",";
                removeBid(bidder);
                bids.add(new BidResult(bidder, slot, 0, "", BidResult.BidState.TIMEOUT));
            }
        }
        stats.notifyAuctionTimedout(slot.GetID(), rewardedType, timedout);
        finishAuction();
    }

    public synchronized void onBidResult(AdsBidder bidder, int amount, Object payload) {

        try {
            // When the failure injector throws for AUCTION_FAIL_TIMEOUT, the result is dropped
            // before any state check, as if the bidder never answered.
            FailureInjector.check(FailureInjector.FailureType.AUCTION_FAIL_TIMEOUT);
        } catch (Exception ex) {
            Logger.debug("Ignoring result due to tests");
            return;
        }
        Logger.debug("BidResult " + bidder + " for " + amount);


        if(state != AuctionState.RUNNING) {
            Logger.error("Can't parse BidResult - we are not running: " + state);
            return;
        }

        // A bidder whose class equals the ads object's test winner class gets its amount forced to
        // 99999 so it outbids the others.
        if(bidder.getClass() == ads.GetWinnerForTest()) {
            Logger.debug("Setting high bid for test");
            amount = 99999;
        }



        // Because any earlier result is replaced, a bidder that answers twice still counts once
        // toward the finish check.
        removeBid(bidder);
        bids.add(new BidResult(bidder, slot, amount, payload, BidResult.BidState.FINISHED));
        // The auction ends early once the result count reaches the bidder count; with 3 bidders
        // the third distinct answer finishes it.
        if(bids.size() >= slot.GetBidders().size()) {
            finishAuction();
        }
    }

    public synchronized void onBidFailed(AdsBidder bidder, String reason) {
        // The failure reaches stats even when the auction is no longer running.
        stats.notifyBidderFailed(slot.GetID(), bidder.getName(), reason);
        Logger.debug("BidFailed " + reason + " for " + bidder);

        if(state != AuctionState.RUNNING) {
            Logger.error("Can't parse BidResult - we are not running: " + state);
            return;
        }

        removeBid(bidder);
        // A failure counts as an answer with price 0, so if every bidder fails the auction
        // finishes at once with no winner.
        bids.add(new BidResult(bidder, slot, 0, null, BidResult.BidState.FAILED));
        if(bids.size() >= slot.GetBidders().size()) {
            finishAuction();
        }
    }

    private void removeBid(AdsBidder bidder) {
        for(int i = 0; i< bids.size(); i++) {
            if(bids.get(i).bidder == bidder) {
                Logger.warning("Bidder already bidded " + bidder);
                bids.remove(i);
                break;
            }
        }
    }



    private synchronized void finishAuction() {
        Logger.debug("Auction finished");
        if(state != AuctionState.RUNNING) {
            Logger.error("Trying to finish auction in wrong state: " + state);
            return;
        }
        // Cancelling the timer stops a pending timeout after the auction has already finished
        // through the bid callbacks.
        if(timer!=null) {
            timer.cancel();
        }
        timer = null;
        state = AuctionState.FINISHED;
        String standings = "";
        BidResult winner = null;
        for(BidResult result : bids) {
            if(result.state == BidResult.BidState.FINISHED) {

                if(winnerId.equals("") && !result.bidder.getBidId().equals("")) {
                    winnerId = result.bidder.getBidId();
                }

                // Only a positive price can win, and a later one replaces the winner only if
                // higher. For prices 0, 5, 5 the first 5 wins; for prices 0, 0 none wins.
                if(result.price > 0 && (winner == null || winner.price < result.price)) {
                    winner = result;
                }
            }
            // Each result adds one line of standings, but they are shown in the debug popup only
            // when there is a winner.
            standings += result.bidder.getName() + " " + result.state + " " + result.price + "\n";
        }

        if(winner != null) {
            ads.ShowDebugPopup(standings + "\nWINNER " + winner.bidder.getName());
        }

        if(winner!=null) {
            Logger.debug("Auction amount: " + winner.price + " winner: " + winner.bidder
                    + " id: " + winnerId);
            for(AdsBidder bidder : slot.GetBidders()) {
                if(bidder != winner.bidder) {
                    // A loser with no recorded result stays NO_BID; a finished bid of 0 gives
                    // NO_BID, a positive finished bid NOT_HIGHEST_BID, a timeout BID_TIMEOUT and a
                    // failure NO_BID.
                    AdsBidder.BidStatus status = AdsBidder.BidStatus.NO_BID;
                    for(BidResult result : bids) {
                        if(result.bidder == bidder) {
                            if(result.state == BidResult.BidState.FINISHED) {
                                if(result.price== 0) {
                                    status = AdsBidder.BidStatus.NO_BID;
                                } else {
                                    status = AdsBidder.BidStatus.NOT_HIGHEST_BID;
                                }
                            }
                            if(result.state == BidResult.BidState.TIMEOUT) {
                                status = AdsBidder.BidStatus.BID_TIMEOUT;
                            }
                            break;
                        }
                    }
                    bidder.onBidStatus(status);
                } else {
                    // The winning bidder's onWon runs before the listener hears of the result.
                    bidder.onWon();
                }
            }
            listener.onAuctionFinished(this, winner);
            this.stats.notifyAuctionCompleted(slot.GetID(), rewardedType, slot.GetBiddersCSV(), winner.bidder.getName());
        } else {
            Logger.warning("No winner for auction");
            // With no winner, no bidder is told its status and the listener receives null.
            listener.onAuctionFinished(this, null);
            this.stats.notifyAuctionFailed(slot.GetID(), rewardedType, slot.GetBiddersCSV());
        }
    }

    public String getWinnerId() {
        return winnerId;
    }

    public int getWaitSeconds() {
        // Mode 0 adds AdsConfig.firstAuctionTimeout; every other mode adds none.
        return timeoutMode == 0 ? AdsConfig.firstAuctionTimeout : 0;
    }
}
