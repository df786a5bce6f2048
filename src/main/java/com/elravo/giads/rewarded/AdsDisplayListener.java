package com.elravo.giads.rewarded;

/**
 * Outcome of showing a rewarded video; implemented by the library's caller.
 */
public interface AdsDisplayListener {
    void OnVideoStarted();

    void OnVideoFinished();

    void OnVideoCancelled();

    void OnVideoFailed(String reason);
}
