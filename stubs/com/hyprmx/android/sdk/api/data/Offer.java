// Stand-in for the HyprMX SDK's Offer: an offer identified by an id.
package com.hyprmx.android.sdk.api.data;

public class Offer {
    private final String id;

    public Offer(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Offer(" + id + ")";
    }
}
