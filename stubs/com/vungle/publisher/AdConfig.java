// Stand-in for the Vungle Publisher SDK's AdConfig: holds the requested play orientation.
package com.vungle.publisher;

public class AdConfig {
    private Orientation orientation;

    AdConfig() {
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
