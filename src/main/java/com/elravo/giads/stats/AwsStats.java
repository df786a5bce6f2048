/*
 * Sends the SDK's lifecycle, auction, video and custom events to Amazon Mobile Analytics through
 * one MobileAnalyticsManager that the constructor creates. Each tracking method builds a named
 * event and records it on the event client. String attributes carry the user, slot, bidder and ad
 * identifiers, and numeric metrics carry the connection state and counters. Recorded events stay
 * with the event client until track pauses the session and calls submitEvents; trackLevel resumes
 * the session. Every method catches any exception and logs it, so a failed setup or a bad argument
 * drops that event instead of reaching the caller.
 */
package com.elravo.giads.stats;

import android.content.Context;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.giads.utils.Logger;

public class AwsStats implements StatsReporter {
    /**
     * Stays null when getOrCreateInstance throws. The event methods then throw a
     * NullPointerException on their first call, which their own catch logs, while track and
     * trackLevel check for null and do nothing.
     */
    private MobileAnalyticsManager analyticsManager;
    private final String customerPrefix = "cust.";

    /**
     * Gets or creates the manager for this app id and identity pool. A failure is logged at error
     * level and leaves analyticsManager null instead of being rethrown, so construction still
     * completes.
     */
    public AwsStats(Context androidContext, String appId, String identityPoolId) {
        try {
            analyticsManager = MobileAnalyticsManager.getOrCreateInstance(androidContext, appId, identityPoolId);
            Logger.debug("AWS inited");
        } catch (Exception e) {
            Logger.error("Failed to init AWS stats: " + e.getMessage());
        }
    }

    /**
     * Records "init" with the user id and key hash as attributes and the connection state as a
     * metric. The int connection is cast to double because withMetric takes a numeric double
     * value, and every fixed event below does the same.
     */
    @Override
    public void trackEvent(String userId, int connection, String keyHash) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("init")
                    .withAttribute("user_id", userId)
                    .withAttribute("key_hash", keyHash)
                    .withMetric("connection", (double) connection);
            // Creating the event does not deliver it; recordEvent hands it to the event client,
            // and submitEvents in track sends what has been recorded.
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("init");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "auction.start". The single bidder string goes out under the plural name "bidders",
     * and type goes out as "a_type".
     */
    @Override
    public void trackEvent(String userId, int connection, String adSlot, String type, String bidder) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("auction.start")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("a_type", type)
                    .withAttribute("bidders", bidder)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: auction.start");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "auction.finish" with the same attributes as auction.start, plus the reason value
     * sent under the attribute name "winner".
     */
    @Override
    public void trackEvent(String userId, int connection, String adSlot, String type, String bidder, String reason) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("auction.finish")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("a_type", type)
                    .withAttribute("bidders", bidder)
                    .withAttribute("winner", reason)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: auction.finish");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "auction.fail" with the same slot, type and bidders attributes as auction.start.
     */
    @Override
    public void trackFailure(String userId, int connection, String adSlot, String type, String bidder) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("auction.fail")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("a_type", type)
                    .withAttribute("bidders", bidder)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: auction.fail");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "auction.timeout" with the slot, type and bidders attributes and the connection
     * metric.
     */
    @Override
    public void trackResult(String userId, int connection, String adSlot, String type, String bidder) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("auction.timeout")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("a_type", type)
                    .withAttribute("bidders", bidder)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: auction.timeout");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "bidder.failed" for one bidder, using the singular "bidder" attribute name together
     * with the reason it failed.
     */
    @Override
    public void trackDetail(String userId, int connection, String adSlot, String bidder, String reason) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("bidder.failed")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("bidder", bidder)
                    .withAttribute("reason", reason)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: bidder.failed");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "video.request" for one ad slot and bidder.
     */
    @Override
    public void trackEvent(String userId, int connection, String adSlot, String bidder) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("video.request")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("bidder", bidder)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: video.request");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "video.completed"; the ad id goes out as "adid" and the file id as "fid", the same
     * names the later video events use.
     */
    @Override
    public void trackFailure(String userId, int connection, String adSlot, String bidder, String adId, String fileId) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("video.completed")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("bidder", bidder)
                    .withAttribute("adid", adId)
                    .withAttribute("fid", fileId)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: video.completed");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "video.failed". The reason is read for its length before the event is built, so a
     * null reason throws here, the exception is caught, and nothing is recorded.
     */
    @Override
    public void trackEvent(String userId, int connection, String adSlot, String bidder, String reason, String adId, String fileId) {
        try {
            // Long failure reasons are cut down before being sent as an attribute
            if (reason.length() >= 199) {
                // A reason of 199 characters or more keeps only its first 197. For example, a
                // 250-character reason is sent as 197 characters, while a 198-character reason is
                // sent unchanged.
                reason = reason.substring(0, 197);
            }
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("video.failed")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("reason", reason)
                    .withAttribute("bidder", bidder)
                    .withAttribute("adid", adId)
                    .withAttribute("fid", fileId)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: video.failed");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "video.started". itemId goes out as "gameslot" next to the ad slot id, so both the
     * game-side and ad-side slot are attached.
     */
    @Override
    public void trackFailure(String userId, int connection, String itemId, String adSlot, String bidder, String adId, String fileId) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("video.started")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("gameslot", itemId)
                    .withAttribute("bidder", bidder)
                    .withAttribute("adid", adId)
                    .withAttribute("fid", fileId)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: video.started");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "video.finish" with seven string attributes, including the impression id as "impid".
     * The success and clicked flags become metrics of 1.0 or 0.0; for example, success=true and
     * clicked=false give success 1.0 and clicked 0.0.
     */
    @Override
    public void trackEventFull(String userId, int connection, String itemId, String adSlot, String bidder, boolean success, boolean clicked, String adId, String fileId, String impressionId) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("video.finish")
                    .withAttribute("user_id", userId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("bidder", bidder)
                    .withAttribute("gameslot", itemId)
                    .withAttribute("adid", adId)
                    .withAttribute("fid", fileId)
                    .withAttribute("impid", impressionId)
                    .withMetric("success", success ? 1.0 : 0.0)
                    .withMetric("clicked", clicked ? 1.0 : 0.0)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: video.finish");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "gi.result" with no user id attribute. The counts go out under other names:
     * giCnt as "gi", organicCnt as "organic", totalCnt as "days", lifetimeCnt as "cents", wonCnt as
     * "won" and lostCnt as "lost".
     */
    @Override
    public void trackCounts(int connection, int giCnt,
                            int organicCnt,
                            int totalCnt,
                            int lifetimeCnt,
                            int wonCnt,
                            int lostCnt) {
        try {
            // Among this class's fixed events, this is the one with no attributes at all, not even
            // user_id; every value, including the connection, is a metric.
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("gi.result")
                    .withMetric("gi", (double) giCnt)
                    .withMetric("organic", (double) organicCnt)
                    .withMetric("days", (double) totalCnt)
                    .withMetric("cents", (double) lifetimeCnt)
                    .withMetric("won", (double) wonCnt)
                    .withMetric("lost", (double) lostCnt)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: gi.result");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "slot.onscreen" with the user, the game slot as "gameslot", the ad slot and the
     * bidder.
     */
    @Override
    public void trackError(String userId, int connection, String itemId, String adSlot, String bidder) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("slot.onscreen")
                    .withAttribute("user_id", userId)
                    .withAttribute("gameslot", itemId)
                    .withAttribute("slot_id", adSlot)
                    .withAttribute("bidder", bidder)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: slot.onscreen");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Pauses the analytics session first and then submits the recorded events. Both steps are
     * skipped when the manager is null, so that case logs no error.
     */
    @Override
    public void track(int connection) {
        try {
            if (analyticsManager != null) {
                analyticsManager.getSessionClient().pauseSession();
                analyticsManager.getEventClient().submitEvents();
                Logger.debug("AWS: pause, submit");
            }
        } catch (Exception e) {
            Logger.error("Failed to pause AWS stats: " + e.getMessage());
        }
    }

    /**
     * Resumes the session that track paused; it does nothing when the manager is null.
     */
    @Override
    public void trackLevel(int connection) {
        try {
            if (analyticsManager != null) {
                analyticsManager.getSessionClient().resumeSession();
            }
        } catch (Exception e) {
            Logger.error("Failed to resume AWS stats: " + e.getMessage());
            Logger.debug("AWS: resume");
        }
    }

    /**
     * Records "preroll"; the adSlot argument is sent under the attribute name "preroll", not
     * "slot_id".
     */
    @Override
    public void trackFailure(String userId, int connection, String adSlot) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("preroll")
                    .withAttribute("user_id", userId)
                    .withAttribute("preroll", adSlot)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: preroll");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "insentive.shown" with the ad id as "adid" and the file id as "fid".
     */
    @Override
    public void trackFailure(String userId, int connection, String adId, String adFid) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("insentive.shown")
                    .withAttribute("user_id", userId)
                    .withAttribute("adid", adId)
                    .withAttribute("fid", adFid)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: insentive.shown");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "item.used" with the game slot as "gameslot".
     */
    @Override
    public void trackResult(String userId, int connection, String gameSlot) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("item.used")
                    .withAttribute("user_id", userId)
                    .withAttribute("gameslot", gameSlot)
                    .withMetric("connection", (double) connection);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: item.used");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Builds an event named by adsEvent.mEventName and adds user_id first, then each attribute and
     * each metric in list order, logging each at debug level. No connection metric is added. A
     * null adsEvent or a null list throws inside the try, so nothing is recorded for it.
     */
    @Override
    public void trackAdsEvent(String userId, AdsEvent adsEvent) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent(adsEvent.mEventName);
            Logger.debug("AWS: custom event: " + adsEvent.mEventName);
            event.withAttribute("user_id", userId);
            for (AdsEvent.Attribute attribute : adsEvent.mAttributes) {
                event.withAttribute(attribute.name, attribute.value);
                Logger.debug(attribute.name + "=" + attribute.value);
            }
            for (AdsEvent.Metric m : adsEvent.mMetrics) {
                event.withMetric(m.name, m.value);
                Logger.debug(m.name + "=" + m.value);
            }
            analyticsManager.getEventClient().recordEvent(event);
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Records "confirm" with the impression id and three custom strings sent as c0, c1 and c2.
     * confirmed is sent as the "success" metric cast straight to double, so 1 becomes 1.0 and any
     * other int passes through with its value.
     */
    @Override
    public void trackEvent(String userId, int connection, String impressionId, String custom0, String custom1, String custom2, int confirmed) {
        try {
            AnalyticsEvent event = analyticsManager.getEventClient().createEvent("confirm")
                    .withAttribute("user_id", userId)
                    .withAttribute("impression_id", impressionId)
                    .withAttribute("c0", custom0)
                    .withAttribute("c1", custom1)
                    .withAttribute("c2", custom2)
                    .withMetric("connection", (double) connection)
                    .withMetric("success", (double) confirmed);
            analyticsManager.getEventClient().recordEvent(event);
            Logger.debug("AWS: item.used");
        } catch (Exception e) {
            Logger.error("Failed AWS event: " + e.getMessage());
        }
    }

}
