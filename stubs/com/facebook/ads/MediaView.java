// Stand-in for the Facebook Audience Network SDK's MediaView: a plain layout that names the native ad it shows.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    /** Describes the view with the ad's title (null for an unloaded or absent ad). */
    public void setNativeAd(NativeAd nativeAd) {
        setContentDescription(nativeAd != null ? nativeAd.getAdTitle() : null);
    }
}
