/*
 * Reports part of the SDK's events to Firebase Analytics through the instance fetched for the
 * given Activity. Only four callbacks send anything: video start, video finish, slot on screen and
 * item used; the other interface methods have empty bodies. Each sending method sets the Firebase
 * user id, then logs a named event with a Bundle of string parameters. Any exception is caught and
 * logged at debug level.
 */
package com.elravo.giads.stats;

import android.app.Activity;
import android.os.Bundle;

import com.elravo.giads.utils.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseStats  implements StatsReporter {
    /**
     * Null if getInstance throws. Each sending method then fails at setUserId, and the
     * NullPointerException is caught and logged.
     */
    private FirebaseAnalytics firebase;
    private Activity activity;

    /**
     * A failure to get the instance is logged at debug level, not error, and the constructor still
     * returns normally.
     */
    public FirebaseStats(Activity activity) {
        this.activity = activity;
        try {
            firebase = FirebaseAnalytics.getInstance(activity);
            Logger.debug("Firebase inited");
        } catch (Exception e) {
            Logger.debug("Firebase failed to init: " + e.getMessage());
        }
    }

    /**
     * Empty, so init events are not sent to Firebase; the other empty overrides below likewise
     * send nothing for their events.
     */
    @Override
    public void trackEvent(String userId, int connection, String keyHash) {

    }

    @Override
    public void trackEvent(String userId, int connection, String adSlot, String type, String bidder) {

    }

    @Override
    public void trackEvent(String userId, int connection, String adSlot, String type, String bidder, String reason) {

    }

    @Override
    public void trackFailure(String userId, int connection, String adSlot, String type, String bidder) {

    }

    @Override
    public void trackResult(String userId, int connection, String adSlot, String type, String bidder) {

    }

    @Override
    public void trackDetail(String userId, int connection, String adSlot, String bidder, String reason) {

    }

    @Override
    public void trackEvent(String userId, int connection, String adSlot, String bidder) {

    }

    @Override
    public void trackFailure(String userId, int connection, String adSlot, String bidder, String adId, String fileId) {

    }

    @Override
    public void trackEvent(String userId, int connection, String adSlot, String bidder, String reason, String adId, String fileId) {

    }

    /**
     * Logs "gi_impression" when a video starts. The bidder goes out as "net" and the ad slot as
     * "slot", names that differ from the ones AwsStats uses for the same values.
     */
    @Override
    public void trackFailure(String userId, int connection, String itemId, String adSlot, String bidder, String adId, String fileId) {
        try {
            firebase.setUserId(userId);
            Bundle bundle = new Bundle();
            bundle.putString("gameslot", itemId);
            bundle.putString("slot", adSlot);
            bundle.putString("net", bidder);
            bundle.putString("adid", adId);
            bundle.putString("fid", fileId);
            firebase.logEvent("gi_impression", bundle);
            Logger.debug("Firebase: gi_impression");
        } catch (Exception e) {
            Logger.debug("Firebase: failed: " + e.getMessage());
        }
    }

    /**
     * Logs "gi_reward" only when success is true; when it is false, nothing is sent. The clicked
     * flag and impressionId are not put in the bundle.
     */
    @Override
    public void trackEventFull(String userId, int connection, String itemId, String adSlot, String bidder, boolean success, boolean clicked, String adId, String fileId, String impressionId) {
        if (success) {
            try {
                firebase.setUserId(userId);
                Bundle bundle = new Bundle();
                bundle.putString("gameslot", itemId);
                bundle.putString("slot", adSlot);
                bundle.putString("net", bidder);
                bundle.putString("adid", adId);
                bundle.putString("fid", fileId);
                firebase.logEvent("gi_reward", bundle);
                Logger.debug("Firebase: gi_reward");
            } catch (Exception e) {
                Logger.debug("Firebase: failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void trackCounts(int connection, int giCnt, int organicCnt, int totalCnt, int lifetimeCnt, int wonCnt, int lostCnt) {

    }

    /**
     * Logs one bundle of game slot and ad slot twice, first as "ad_prompt" and then as
     * "gi_prompt"; bidder is not included. If the first logEvent throws, the second one is
     * skipped.
     */
    @Override
    public void trackError(String userId, int connection, String itemId, String adSlot, String bidder) {
        try {
            firebase.setUserId(userId);
            Bundle bundle = new Bundle();
            bundle.putString("gameslot", itemId);
            bundle.putString("slot", adSlot);
            firebase.logEvent("ad_prompt", bundle);
            firebase.logEvent("gi_prompt", bundle);
            Logger.debug("Firebase: ad_prompt / gi_prompt");
        } catch (Exception e) {
            Logger.debug("Firebase: failed: " + e.getMessage());
        }
    }

    /**
     * Empty, so pause and resume notifications do not change anything in this reporter.
     */
    @Override
    public void track(int connection) {

    }

    @Override
    public void trackLevel(int connection) {

    }

    @Override
    public void trackFailure(String userId, int connection, String adSlot) {

    }

    @Override
    public void trackFailure(String userId, int connection, String adId, String fileId) {

    }

    /**
     * Logs "item_used" with the game slot as its only parameter, after setting the user id.
     */
    @Override
    public void trackResult(String userId, int connection, String gameSlot) {
        try {
            firebase.setUserId(userId);
            Bundle bundle = new Bundle();
            bundle.putString("gameslot", gameSlot);
            firebase.logEvent("item_used", bundle);
            Logger.debug("Firebase: item_usedt");
        } catch (Exception e) {
            Logger.debug("Firebase: failed: " + e.getMessage());
        }
    }

    @Override
    public void trackAdsEvent(String userId, AdsEvent adsEvent) {

    }

    @Override
    public void trackEvent(String userId, int connection, String impressionId, String custom0, String custom1, String custom2, int confirmed) {

    }
}
