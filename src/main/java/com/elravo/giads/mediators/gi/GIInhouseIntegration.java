/*
 * Acts as the ads host for the in-house network. It owns one BidCache loader and asks it to
 * prepare whenever the host is made visible, or goes through pause, resume or destroy, while the
 * loader is not ready. It hands out a new GiBidder for rewarded slots. It also keeps a per-request
 * show count for the current day in the shared preferences file: recordShow and getShowCount both
 * run resetDailyShows before touching a count. Most other host callbacks do nothing.
 */
package com.elravo.giads.mediators.gi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsSlot;
import com.elravo.giads.timers.AdPlacementStrategy;
import com.elravo.giads.utils.LoadStatus;
import com.elravo.giads.utils.Logger;

import java.util.Calendar;
import java.util.Map;

public class GIInhouseIntegration implements AdsHost {
    /**
     * Created once in the constructor with this integration as its owner and kept for the host's
     * whole life; the displayer reads it through getLoader.
     */
    private BidCache loader;
    private Activity activity;
    private String adId;
    private GIAds ads;
    private LoadStatus videoState;

    public GIInhouseIntegration(Activity activity, String id, GIAds ads) {
        this.adId = id;
        this.activity = activity;
        this.videoState = LoadStatus.HAS_VIDEO;
        this.ads = ads;
        loader = new BidCache(this);
        // At construction the GI_INHOUSE placement strategy is registered under AdsConfig.timerTag
        // with the ads object's timers.
        this.ads.GetTimers().RegisterPlacement(AdsConfig.timerTag, AdPlacementStrategy.GI_INHOUSE, null);
    }

    public String getAdId() {
        return adId;
    }

    public GIAds getAds() {
        return ads;
    }

    /**
     * Today as year * 1000 + day of the year, so the same day number of a later month is a new day.
     */
    public int getToday() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Zeroes every "gi_shows_" counter when the stored day differs from today. The default of 0
     * never equals a day, so the first call always resets. Failures are silently ignored.
     */
    void resetDailyShows() {
        try {
            SharedPreferences preferences = activity.getSharedPreferences(AdsConfig.sharedFile, Context.MODE_PRIVATE);
            if (preferences.getInt("gi_show_day", 0) != getToday()) {
                Logger.debug("Should clear view cache");

                SharedPreferences.Editor editor = preferences.edit();

                // Each key with this prefix is overwritten with the int 0 whatever its stored
                // type; keys without it are left alone.
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    if (entry.getKey().startsWith("gi_shows_")) {
                        editor.putInt(entry.getKey(), 0);
                    }
                }
                // Storing today's number makes later calls on the same day skip the reset.
                editor.putInt("gi_show_day", getToday());
                editor.commit();
                Logger.debug("Cleared views");
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Returns today's count for one request, or 0 when none is stored or reading fails. Because
     * the daily reset runs first, a count left from an earlier day reads as 0.
     */
    int getShowCount(String request) {
        int shows = 0;
        resetDailyShows();
        try {
            SharedPreferences preferences = activity.getSharedPreferences(AdsConfig.sharedFile, Context.MODE_PRIVATE);
            shows = preferences.getInt("gi_shows_" + request, 0);
        } catch (Exception ex) {
            Logger.warning("Failed to load wins: " + ex.getMessage());
        }
        return shows;
    }

    /**
     * Adds one show for the request after the daily reset: a stored 2 from today becomes 3, while
     * a stored 2 from yesterday is zeroed first and becomes 1.
     */
    void recordShow(String request) {

        resetDailyShows();

        try {
            SharedPreferences preferences = activity.getSharedPreferences(AdsConfig.sharedFile, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            int shows = preferences.getInt("gi_shows_" + request, 0);
            editor.putInt("gi_shows_" + request, shows + 1);
            editor.putInt("gi_show_day", getToday());
            editor.commit();
        } catch (Exception ex) {
            Logger.warning("Failed to save wins: " + ex.getMessage());
        }
    }

    @Override
    public String getUserId() {
        // The user id is the ad id given to the constructor, and setUserId ignores its argument.
        return adId;
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void setMuted(boolean muted) {
    }

    @Override
    public void onAdEvent(int eventId) {

    }

    @Override
    public void requestAd(String tag) {
    }

    @Override
    public AdsBidder getRewardedSlot(AdsSlot slot) {
        // Each call returns a new GiBidder for the ad id; the slot argument is not used.
        return new GiBidder(adId);
    }

    @Override
    public void setVisible(boolean state) {
        // The loader is enabled or disabled first. Only when the host becomes visible does it
        // start preparing, and only if it is not already ready.
        loader.setEnabled(state);
        if (state) {
            if (!loader.isReady()) {
                loader.prepareCache();
            }
        }
    }

    @Override
    public void showInterstitial(AdsSlotInterstitial slot, AdsInterstitialType auction) {

    }

    @Override
    public void onPause() {
        // Pause, resume and destroy all act the same: they start preparing the loader when it is
        // not ready.
        if (!loader.isReady()) {
            loader.prepareCache();
        }
    }

    @Override
    public void onResume() {
        if (!loader.isReady()) {
            loader.prepareCache();
        }
    }

    @Override
    public void onDestroy() {
        if (!loader.isReady()) {
            loader.prepareCache();
        }
    }

    public BidCache getLoader() {
        return loader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
