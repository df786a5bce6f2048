// Stand-in for the HyprMX SDK's HyprMXHelper: holds the SDK ids and hands the outcome of a shown offer to the listener given to processActivityResult.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.api.data.Offer;

public class HyprMXHelper {
    public interface HyprMXListener {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static HyprMXHelper instance;

    /**
     * Outcome of the last show, waiting for the activity result it would have produced: the
     * activity it was shown on, and the offer played (null when there was nothing to show).
     */
    private static Activity resultActivity;
    private static Offer resultOffer;

    private final String distributorId;
    private final String propertyId;
    private final String userId;

    private HyprMXHelper(String distributorId, String propertyId, String userId) {
        this.distributorId = distributorId;
        this.propertyId = propertyId;
        this.userId = userId;
    }

    /** (Re)initialises the SDK with these ids; presentations prepared afterwards use them. */
    public static synchronized HyprMXHelper getInstance(Activity activity, String distributorId, String propertyId, String userId) {
        instance = new HyprMXHelper(distributorId, propertyId, userId);
        return instance;
    }

    static synchronized HyprMXHelper current() {
        return instance;
    }

    boolean hasValidIds() {
        return distributorId != null && !distributorId.isEmpty()
                && propertyId != null && !propertyId.isEmpty()
                && userId != null && !userId.isEmpty();
    }

    String getPropertyId() {
        return propertyId;
    }

    /** Called by HyprMXPresentation.show in place of starting the offer activity. */
    static synchronized void offerShown(Activity activity, Offer offer) {
        resultActivity = activity;
        resultOffer = offer;
    }

    /**
     * Delivers the outcome of the last offer shown on this activity, once: onOfferCompleted(offer)
     * for a played offer, onNoContentAvailable when the show had nothing to play. With no pending
     * show for this activity nothing is reported. Request and result codes are not checked, since no
     * offer activity was started: the first activity result after a show stands for the offer's.
     */
    public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, final HyprMXListener listener) {
        final Offer offer;
        synchronized (HyprMXHelper.class) {
            if (resultActivity == null || resultActivity != activity) {
                return;
            }
            offer = resultOffer;
            resultActivity = null;
            resultOffer = null;
        }
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (offer != null) {
                    listener.onOfferCompleted(offer);
                } else {
                    listener.onNoContentAvailable();
                }
            }
        });
    }
}
