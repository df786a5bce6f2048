// Stand-in for the Vungle Publisher SDK's VunglePub: init, placement loads and plays, reported to the event listeners without network or UI.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdConfig globalAdConfig = new AdConfig();
    /** Placements given to the last init; only these can be loaded. */
    private final Set<String> placements = new HashSet<>();
    /** Placements loaded and not yet played. */
    private final Set<String> playable = new HashSet<>();
    private boolean initialized;
    private int initCount;
    private List<VungleAdEventListener> listeners = new ArrayList<>();

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return instance;
    }

    /**
     * Starts afresh with the given app id and placements (empty ids are ignored). A null context,
     * an empty app id or no non-empty placement reports onFailure and returns false; otherwise
     * onSuccess is posted (the SDK counts as initialised from then on) and true is returned.
     */
    public synchronized boolean init(Context context, String appId, String[] placementIds, final VungleInitListener listener) {
        final int generation = ++initCount;
        initialized = false;
        placements.clear();
        playable.clear();
        if (placementIds != null) {
            for (String id : placementIds) {
                if (id != null && !id.isEmpty()) {
                    placements.add(id);
                }
            }
        }
        if (context == null || appId == null || appId.isEmpty() || placements.isEmpty()) {
            placements.clear();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(new IllegalArgumentException("Vungle init failed: empty app id or no placements"));
                }
            });
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (VunglePub.this) {
                    // A later init call supersedes this one.
                    if (generation != initCount) {
                        return;
                    }
                    initialized = true;
                }
                listener.onSuccess();
            }
        });
        return true;
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public synchronized void clearAndSetEventListeners(VungleAdEventListener... eventListeners) {
        listeners = new ArrayList<>(Arrays.asList(eventListeners));
    }

    /**
     * A non-empty placement given to init, once initialised, becomes playable and
     * onAdAvailabilityUpdate(placement, true) is posted; otherwise onAdAvailabilityUpdate(placement, false).
     */
    public void loadAd(final String placementId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean available;
                synchronized (VunglePub.this) {
                    available = initialized && placementId != null && placements.contains(placementId);
                    if (available) {
                        playable.add(placementId);
                    }
                }
                for (VungleAdEventListener l : currentListeners()) {
                    l.onAdAvailabilityUpdate(placementId, available);
                }
            }
        });
    }

    public synchronized boolean isAdPlayable(String placementId) {
        return playable.contains(placementId);
    }

    /**
     * Plays a playable placement: it stops being playable at once, then onAdStart and
     * onAdEnd(placement, completed true, clicked false) are posted. Otherwise onUnableToPlayAd.
     */
    public void playAd(final String placementId, AdConfig adConfig) {
        final boolean canPlay;
        synchronized (this) {
            canPlay = initialized && playable.remove(placementId);
        }
        if (!canPlay) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (VungleAdEventListener l : currentListeners()) {
                        l.onUnableToPlayAd(placementId, "Ad is not playable for placement " + placementId);
                    }
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VungleAdEventListener l : currentListeners()) {
                    l.onAdStart(placementId);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VungleAdEventListener l : currentListeners()) {
                    l.onAdEnd(placementId, true, false);
                }
            }
        });
    }

    private synchronized List<VungleAdEventListener> currentListeners() {
        return new ArrayList<>(listeners);
    }
}
