// Stand-in for the Facebook Audience Network SDK's AdChoicesView: a plain layout marking the native ad's AdChoices spot.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setContentDescription("AdChoices");
    }
}
