/*
 * Contract for a host ad component: Android lifecycle and activity-result forwarding, enable,
 * visibility and mute switches, user id access, ad requests by tag, interstitial display,
 * rewarded-slot lookup and integer event notifications.
 */
package com.elravo.giads;

import android.content.Intent;

import com.elravo.giads.interstitial.AdsSlotInterstitial;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.rewarded.AdsBidder;
import com.elravo.giads.rewarded.AdsSlot;

public interface AdsHost
{
    public void setEnabled(boolean val);
    public void setVisible(boolean state);
    public void onResume();
    public void onPause();
    public void setMuted(boolean state);
    public void requestAd(String tag);
    public String getUserId();
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void showInterstitial(AdsSlotInterstitial slot, AdsInterstitialType type);
    public void setUserId(String uid);
    public void onDestroy();
    public AdsBidder getRewardedSlot(AdsSlot slot);
    public void onAdEvent(int event);
}
