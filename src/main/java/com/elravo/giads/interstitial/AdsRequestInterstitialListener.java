package com.elravo.giads.interstitial;

/**
 * Outcome of PrepareInterstitial; implemented by the library's caller.
 */
public interface AdsRequestInterstitialListener {
    void OnRequestCompleted(AdsDisplayerInterstitial displayer);

    void OnRequestFailed(String reason);
}
