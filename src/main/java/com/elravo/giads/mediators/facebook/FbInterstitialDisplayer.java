/*
 * Adapts the Facebook mediator to the interstitial displayer interface. Readiness, loading and
 * showing are all forwarded to FacebookMediator, with this displayer passed along, while the
 * native-ad members report that this is not a native ad and do nothing. The slot and bidder are
 * the ones FbInterstitialBidder.createDisplayer supplies.
 */
package com.elravo.giads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;
import com.elravo.giads.interstitial.AdsBidderInterstitial;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsNativeData;
import com.elravo.giads.interstitial.AdsSlotInterstitial;

import java.util.List;

public class FbInterstitialDisplayer implements AdsDisplayerInterstitial
{
    private FacebookMediator fbIntegration;
    private AdsSlotInterstitial slot;
    private AdsBidderInterstitial bidder;

    public FbInterstitialDisplayer(FacebookMediator inIntegration, AdsSlotInterstitial inSlot, AdsBidderInterstitial inBidder)
    {
        this.fbIntegration = inIntegration;
        this.slot = inSlot;
        this.bidder = inBidder;
    }

    @Override
    public boolean IsInterstitialPrepared() {
        // Readiness belongs to the mediator rather than to this displayer, so every displayer
        // sharing the mediator gets the same answer at a given moment.
        return fbIntegration.isInterstitialLoaded();
    }

    @Override
    public void RequestInterstitial(Context context, ResultListener callback)
    {
        // The callback is handed to the mediator, and the load outcome is reported through it from
        // there.
        fbIntegration.requestInterstitial(this, context, callback);
    }

    @Override
    public void ShowInterstitial(GIAds giAds, Activity activity, AdsDisplayInterstitialListener inListener)
    {
        fbIntegration.showInterstitial(giAds, activity, inListener, this);
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public boolean IsOutofTime()
    {
        return false;
    }
    @Override
    public String GetAdID()
    {
        // Returns the slot's id, not an ad id from the network.
        return slot.GetID();
    }
    @Override
    public AdsSlotInterstitial GetSlot()
    {
        return slot;
    }
    @Override
    public AdsBidderInterstitial GetBidder()
    {
        return bidder;
    }

    @Override
    public boolean IsNative()
    {
        return false;
    }

    @Override
    public AdsNativeData GetNativeData()
    {
        return null;
    }

    @Override
    public void ShowNative(GIAds giAds, Activity activity, AdsDisplayInterstitialListener inListener, ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer, List<View> clickableViews)
    {

    }
    @Override
    public void OnCloseNative()
    {

    }
}
