package com.elravo.giads.utils;

import com.elravo.giads.GIAds;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.interstitial.AdsDisplayerInterstitial;
import com.elravo.giads.rewarded.AdsDisplayer;

import java.util.Calendar;

/**
 * Holds at most one rewarded and one interstitial displayer, each with its store time. Entries are
 * dropped after ages taken from AdsConfig.
 */
public class DisplayerCache {
	/**
	 * Reference to main ads object
	 */
	private GIAds ads;

	/**
	 * Stored rewarded ads displayer
	 */
	private AdsDisplayer rewardedDisplayer;

	/**
	 * Stored rewarded ads time
	 */
	private Long rewardedTime;

	/**
	 * Flag - rewarded ready
	 */
	private boolean rewardedReady;

	/**
	 * Cached interstitial displayer
	 */
	private AdsDisplayerInterstitial interstitialDisplayer;

	/**
	 * Interstitial time
	 */
	private Long interstitialTime;

	/**
	 * Flag - interstitial ready
	 */
	private boolean interstitialReady;

	/**
	 * Constructor for storage
	 * @param _ads Main ads
	 */
	public DisplayerCache(GIAds _ads) {
		// Assigning link
		this.ads = _ads;

		// Clearing state
		clearRewarded();
		// Both entries start empty with a null time, so their age reads 0.
		clearInterstitial();
	}

	/**
	 * Storing rewarded video
	 * @param ready Flag to check if displayer is ready
	 * @param displayer Displayer
	 */
	public void storeRewarded(boolean ready, AdsDisplayer displayer) {
		// Assign values
		this.rewardedReady = ready;
		// Replaces any earlier displayer and restarts its age.
		this.rewardedDisplayer = displayer;

		// Assign time
		rewardedTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * When rewarded ad is closed, need to clear values
	 * @param displayer Current displayer
	 */
	public void onRewardedClosed(AdsDisplayer displayer) {
		// Clear current state
		clearRewarded();
	}

	/**
	 * Clearing rewarded state
	 */
	public void clearRewarded() {
		// Clear variables
		rewardedDisplayer = null;
		// A null time makes the age 0, so timeout checks never clear an already empty entry.
		rewardedTime = null;
		rewardedReady = false;
	}

	/**
	 * How old is rewarded displayer
	 * @return Age in seconds
	 */
	public long getRewardedAgeSeconds() {
		// Integer division, so any age under one second reads 0.
		return rewardedTime == null ? 0 : (Calendar.getInstance().getTimeInMillis() - rewardedTime) / 1000;
	}

	/**
	 * Currently stored
	 * @return Rewarded displayer or null
	 */
	public AdsDisplayer getRewardedDisplayer() {
		// Cache not enabled
		if(!AdsConfig.cacheEnabled) {
			// With the cache disabled this returns null but leaves the stored entry untouched.
			return null;
		}

		// Check for timeout
		if(getRewardedAgeSeconds() > AdsConfig.maxCacheTime)
			clearRewarded();

		// Check if displayer is out of time
		if(rewardedDisplayer != null && rewardedDisplayer.IsOutofTime())
			clearRewarded();

		// Return
		return rewardedDisplayer;
	}

	/**
	 * Is there anything cached in rewarded mode?
	 * @return True if we have ready to show rewarded or false otherwise
	 */
	public boolean hasRewarded() {

		// The ready flag expires after maxFailedTime, while fetching the displayer uses
		// maxCacheTime. The two answers can therefore differ.
		if(AdsConfig.cacheEnabled) {
			// Check for timeout
			if (getRewardedAgeSeconds() > AdsConfig.maxFailedTime)
				clearRewarded();

			// Return if ready
			return rewardedReady;
		}

		return false;
	}

	// Interstitial part

	/**
	 * Assigning values
	 * @param ready Flag is ready or not
	 * @param displayer Interstitial displayer
	 */
	public void storeInterstitial(boolean ready, AdsDisplayerInterstitial displayer) {
		this.interstitialReady = ready;
		this.interstitialDisplayer = displayer;

		// Assigning time
		this.interstitialTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * When interstitial is closed, need to clear its reference
	 * @param interstitial Current interstitial
	 */
	public void onInterstitialClosed(AdsDisplayerInterstitial interstitial) {
		// Clear current state of interstitial
		clearInterstitial();
	}

	/**
	 * How old is interstitial displayer
	 * @return Age in seconds
	 */
	private long getInterstitialAgeSeconds() {
		// Same age rule as the rewarded entry: null time gives 0, whole seconds only.
		return interstitialTime == null ? 0 : (Calendar.getInstance().getTimeInMillis() - interstitialTime) / 1000;
	}

	/**
	 * Is there anything cached in interstitial mode?
	 * @return Cached displayer or null
	 */
	public AdsDisplayerInterstitial getInterstitialDisplayer() {
		// Cache not enabled
		if(!AdsConfig.cacheEnabledDefault) {
			// The interstitial side is gated by cacheEnabledDefault, not cacheEnabled.
			return null;
		}

		// Check for timeout
		if(getInterstitialAgeSeconds() > AdsConfig.defaultMaxCacheTime)
			clearInterstitial();

		// Check if displayer is out of time
		if(interstitialDisplayer != null && interstitialDisplayer.IsOutofTime())
			clearInterstitial();

		return this.interstitialDisplayer;
	}

	/**
	 * Is there anything cached in interstitial mode?
	 * @return True if we have ready to show interstitial or false otherwise
	 */
	public boolean hasInterstitial() {
		// The ready flag expires after minCacheTime, while fetching uses defaultMaxCacheTime.
		if(AdsConfig.cacheEnabledDefault) {
			// Check for accessing timeout
			if (getInterstitialAgeSeconds() > AdsConfig.minCacheTime)
				clearInterstitial();

			// Ready state
			return this.interstitialReady;
		}

		return false;
	}

	/**
	 * Clearing cached interstitial
	 */
	public void clearInterstitial() {
		this.interstitialDisplayer = null;
		this.interstitialTime = null;
		this.interstitialReady = false;
	}
}
