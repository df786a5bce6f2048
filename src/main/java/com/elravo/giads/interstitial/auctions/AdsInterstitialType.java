package com.elravo.giads.interstitial.auctions;

/**
 * Kind of ad an interstitial request asks for.
 */
public enum AdsInterstitialType {
    ANY,
    INTERSTITIAL,
    NATIVE
}
