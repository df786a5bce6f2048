// Stand-in for the HyprMX SDK's OffersAvailableResponse: the offers a prepare found.
package com.hyprmx.android.sdk.api.data;

import java.util.ArrayList;
import java.util.List;

public class OffersAvailableResponse {
    private final List<Offer> offers;

    public OffersAvailableResponse(List<Offer> offers) {
        this.offers = new ArrayList<>(offers);
    }

    @Override
    public String toString() {
        return "OffersAvailableResponse" + offers;
    }
}
