// Stand-in for the AdColony SDK's AdColony entry point: configure, app options, zone requests and the global reward listener, without network.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class AdColony {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** App id and zones of the last successful configure; null before that. */
    private static String appId;
    private static List<String> zoneIds;
    private static AdColonyAppOptions appOptions;
    private static AdColonyRewardListener rewardListener;

    /**
     * Succeeds for an activity and a non-empty app id; only the zones given here can be requested.
     * A failed configure leaves the SDK unconfigured.
     */
    public static synchronized boolean configure(Activity activity, String appId, String... zoneIds) {
        if (activity == null || appId == null || appId.isEmpty()) {
            AdColony.appId = null;
            AdColony.zoneIds = null;
            return false;
        }
        AdColony.appId = appId;
        AdColony.zoneIds = Arrays.asList(zoneIds);
        if (appOptions == null) {
            appOptions = new AdColonyAppOptions();
        }
        return true;
    }

    public static synchronized AdColonyAppOptions getAppOptions() {
        if (appOptions == null) {
            appOptions = new AdColonyAppOptions();
        }
        return appOptions;
    }

    public static synchronized boolean setAppOptions(AdColonyAppOptions options) {
        if (options == null) {
            return false;
        }
        appOptions = options;
        return true;
    }

    public static synchronized boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    static synchronized AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    /**
     * Fills the request (onRequestFilled with a new interstitial) for a non-empty zone id given to
     * configure; otherwise (empty zone, unknown zone, not configured) reports onRequestNotFilled.
     */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        if (listener == null) {
            return false;
        }
        final boolean filled;
        synchronized (AdColony.class) {
            filled = appId != null && zoneId != null && !zoneId.isEmpty() && zoneIds.contains(zoneId);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone());
                }
            }
        });
        return true;
    }
}
