/*
 * Contract for the object that prepares and shows one interstitial for a chosen bidder and slot.
 * Callers check readiness or expiry before showing. Ads come in two kinds, full-screen and native,
 * and IsNative tells which show method to use.
 */
package com.elravo.giads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;

import java.util.List;

// Loads and shows ads from one source
public interface AdsDisplayerInterstitial {
    boolean IsInterstitialPrepared();
    boolean IsNative();
    boolean IsOutofTime();
    // Preparing interstitial
    void RequestInterstitial(Context context, ResultListener listener);
    // Showing interstitial
    void ShowInterstitial(GIAds giAds, Activity activity, AdsDisplayInterstitialListener listener);
    void OnActivityResult(int requestCode, int resultCode, Intent data);
    String GetAdID();
    AdsSlotInterstitial GetSlot();
    AdsBidderInterstitial GetBidder();
    AdsNativeData GetNativeData();
    void OnCloseNative();
    /**
     * The native path lets the caller supply its own containers for the icon, the AdChoices mark
     * and the media, plus the views that react to clicks; OnCloseNative ends that display.
     */
    void ShowNative(GIAds giAds, Activity activity, AdsDisplayInterstitialListener listener, ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer, List<View> clickableViews);

}
