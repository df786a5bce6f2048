package com.elravo.giads;

/**
 * Outcome of ShowPreroll; implemented by the library's caller.
 */
public interface PrerollListener
{
    void PrerollStarted();
    void PrerollEnded();
    void PrerollFailed();
}
