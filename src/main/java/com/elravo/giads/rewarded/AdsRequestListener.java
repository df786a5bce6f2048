package com.elravo.giads.rewarded;

/**
 * Outcome of PrepareVideo; implemented by the library's caller.
 */
public interface AdsRequestListener {
    void OnRequestCompleted(AdsDisplayer displayer);

    void OnRequestFailed(String reason);
}
