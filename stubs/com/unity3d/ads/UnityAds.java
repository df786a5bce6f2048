// Stand-in for the Unity Ads SDK's UnityAds: initialize, placement readiness and show, reported to the listener without network or UI.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum PlacementState {
        READY,
        NOT_AVAILABLE
    }

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INVALID_ARGUMENT,
        SHOW_ERROR
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Game id of the last initialize with a non-empty id; null before that. */
    private static String gameId;
    private static IUnityAdsExtendedListener listener;
    /** Placements whose readiness has been announced to the listener. */
    private static final Set<String> announced = new HashSet<>();
    /** Placements being shown (not ready until their show finishes). */
    private static final Set<String> showing = new HashSet<>();

    private UnityAds() {
    }

    /**
     * Stores the listener and starts afresh. A null activity or an empty game id reports
     * onUnityAdsError(INVALID_ARGUMENT) and leaves the SDK uninitialised.
     */
    public static synchronized void initialize(Activity activity, String gameId, IUnityAdsExtendedListener listener, boolean testMode) {
        UnityAds.listener = listener;
        UnityAds.gameId = null;
        announced.clear();
        showing.clear();
        if (activity == null || gameId == null || gameId.isEmpty()) {
            postError(listener, UnityAdsError.INVALID_ARGUMENT, "Unity Ads init failed: empty game id or no activity");
            return;
        }
        UnityAds.gameId = gameId;
    }

    /**
     * True for a non-empty placement once initialised, except while it is being shown. The first
     * time a placement reads ready, onUnityAdsPlacementStateChanged(NOT_AVAILABLE, READY) and
     * onUnityAdsReady are posted for it.
     */
    public static synchronized boolean isReady(String placementId) {
        if (gameId == null || placementId == null || placementId.isEmpty() || showing.contains(placementId)) {
            return false;
        }
        if (announced.add(placementId)) {
            final IUnityAdsExtendedListener l = listener;
            final String placement = placementId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        l.onUnityAdsPlacementStateChanged(placement, PlacementState.NOT_AVAILABLE, PlacementState.READY);
                        l.onUnityAdsReady(placement);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Shows a ready placement: posts onUnityAdsStart, then onUnityAdsFinish(COMPLETED), after which
     * the placement is ready again (onUnityAdsReady). A placement that is not ready (or no SDK init,
     * or no activity) gets onUnityAdsError followed by onUnityAdsFinish(ERROR).
     */
    public static synchronized void show(Activity activity, final String placementId) {
        final IUnityAdsExtendedListener l = listener;
        if (gameId == null) {
            postShowError(l, placementId, UnityAdsError.NOT_INITIALIZED, "Unity Ads show failed: not initialized");
            return;
        }
        if (activity == null) {
            postShowError(l, placementId, UnityAdsError.INVALID_ARGUMENT, "Unity Ads show failed: no activity");
            return;
        }
        if (!isReady(placementId)) {
            postShowError(l, placementId, UnityAdsError.SHOW_ERROR, "Unity Ads show failed: placement " + placementId + " is not ready");
            return;
        }
        showing.add(placementId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onUnityAdsStart(placementId);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (UnityAds.class) {
                    showing.remove(placementId);
                }
                if (l != null) {
                    l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                    l.onUnityAdsReady(placementId);
                }
            }
        });
    }

    private static void postError(final IUnityAdsExtendedListener l, final UnityAdsError error, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onUnityAdsError(error, message);
                }
            }
        });
    }

    private static void postShowError(final IUnityAdsExtendedListener l, final String placementId, final UnityAdsError error, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onUnityAdsError(error, message);
                    l.onUnityAdsFinish(placementId, FinishState.ERROR);
                }
            }
        });
    }
}
