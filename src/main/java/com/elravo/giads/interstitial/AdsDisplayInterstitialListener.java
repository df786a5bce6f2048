package com.elravo.giads.interstitial;

/**
 * Outcome of showing an interstitial or native ad; implemented by the library's caller.
 */
public interface AdsDisplayInterstitialListener {
    void OnInterstitialStarted();

    void OnInterstitialFinished();

    void OnInterstitialFailed(String reason);
}
