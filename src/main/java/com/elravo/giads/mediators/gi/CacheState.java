package com.elravo.giads.mediators.gi;

/**
 * State of a cached in-house bid or video.
 */
public enum CacheState {
    INITED,
    LOADING,
    READY,
    FAILED
}
