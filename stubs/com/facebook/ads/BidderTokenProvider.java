// Stand-in for the Facebook Audience Network SDK's BidderTokenProvider: a token derived from the app's package.
package com.facebook.ads;

import android.content.Context;

public class BidderTokenProvider {

    private BidderTokenProvider() {
    }

    /** Returns "fb-bidder-token:" + the context's package name; throws for a null context. */
    public static String getBidderToken(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        return "fb-bidder-token:" + context.getPackageName();
    }
}
