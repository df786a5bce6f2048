// Stand-in for the HyprMX SDK's HyprMXPresentation: prepares an offer and "shows" it in place, without network or activity.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OnOffersAvailableResponseListener;

import java.util.Collections;

public class HyprMXPresentation {
    private static final int ERROR_NOT_INITIALIZED = 1;
    private static final int ERROR_INVALID_IDS = 2;

    private static int offerCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Offer ready to show; null until prepare succeeds and again after a show. */
    private volatile Offer preparedOffer;

    public HyprMXPresentation() {
    }

    /**
     * Posts onError when HyprMXHelper.getInstance was not called or was given an empty
     * distributor, property or user id; otherwise an offer becomes ready and onOffersAvailable is
     * posted with it.
     */
    public void prepare(final OnOffersAvailableResponseListener listener) {
        final HyprMXHelper helper = HyprMXHelper.current();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helper == null) {
                    listener.onError(ERROR_NOT_INITIALIZED, new IllegalStateException("HyprMX is not initialized"));
                    return;
                }
                if (!helper.hasValidIds()) {
                    listener.onError(ERROR_INVALID_IDS, new IllegalArgumentException("Empty distributor, property or user id"));
                    return;
                }
                Offer offer;
                synchronized (HyprMXPresentation.class) {
                    offer = new Offer(helper.getPropertyId() + "-offer-" + (++offerCount));
                }
                preparedOffer = offer;
                listener.onOffersAvailable(new OffersAvailableResponse(Collections.singletonList(offer)));
            }
        });
    }

    /**
     * Plays the prepared offer to completion in place of starting the offer activity; the
     * presentation then has no offer until prepared again. The outcome (completed, or no content
     * when nothing was prepared) reaches the listener given to HyprMXHelper.processActivityResult
     * for this activity.
     */
    public void show(Activity activity) {
        Offer offer = preparedOffer;
        preparedOffer = null;
        HyprMXHelper.offerShown(activity, offer);
    }
}
