// Stand-in for the Facebook Audience Network SDK's NativeAd: loads content derived from its placement id, no network.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NativeAd extends LocalAd<AdListener> {

    /** An image of the ad, known by its URL. */
    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final List<View> registeredViews = new ArrayList<>();
    // Counts registrations, so an impression posted for an undone registration is dropped.
    private int registration;

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    /** Succeeds for a non-empty placement id (onAdLoaded), otherwise reports onError. */
    public void loadAd() {
        load(null);
    }

    public String getAdTitle() {
        return loaded ? "Ad for " + placementId : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdBody() {
        return loaded ? "Native ad for placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn More" : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image("https://example.com/fb-native/" + Uri.encode(placementId) + "/icon.png") : null;
    }

    /**
     * Binds a loaded ad to the views: each clickable reports onAdClicked, and one onLoggingImpression
     * follows. An unloaded ad reports onError instead.
     */
    public void registerViewForInteraction(View container, List<View> clickableViews) {
        if (!loaded) {
            postError("Ad not loaded");
            return;
        }
        unregisterView();
        if (clickableViews != null) {
            for (View view : clickableViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdClicked(NativeAd.this);
                                }
                            }
                        });
                    }
                });
                registeredViews.add(view);
            }
        }
        final int current = registration;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current == registration && listener != null) {
                    listener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    /** Removes the click listeners set by registerViewForInteraction; the ad stays loaded. */
    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
        registration++;
    }

    /** Shows the image without network: a colour derived from its URL, with the URL as description. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image == null || imageView == null) {
            return;
        }
        imageView.setImageDrawable(new ColorDrawable(0xFF000000 | image.getUrl().hashCode()));
        imageView.setContentDescription(image.getUrl());
    }
}
