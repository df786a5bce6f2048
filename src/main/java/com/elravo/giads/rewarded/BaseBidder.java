package com.elravo.giads.rewarded;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.utils.Logger;

import java.util.Calendar;

/**
 * Keeps a win count per day in shared preferences, with keys prefixed by keyPrefix. For example,
 * prefix "x" uses "xgi_wins" and "xgi_wins_day".
 */
public abstract class BaseBidder implements AdsBidder {
    private String keyPrefix;
    private int wins;
    private int winsDay;

    public BaseBidder(String keyPrefix){
        this.keyPrefix = keyPrefix;
    }

    /**
     * Today as year * 1000 + day of year; it dates the win count and the bidders' cached prices.
     */
    public int getToday() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }


    public synchronized void saveWins(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(AdsConfig.sharedFile, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(keyPrefix+"gi_wins", wins);
            editor.putInt(keyPrefix+"gi_wins_day", winsDay);

            editor.commit();

        } catch (Exception ex) {
            //Should ignore failure
            Logger.warning("Failed to save wins: " + ex.getMessage());
        }
    }
    public synchronized void loadWins(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(AdsConfig.sharedFile, Context.MODE_PRIVATE);
            wins = preferences.getInt(keyPrefix + "gi_wins", 0);
            winsDay = preferences.getInt(keyPrefix+"gi_wins_day", 0);

            // A new day is detected by year and day of the year. The stored default 0 never
            // matches, so a first load always starts at 0 wins. The reset is not written back
            // until saveWins runs.
            if(winsDay != getToday()){
                wins = 0;
                winsDay = getToday();
            }
        } catch (Exception ex) {
            //Should ignore failure
            Logger.warning("Failed to load wins: " + ex.getMessage());
        }
    }

    public int getWins() {
        return wins;
    }

    /**
     * Takes a Context and is separate from the no-argument onWon of AdsBidder. The count is raised
     * in memory even when saving fails.
     */
    public void onWon(Context context) {
        wins++;
        try {
            saveWins(context);
        } catch (Exception ex) {
            Logger.warning("Failed OnWon: " + ex.getMessage());
        }
    }
}
