/*
 * Runs one bidding round for an interstitial slot. runAuction asks each bidder of the slot to bid
 * and starts a timer. Bidders answer through onBidResult or onBidFailed. The round ends as soon as
 * every bidder has an entry, or when the timer fires, whichever comes first. Every state change
 * happens under the instance lock, and the state moves only once from NONE through RUNNING to
 * FINISHED. finishAuction then picks the winner, tells each bidder whether it won or lost, and
 * reports the outcome to the listener and the stats dispatcher.
 */
package com.elravo.giads.interstitial.auctions;

import com.elravo.giads.AdsOptions;
import com.elravo.giads.GIAds;
import com.elravo.giads.interstitial.AdsBidderInterstitial;
import com.elravo.giads.interstitial.AdsBidderInterstitial.BidLossReason;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.stats.StatsDispatcher;
import com.elravo.giads.utils.FailureInjector;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.Timeouts;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InterstitialAuction {
    public enum AuctionState {
        NONE, RUNNING, FINISHED
    }

    public static String statsType = "int";

    private InterstitialAuctionListener listener;
    private AdsSlotInterstitial slot;
    private AdsOptions settings;
    private AuctionState state;
    /**
     * At most one entry per bidder, because every add is preceded by removeExistingBid for the
     * same bidder.
     */
    private List<BidResult> results;
    private Timer timer;
    private int timeoutMs;
    private GIAds ads;
    private StatsDispatcher stats;
    /**
     * The start is reported to stats here, in the constructor, so it counts even if runAuction is
     * never called.
     */
    public InterstitialAuction(GIAds giads, StatsDispatcher statsDispatcher, AdsOptions config, AdsSlotInterstitial slotToBid, InterstitialAuctionListener callback) {
        Logger.debug("Created auction for "+slotToBid);
        state = AuctionState.NONE;
        ads = giads;
        settings = config;
        slot = slotToBid;
        listener = callback;
        results = new LinkedList<>();
        timeoutMs = Timeouts.defaultTimeoutMs;
        stats = statsDispatcher;
        stats.notifyAuctionStarted(slot.GetID(), statsType, slotToBid.GetBiddersCSV());
    }

    /**
     * An auction runs once: a second call, or a call after finishing, is rejected. Because the
     * method holds the reentrant lock, a bidder may answer synchronously inside startBidding. If
     * every bidder does, the auction finishes before the timer exists, and the task later sees
     * FINISHED and returns.
     */
    public synchronized void runAuction() {
        Logger.debug("Running auction for "+slot);
        if(state != AuctionState.NONE) {
            Logger.error("Can't RunAuction - we are busy: "+state);
            return;
        }
        state = AuctionState.RUNNING;

        List<AdsBidderInterstitial> bidders = slot.GetBidders();
        for(AdsBidderInterstitial bidder : bidders) {
            bidder.startBidding(this);
        }

        Logger.debug("Participants: "+bidders.size());

        timer = new Timer();
        timer.schedule( new TimerTask() {
            @Override
            public void run() {
                // Holds the auction's lock like the bid callbacks; the last answer may have
                // finished the auction while this run waited for it.
                synchronized (InterstitialAuction.this) {
                    if(state != AuctionState.RUNNING) {
                        return;
                    }
                    Logger.debug("Auction timeout");
                    String timeouted = "";
                    // Each bidder without an entry gets a TIMEOUT entry with amount 0. For
                    // example, with bidders A, B and C where only A answered, B and C are added
                    // and the stats receive "B,C,".
                    for( AdsBidderInterstitial bidder : slot.GetBidders()) {
                        boolean found = false;
                        for( BidResult result : results) {
                            if(result.bidder == bidder) {
                                found = true;
                            }
                        }

                        if(!found) {
                            timeouted+=bidder.getName()+",";
                            removeExistingBid(bidder);
                            results.add(new BidResult(bidder, slot,  0, "", BidResult.BidStatus.TIMEOUT));
                        }
                    }
                    stats.notifyAuctionTimedout(slot.GetID(), statsType, timeouted);
                    finishAuction();
                }
            }
        }, timeoutMs);
    }

    /**
     * Bidders are matched by identity, not equality. When FailureInjector.check throws, the answer
     * is dropped without being recorded, so the auction can only end through the other answers or
     * the timer.
     */
    public synchronized void onBidResult(AdsBidderInterstitial bidder, int amount, Object data) {
        try {
            FailureInjector.check(FailureInjector.FailureType.AUCTION_FAIL_TIMEOUT);
        }catch(Exception e) {
            Logger.debug("Ignoring result due to tests");
            return;
        }
        Logger.debug("BidResult "+bidder+" for "+amount);


        if(state != AuctionState.RUNNING) {
            Logger.error("Can't parse BidResult - we are not running: "+state);
            return;
        }

        // Code for test
        if(bidder.getClass() == ads.GetWinnerForTest()) {
            Logger.debug("Setting high bid for test");
            amount = 99999;
        }

        // A repeated answer replaces the earlier entry, so the size check below counts bidders,
        // not answers.
        removeExistingBid(bidder);
        results.add(new BidResult(bidder, slot,  amount, data, BidResult.BidStatus.FINISHED));

        if(results.size() >= slot.GetBidders().size() ) {
            finishAuction();
        }
    }

    /**
     * The failure is sent to stats before the state check, so failures that arrive after the
     * auction has finished are still reported.
     */
    public synchronized void onBidFailed(AdsBidderInterstitial bidder, String reason) {
        stats.notifyBidderFailed(slot.GetID(), bidder.getName(), reason);
        Logger.debug("BidFailed "+reason+" for "+bidder);
        if(state != AuctionState.RUNNING) {
            Logger.error("Can't parse BidResult - we are not running: "+state);
            return;
        }
        removeExistingBid(bidder);
        results.add(new BidResult(bidder, slot,  0, null, BidResult.BidStatus.FAILED));
        if(results.size() >= slot.GetBidders().size() ) {
            finishAuction();
        }
    }

    /**
     * Removes only the first match; the one-entry-per-bidder rule makes a second match impossible.
     */
    private void removeExistingBid(AdsBidderInterstitial bidder) {
        for(int i=0;i<results.size();i++) {
            if(results.get(i).bidder == bidder) {
                Logger.warning("Bidder already bidded "+bidder);
                results.remove(i);
                break;
            }
        }
    }

    /**
     * Runs with the lock already held by its callers. The state check keeps the timer and the last
     * answer from both finishing the auction.
     */
    private synchronized void finishAuction() {
        BidResult winningBid = null;
        Logger.debug("Auction finished");

        if(state != AuctionState.RUNNING) {
            Logger.error("Trying to finish auction in wrong state: "+state);
            return;
        }


        // The timer is cancelled before the state changes so that a pending timeout does no
        // further work.
        if(timer != null) {
            timer.cancel();
        }
        timer = null;

        state = AuctionState.FINISHED;

        String standings = "";
        // Only an amount above 0 can win, and a later one replaces the winner only when strictly
        // higher, so bids 0, 50, 50 pick the first 50 and bids 0, 0 pick none. FAILED and TIMEOUT
        // never win.
        for(BidResult result : results) {
            if( result.status == BidResult.BidStatus.FINISHED && result.amount > 0 ) {
                if( winningBid == null ) {
                    winningBid = result;
                } else {
                    if( winningBid.amount < result.amount && result.amount > 0) {
                        winningBid = result;
                    }
                }
            }
            standings+= result.bidder.getName()+" "+result.status+" "+(result.amount)+"\n";
        }
        // The standings popup is shown only when there is a winner.
        if(winningBid != null) {
            standings+="\nWINNER "+winningBid.bidder.getName();
            ads.ShowDebugPopup(standings);
        }

        if(winningBid != null) {
            Logger.debug("Auction amount: "+winningBid.amount+" winner: "+winningBid.bidder);
            // When a bidder has no entry, or its entry FAILED, it loses with NO_BID. A FINISHED
            // entry with amount 0 also gives NO_BID, while any nonzero amount gives
            // NOT_HIGHEST_BID, and TIMEOUT gives BID_TIMEOUT. For example, A=50, B=30 and C failed
            // give: A wins, B NOT_HIGHEST_BID, C NO_BID.
            for(AdsBidderInterstitial bidder : slot.GetBidders()) {
                if(bidder == winningBid.bidder) {
                    bidder.onWin();
                } else {
                    BidLossReason reason = BidLossReason.NO_BID;
                    for(BidResult result : results) {
                        if(result.bidder == bidder) {
                            if( result.status == BidResult.BidStatus.FINISHED) {
                                reason = BidLossReason.NO_BID;
                                if(result.amount != 0) {
                                    reason = BidLossReason.NOT_HIGHEST_BID;
                                }
                            }
                            if( result.status == BidResult.BidStatus.TIMEOUT) {
                                reason = BidLossReason.BID_TIMEOUT;
                            }
                            break;
                        }
                    }
                    bidder.notifyLoss(reason);
                }
            }

            // The listener is called while the auction lock is held, on whichever thread ended the
            // auction: the timer thread or the thread of the last bidder to answer.
            listener.onAuctionFinished(this, winningBid);

            stats.notifyAuctionCompleted(slot.GetID(), statsType, slot.GetBiddersCSV(), winningBid.bidder.getName());
        } else {
            // With no winner, no bidder gets onWin or notifyLoss; only the listener, which gets
            // null, and the stats are told.
            Logger.warning("No winner for auction");
            listener.onAuctionFinished(this, null);
            stats.notifyAuctionFailed(slot.GetID(), statsType, slot.GetBiddersCSV());
        }
    }
}
