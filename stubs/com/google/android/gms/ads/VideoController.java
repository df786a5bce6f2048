// Stand-in for the Google Mobile Ads SDK's VideoController: tells whether a native ad carries video.
package com.google.android.gms.ads;

public final class VideoController {
    private final boolean videoContent;

    VideoController(boolean videoContent) {
        this.videoContent = videoContent;
    }

    public boolean hasVideoContent() {
        return videoContent;
    }
}
