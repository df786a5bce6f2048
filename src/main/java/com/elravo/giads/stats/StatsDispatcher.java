/*
 * Fans each SDK event out to every registered StatsReporter, passing the current user id and the
 * connection state read from the GIAds instance. Callers register reporters with addListener and
 * may set the user id, then call the notify methods. Each notify method logs a debug line and
 * calls one reporter overload, picked by its argument list, on every listener in registration
 * order. For example, notifyVideoStarted calls the seven-argument trackFailure, which AwsStats
 * records as video.started. AdsEvent objects go to all reporters through sendCustomEvent, or
 * through sendQueuedEvent, which skips reporters in the excluded list.
 */
package com.elravo.giads.stats;

import com.elravo.giads.GIAds;
import com.elravo.giads.utils.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsDispatcher {
    /**
     * Registration order is dispatch order, and a reporter added twice receives each event twice.
     */
    protected List<StatsReporter> listeners;
    /**
     * Reporters that sendQueuedEvent passes over. They are matched by reference, not by equals.
     */
    protected List<StatsReporter> excludedListeners;
    /**
     * Set to "" in the constructor and replaced only by setUserId, so events dispatched before
     * that call carry the initial value.
     */
    protected String userId;
    protected GIAds ads;

    public StatsDispatcher(GIAds sdk) {
        ads = sdk;
        userId = "";
        // Copied on write, so an event dispatched while a reporter is added iterates safely.
        listeners = new CopyOnWriteArrayList<StatsReporter>();
        excludedListeners = new LinkedList<StatsReporter>();
    }

    /**
     * Returns this so registrations can be chained, for example new
     * StatsDispatcher(sdk).addListener(a).addListener(b).
     */
    public StatsDispatcher addListener(StatsReporter l) {
        synchronized (listeners) {
            listeners.add(l);
        }
        return this;
    }

    public void setUserId(String id) {
        userId = id;
    }

    /**
     * GetConnectionState is called inside the loop, once per listener, so each reporter receives a
     * freshly read value rather than one read before dispatch.
     */
    public void notifyInit(String keyHash) {
        Logger.debug("--- OnInit: " + keyHash);
        for (StatsReporter l: listeners) {
            l.trackEvent(userId, ads.GetConnectionState(), keyHash);
        }
    }

    public void notifyAuctionStarted(String adSlot, String type, String bidder) {
        Logger.debug("--- OnAuctionStarted: " + adSlot + " / " + bidder);
        for (StatsReporter l: listeners) {
            l.trackEvent(userId, ads.GetConnectionState(), adSlot, type, bidder);
        }
    }

    public void notifyAuctionCompleted(String adSlot, String type, String bidder, String reason) {
        Logger.debug("--- OnAuctionCompleted: " + adSlot + " / " + bidder + " / " + reason);
        for (StatsReporter l: listeners) {
            l.trackEvent(userId, ads.GetConnectionState(), adSlot, type, bidder, reason);
        }
    }

    public void notifyAuctionFailed(String adSlot, String type, String bidder) {
        Logger.debug("--- OnAuctionFailed: " + adSlot + " / " + bidder);
        for (StatsReporter l: listeners) {
            l.trackFailure(userId, ads.GetConnectionState(), adSlot, type, bidder);
        }
    }

    /**
     * Goes to the five-argument trackResult, which AwsStats records as auction.timeout.
     */
    public void notifyAuctionTimedout(String adSlot, String type, String bidder) {
        Logger.debug("--- OnAuctionTimedout: " + adSlot + " / " + bidder);
        for (StatsReporter l: listeners) {
            l.trackResult(userId, ads.GetConnectionState(), adSlot, type, bidder);
        }
    }

    public void notifyBidderFailed(String adSlot, String bidder, String reason) {
        Logger.debug("--- OnBidderFailed: " + adSlot + " / " + bidder + " / " + reason);
        for (StatsReporter l: listeners) {
            l.trackDetail(userId, ads.GetConnectionState(), adSlot, bidder, reason);
        }
    }

    public void notifyVideoRequest(String adSlot, String bidder) {
        Logger.debug("--- OnRequestVideo: " + adSlot + " / " + bidder);
        for (StatsReporter l: listeners) {
            l.trackEvent(userId, ads.GetConnectionState(), adSlot, bidder);
        }
    }

    /**
     * Goes to the six-argument trackFailure, which AwsStats records as video.completed.
     */
    public void notifyVideoRequestCompleted(String adSlot, String bidder, String adId, String fileId) {
        Logger.debug("--- OnRequestVideoCompleted: " + adSlot + " / " + bidder + " / " + adId + " / " + fileId);
        for (StatsReporter l: listeners) {
            l.trackFailure(userId, ads.GetConnectionState(), adSlot, bidder, adId, fileId);
        }
    }

    /**
     * Goes to the seven-argument trackEvent. The reason is passed on to reporters but left out of
     * the debug line.
     */
    public void notifyVideoRequestFailed(String adSlot, String bidder, String reason, String adId, String fileId) {
        Logger.debug("--- OnRequestVideoFailed: " + adSlot + " / " + bidder + " / " + adId + " / " + fileId);
        for (StatsReporter l: listeners) {
            l.trackEvent(userId, ads.GetConnectionState(), adSlot, bidder, reason, adId, fileId);
        }
    }

    /**
     * Goes to trackError, which AwsStats records as slot.onscreen and FirebaseStats as ad_prompt
     * and gi_prompt.
     */
    public void notifySlotOnScreen(String itemId, String adSlot, String bidder) {
        Logger.debug("--- OnSlotOnScreen: " + itemId + " / " + adSlot + " / " + bidder);
        for (StatsReporter l: listeners) {
            l.trackError(userId, ads.GetConnectionState(), itemId, adSlot, bidder);
        }
    }

    public void notifyVideoStarted(String itemId, String adSlot, String bidder, String adId, String fileId) {
        Logger.debug("--- OnVideoStarted: " + adSlot + " / " + bidder + " / " + adId + " / " + fileId);
        for (StatsReporter l: listeners) {
            l.trackFailure(userId, ads.GetConnectionState(), itemId, adSlot, bidder, adId, fileId);
        }
    }

    public void notifyVideoFinished(String itemId, String adSlot, String bidder, boolean success, boolean clicked, String adId, String fileId, String impressionId) {
        Logger.debug("--- OnVideoFinished: " + adSlot + " / " + bidder + " / " + success + " / " + clicked + " / " + adId + " / " + fileId + " / " + impressionId);
        for (StatsReporter l: listeners) {
            l.trackEventFull(userId, ads.GetConnectionState(), itemId, adSlot, bidder, success, clicked, adId, fileId, impressionId);
        }
    }

    /**
     * Passes no user id; trackCounts takes only the connection state and the six counts, in the
     * same order.
     */
    public void notifyLogGIResult(int giCnt, int organicCnt, int totalCnt, int lifetimeCnt, int wonCnt, int lostCnt) {
        Logger.debug("--- OnLogGIResult: " + giCnt + " / " + organicCnt + " / " + totalCnt + " / " + lifetimeCnt + " / " + wonCnt + " / " + lostCnt);
        for (StatsReporter l: listeners) {
            l.trackCounts(ads.GetConnectionState(), giCnt, organicCnt, totalCnt, lifetimeCnt, wonCnt, lostCnt);
        }
    }

    /**
     * Goes to track, which in AwsStats pauses the session and submits the recorded events.
     */
    public void notifyPause() {
        Logger.debug("--- OnPause");
        for (StatsReporter l: listeners) {
            l.track(ads.GetConnectionState());
        }
    }

    public void notifyResume() {
        Logger.debug("--- OnResume");
        for (StatsReporter l: listeners) {
            l.trackLevel(ads.GetConnectionState());
        }
    }

    /**
     * Unlike the other notify methods, this one holds the listeners lock while dispatching, so
     * addListener waits until every reporter has returned.
     */
    public void notifyPrerollPlayed(String places) {
        Logger.debug("--- OnPrerollPlayed: " + places);
        synchronized (listeners) {
            for (StatsReporter l : listeners) {
                l.trackFailure(userId, ads.GetConnectionState(), places);
            }
        }
    }

    /**
     * Goes to the four-argument trackFailure, which AwsStats records as insentive.shown.
     */
    public void notifyInsentiveShown(String adId, String adFid) {
        Logger.debug("--- OnInsentiveShown: " + adId + " / " + adFid);
        for (StatsReporter l: listeners) {
            l.trackFailure(userId, ads.GetConnectionState(), adId, adFid);
        }
    }

    public void notifyItemUsed(String gameSlot) {
        Logger.debug("--- OnItemUsed: " + gameSlot);
        for (StatsReporter l: listeners) {
            l.trackResult(userId, ads.GetConnectionState(), gameSlot);
        }
    }

    public void notifyImpressionConfirm(String impressionId, String custom0, String custom1, String custom2, int confirmed) {
        Logger.debug("--- OnImpressionConfirm: " + impressionId + " / " + custom0 + " / " + custom1 + " / " + custom2 + " / " + confirmed);
        for (StatsReporter l: listeners) {
            l.trackEvent(userId, ads.GetConnectionState(), impressionId, custom0, custom1, custom2, confirmed);
        }
    }

    /**
     * Compares each listener against excludedListeners by reference; a match gets nothing, and
     * every other listener gets trackAdsEvent. For example, with listeners A and B and only B
     * excluded, only A receives the event.
     */
    public void sendQueuedEvent(AdsEvent event) {
        Logger.debug("--- Sending queued event: " + event.mEventName);
        for (StatsReporter l: listeners) {
            boolean excluded = false;
            for (StatsReporter excludedListener: excludedListeners) {
                if (l == excludedListener) {
                    excluded = true;
                    break;
                }
            }
            if (!excluded) l.trackAdsEvent(userId, event);
        }
    }

    /**
     * Sends to every listener with no exclusion check, unlike sendQueuedEvent.
     */
    public void sendCustomEvent(AdsEvent event) {
        Logger.debug("--- Sending custom event: " + event.mEventName);
        for (StatsReporter l: listeners) {
            l.trackAdsEvent(userId, event);
        }
    }


}
