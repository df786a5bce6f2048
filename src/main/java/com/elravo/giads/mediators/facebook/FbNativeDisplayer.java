/*
 * Displayer for a Facebook native ad won by FbNativeBidder. RequestInterstitial asks the mediator
 * to load a native ad for this displayer, and IsInterstitialPrepared reads the mediator's
 * native-loaded flag. The ad is put on screen through ShowNative, which hands the caller's
 * container views to the mediator, and taken down with OnCloseNative. The native content reaches
 * callers through GetNativeData once setNativeData has stored it.
 */
package com.elravo.giads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;
import com.elravo.giads.interstitial.AdsBidderInterstitial;
import com.elravo.giads.interstitial.AdsDisplayInterstitialListener;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.interstitial.AdsNativeData;
import com.elravo.giads.interstitial.AdsSlotInterstitial;

import java.util.List;

public class FbNativeDisplayer implements AdsDisplayerInterstitial
{
    private FacebookMediator fbIntegration;
    private AdsSlotInterstitial slot;
    private AdsBidderInterstitial bidder;
    /**
     * null until setNativeData is called, so GetNativeData returns null before then.
     */
    private AdsNativeData nativeData;
    /**
     * These public fields are never assigned by this class; any value they hold is set by other
     * code holding the displayer.
     */
    public NativeAd nativeAd;
    public ImageView iconView;
    public MediaView mediaView;
    public AdChoicesView adChoicesView;

    public FbNativeDisplayer(FacebookMediator inIntegration, AdsSlotInterstitial inSlot, AdsBidderInterstitial inBidder)
    {
        this.fbIntegration = inIntegration;
        this.slot = inSlot;
        this.bidder = inBidder;
        nativeData = null;
    }

    @Override
    public boolean IsInterstitialPrepared() {
        return fbIntegration.isNativeLoaded();
    }

    @Override
    public void RequestInterstitial(Context context, ResultListener callback)
    {
        // Passes this displayer and the callback to the mediator; the load outcome is reported
        // through that callback.
        fbIntegration.requestNativeAd(this, context, callback);
    }

    /**
     * Does nothing; a native ad is shown only through ShowNative.
     */
    @Override
    public void ShowInterstitial(GIAds giAds, Activity activity, AdsDisplayInterstitialListener inListener)
    {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public boolean IsOutofTime()
    {
        // Never expires.
        return false;
    }
    @Override
    public String GetAdID()
    {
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
        // true marks this as native, the counterpart of ShowInterstitial being empty.
        return true;
    }

    @Override
    public AdsNativeData GetNativeData()
    {
        return nativeData;
    }

    public void setNativeData(AdsNativeData data)
    {
        nativeData = data;
    }

    @Override
    public void ShowNative(GIAds giAds, Activity activity, AdsDisplayInterstitialListener inListener, ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer, List<View> clickableViews)
    {
        // The icon, AdChoices and media containers and the clickable views all come from the
        // caller; the mediator receives this displayer to register them against.
        fbIntegration.registerNativeViews(giAds, activity, inListener, this, iconContainer, adChoicesContainer, mediaContainer, clickableViews);
    }
    @Override
    public void OnCloseNative()
    {
        // Undoes ShowNative by asking the mediator to unregister this displayer's views.
        fbIntegration.unregisterNativeViews(this);
    }
}
