// Stand-in for the Google Mobile Ads SDK's MediaView: a plain view where a native ad's video goes.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
