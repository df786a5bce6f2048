// Stand-in for the HyprMX SDK's OnOffersAvailableResponseListener: outcome of HyprMXPresentation.prepare.
package com.hyprmx.android.sdk.utility;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;

public interface OnOffersAvailableResponseListener {
    void onOffersAvailable(OffersAvailableResponse response);

    void onNoOffersAvailable(OffersAvailableResponse response);

    void onError(int code, Exception exception);
}
