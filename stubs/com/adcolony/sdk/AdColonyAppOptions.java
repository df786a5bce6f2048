// Stand-in for the AdColony SDK's AdColonyAppOptions: holds the requested ad orientation and user id.
package com.adcolony.sdk;

public class AdColonyAppOptions {
    private int requestedAdOrientation = 2;
    private String userId;

    AdColonyAppOptions() {
    }

    /** 0 portrait, 1 landscape, 2 all. */
    public AdColonyAppOptions setRequestedAdOrientation(int orientation) {
        requestedAdOrientation = orientation;
        return this;
    }

    public AdColonyAppOptions setUserID(String id) {
        userId = id;
        return this;
    }
}
