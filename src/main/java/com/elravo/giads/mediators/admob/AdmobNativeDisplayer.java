/*
 * Presents an Admob native ad taken from the mediator through the interstitial displayer
 * interface. RequestInterstitial copies the ad's text and icon into an AdsNativeData, which
 * callers read through GetNativeData, and keeps the ad itself in nativeAd. ShowNative then lets
 * the mediator render it into the caller's containers, passing this displayer along. OnCloseNative
 * asks the mediator to remove those views again. Readiness comes from the mediator's native state,
 * not from anything held here.
 */
package com.elravo.giads.mediators.admob;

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
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.LinkedList;
import java.util.List;

public class AdmobNativeDisplayer implements AdsDisplayerInterstitial {
    private AdmobMediator integration;
    private AdsBidderInterstitial bidder;
    private AdsSlotInterstitial slot;
    private AdsNativeData mData;
    public NativeAd nativeAd;
    /**
     * Created empty by the constructor rather than left null.
     */
    public List<View> views;

    public AdmobNativeDisplayer(AdmobMediator mediator, AdsSlotInterstitial admobSlot, AdsBidderInterstitial admobBidder){
        integration = mediator;
        slot = admobSlot;
        bidder = admobBidder;
        // Stays null until RequestInterstitial recognises the ad type, so GetNativeData returns
        // null before a successful request.
        mData = null;
        views = new LinkedList<>();
    }

    @Override
    public boolean IsInterstitialPrepared() {
        return integration.isNativeReady();
    }

    @Override
    public void RequestInterstitial(Context context, ResultListener resultListener) {
        // The ad is read fresh from the mediator on every request, not captured when the displayer
        // is constructed.
        final NativeAd nativeAd = integration.getNativeAd();
        // The install-ad assets that always come are dereferenced directly. The store is optional:
        // without one the social context is empty.
        if (nativeAd instanceof NativeAppInstallAd) {
            NativeAppInstallAd installAd = (NativeAppInstallAd) nativeAd;
            AdsNativeData nativeData = new AdsNativeData();

            nativeData.mAdTitle = installAd.getHeadline().toString();
            nativeData.mAdSocialContext = installAd.getStore() == null ? "" : installAd.getStore().toString();
            nativeData.mAdBody = installAd.getBody().toString();
            nativeData.mAdCallToAction = installAd.getCallToAction().toString();
            nativeData.mAdIconURL = installAd.getIcon().getUri().toString();

            setNativeData(nativeData);
        }

        // Content ads have no store, so the social context is blank. Their logo serves as the
        // icon, and a missing logo or URI leaves the icon URL empty instead of failing the
        // request.
        if (nativeAd instanceof NativeContentAd) {
            NativeContentAd contentAd = (NativeContentAd) nativeAd;
            AdsNativeData nativeData = new AdsNativeData();

            nativeData.mAdTitle = contentAd.getHeadline().toString();
            nativeData.mAdSocialContext = "";
            nativeData.mAdBody = contentAd.getBody().toString();
            nativeData.mAdCallToAction = contentAd.getCallToAction().toString();

            try {
                nativeData.mAdIconURL = contentAd.getLogo().getUri().toString();
            } catch (Exception e){
                nativeData.mAdIconURL = "";
            }

            setNativeData(nativeData);
        }

        // If the ad is of neither kind, null included, mData keeps its previous value, yet the
        // request still reports success.
        this.nativeAd = nativeAd;
        resultListener.onSuccess();
    }

    @Override
    public void ShowInterstitial(GIAds giads, Activity activity, AdsDisplayInterstitialListener lis) {

    }

    @Override
    public void ShowNative(GIAds _giads, Activity activity, AdsDisplayInterstitialListener lis,
                           ViewGroup iconContainer, ViewGroup adChoicesContainer, ViewGroup mediaContainer,
                           List<View> clickableViews) {
        // The mediator fills the icon, AdChoices and media containers and wires up the clickable
        // views.
        integration.showNativeAd(_giads, activity, lis, this,
                iconContainer, adChoicesContainer, mediaContainer, clickableViews);
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public AdsSlotInterstitial GetSlot() {
        return slot;
    }

    @Override
    public AdsBidderInterstitial GetBidder() {
        return bidder;
    }

    @Override
    public boolean IsOutofTime() {
        return false;
    }

    @Override
    public String GetAdID() {
        return slot.GetID();
    }

    @Override
    public boolean IsNative() {
        // Always true, marking this displayer as native.
        return true;
    }

    @Override
    public AdsNativeData GetNativeData() {
        return mData;
    }

    public void setNativeData(AdsNativeData nativeData) {
        mData = nativeData;
    }

    @Override
    public void OnCloseNative(){
        // The mediator created the views for this displayer and is the one that removes them on
        // close.
        integration.removeNativeViews(this);
    }
}
