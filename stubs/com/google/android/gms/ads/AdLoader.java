// Stand-in for the Google Mobile Ads SDK's AdLoader: loads one native ad locally (no network),
// its assets derived from the ad unit id, and reports through the listeners given to its Builder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;
import java.util.List;

public final class AdLoader {
    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
    private final NativeContentAd.OnContentAdLoadedListener contentListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        installListener = builder.installListener;
        contentListener = builder.contentListener;
        adListener = builder.adListener;
    }

    /**
     * Serves an app-install ad or a content ad, whichever was asked for; when both were, an ad
     * unit id of even length gets an app-install ad and one of odd length a content ad.
     */
    public void loadAd(AdRequest request) {
        // Nothing goes over the network: the outcome is decided here and posted to the main
        // looper, and the request argument is ignored, whereas the real AdLoader fetches an ad
        // from Google's servers.
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (!MobileAds.isInitialized()) {
                    fail(MobileAds.ERROR_CODE_INTERNAL_ERROR);
                } else if (adUnitId == null || adUnitId.isEmpty()
                        || (installListener == null && contentListener == null)) {
                    fail(AdRequest.ERROR_CODE_NO_FILL);
                } else if (installListener != null
                        && (contentListener == null || adUnitId.length() % 2 == 0)) {
                    // The length parity picks the format here (a 6-character id gives app install,
                    // 7 gives content), while in the real SDK the served ad decides which format
                    // comes back.
                    installListener.onAppInstallAdLoaded(new LocalAppInstallAd());
                } else {
                    contentListener.onContentAdLoaded(new LocalContentAd());
                }
            }
        });
    }

    private void fail(int errorCode) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(errorCode);
        }
    }

    private void clicked() {
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }
        });
    }

    private void impression() {
        if (adListener != null) {
            adListener.onAdImpression();
        }
    }

    private final class LocalImage extends NativeAd.Image {
        private final Uri uri;
        private final Drawable drawable;

        LocalImage(String name) {
            uri = new Uri.Builder().scheme("admob").authority("native")
                    .appendPath(adUnitId).appendPath(name).build();
            // Images are flat colours derived from the ad unit id and image name, not pictures
            // downloaded as in the real SDK.
            drawable = new ColorDrawable(0xFF000000 | ((adUnitId + "/" + name).hashCode() & 0xFFFFFF));
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
    }

    private final class LocalAppInstallAd extends NativeAppInstallAd {
        private final NativeAd.Image icon = new LocalImage("icon");
        private final List<NativeAd.Image> images =
                Collections.<NativeAd.Image>singletonList(new LocalImage("image"));
        private final VideoController videoController = new VideoController(false);

        @Override
        public CharSequence getHeadline() {
            return "App install ad for " + adUnitId;
        }

        @Override
        public CharSequence getStore() {
            return "Google Play";
        }

        @Override
        public CharSequence getBody() {
            return "Install the app advertised on ad unit " + adUnitId;
        }

        @Override
        public CharSequence getCallToAction() {
            return "Install";
        }

        @Override
        public NativeAd.Image getIcon() {
            return icon;
        }

        @Override
        public List<NativeAd.Image> getImages() {
            return images;
        }

        @Override
        public VideoController getVideoController() {
            return videoController;
        }

        @Override
        protected void reportClick() {
            clicked();
        }

        @Override
        protected void reportImpression() {
            impression();
        }
    }

    private final class LocalContentAd extends NativeContentAd {
        private final NativeAd.Image logo = new LocalImage("logo");
        private final List<NativeAd.Image> images =
                Collections.<NativeAd.Image>singletonList(new LocalImage("image"));
        private final VideoController videoController = new VideoController(false);

        @Override
        public CharSequence getHeadline() {
            return "Content ad for " + adUnitId;
        }

        @Override
        public CharSequence getBody() {
            return "Content advertised on ad unit " + adUnitId;
        }

        @Override
        public CharSequence getCallToAction() {
            return "Learn more";
        }

        @Override
        public NativeAd.Image getLogo() {
            return logo;
        }

        @Override
        public List<NativeAd.Image> getImages() {
            return images;
        }

        @Override
        public VideoController getVideoController() {
            return videoController;
        }

        @Override
        protected void reportClick() {
            clicked();
        }

        @Override
        protected void reportImpression() {
            impression();
        }
    }

    public static final class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private AdListener adListener;

        /**
         * The context is ignored, unlike the real Builder, which uses it for loading.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            installListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are dropped, so settings the real SDK applies, such as image loading or
         * AdChoices placement, have no effect.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
