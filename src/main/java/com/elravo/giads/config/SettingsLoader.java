/*
 * Fetches the remote configuration for one app id, passes its parts to GIAds, and writes
 * recognised keys into AdsConfig and Timeouts. Construction sends the first request; while the
 * owner has marked the loader not ready, a load is only remembered and then runs when
 * setReady(true) arrives. On a parsed response the callbacks fire in a fixed order: analytics
 * entries, integration entries, the static settings, optional preroll and incentive data, then
 * OnSettingsUpdated. A transport error, or a parse or read failure, ends in OnSettingsFailed
 * instead.
 */
package com.elravo.giads.config;

import com.elravo.giads.GIAds;
import com.elravo.giads.utils.AdsOrientation;
import com.elravo.giads.utils.HttpRequest;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.ResponseCallback;
import com.elravo.giads.utils.Timeouts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLoader {
	private GIAds ads;
	private String appId;
	private boolean ready;
	/**
	 * Set when loadSettings is called while not ready; several such calls collapse into one
	 * pending load.
	 */
	private boolean reloadPending;

	/**
	 * Starts ready, so the request is sent from inside the constructor.
	 */
	public SettingsLoader(GIAds ads, String appId) {
		this.ads = ads;
		this.appId = appId;
		this.ready = true;
		this.reloadPending = false;
		loadSettings();
	}

	/**
	 * Switching to true runs at most one deferred load and clears the flag before it, so that load
	 * goes straight to the request; switching to false only affects later calls.
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
		if (this.ready && this.reloadPending) {
			this.reloadPending = false;
			this.loadSettings();
		}
	}

	public void loadSettings() {
		if (!ready) {
			this.reloadPending = true;
			Logger.debug("Cant' reload settings - can't load");
		} else {
			String url = AdsConfig.configUrl + "app=" + appId;
			Logger.debug("Loading settings from: " + url);
			(new HttpRequest(url)).send(true, new ResponseCallback() {
				@Override
				public void onSuccess(String result) {
					try {
						// getInt on "v" and getJSONArray on "a" and "i" throw when the key is
						// missing or of the wrong type, so all three are required, while the later
						// optional keys are guarded by has().
						JSONObject json = new JSONObject(result);
						Logger.debug("Settings loaded, version: " + json.getInt("v"));

						JSONArray analytics = json.getJSONArray("a");
						for(int i = 0; i < analytics.length(); i++) {
							JSONObject item = analytics.getJSONObject(i);
							String adsName = item.getString("id");
							// Each element must carry a string "id"; the whole element is passed
							// along with it.
							ads.OnAnalyticsActive(adsName, item);
						}

						JSONArray integrations = json.getJSONArray("i");
						for(int i = 0; i < integrations.length(); i++) {
							JSONObject item = integrations.getJSONObject(i);
							String adsName = item.getString("id");
							ads.OnIntegrationActive(adsName, item);
						}

						// Runs after the analytics and integration callbacks, so during those
						// callbacks AdsConfig still holds the values from before this response.
						applySettings(json);

						if(json.has("preroll")) {
							ads.OnPrerollEnabled(json.getString("preroll"));
						}

						if(json.has("insentive")) {
							ads.OnInsentive(json.getJSONObject("insentive"));
						}

						ads.OnSettingsUpdated();
					} catch (Exception ex) {
						Logger.debug("Failed to load settings, unparsable result: " + result);
						Logger.debug(ex.getMessage());
						ads.OnSettingsFailed();
					}
				}

				@Override
				public void onError(String error) {
					Logger.debug("Failed to load settings: " + error);
					ads.OnSettingsFailed();
				}
			});
		}
	}

	/**
	 * Each key is optional and an absent key keeps the current value; a present value that can't
	 * be read as the requested type throws JSONException to onSuccess's catch, stopping at that
	 * key with earlier keys already written.
	 */
	private void applySettings(JSONObject json) throws JSONException {
		if (json.has("FYBER_BID_URL")) {
			AdsConfig.fyberBidUrl = json.getString("FYBER_BID_URL");
		}

		if (json.has("PREPARE_MAX_WAIT")) {
			AdsConfig.prepareMaxWait = json.getInt("PREPARE_MAX_WAIT");
		}

		if (json.has("PREPARE_ONE_WAIT")) {
			AdsConfig.prepareOneWait = json.getInt("PREPARE_ONE_WAIT");
		}

		if (json.has("RETRY_TIMEOUT")) {
			AdsConfig.retryTimeout = json.getInt("RETRY_TIMEOUT");
		}

		if (json.has("REWARDED_VIDEO_REQUEST_CODE")) {
			AdsConfig.rewardedVideoRequestCode = json.getInt("REWARDED_VIDEO_REQUEST_CODE");
		}

		if (json.has("GI_REQUEST_CODE")) {
			AdsConfig.giRequestCode = json.getInt("GI_REQUEST_CODE");
		}

		if (json.has("CACHE_ZIPS")) {
			AdsConfig.cacheZips = json.getBoolean("CACHE_ZIPS");
		}

		if (json.has("GI_BID_URL")) {
			AdsConfig.giBidUrl = json.getString("GI_BID_URL");
		}

		if (json.has("GI_VIDEO_URL")) {
			AdsConfig.giVideoUrl = json.getString("GI_VIDEO_URL");
		}

		if (json.has("MAX_REQUESTS")) {
			AdsConfig.maxRequests = json.getInt("MAX_REQUESTS");
		}

		if (json.has("REQUESTS_TIMEOUT")) {
			AdsConfig.requestsTimeout = json.getInt("REQUESTS_TIMEOUT");
		}

		if (json.has("BIDDER_TIMEOUT")) {
			AdsConfig.bidderTimeout = json.getInt("BIDDER_TIMEOUT");
		}

		if (json.has("BIDDER_URL")) {
			AdsConfig.bidderUrl = json.getString("BIDDER_URL");
		}

		if (json.has("BIDDER_REQ_ID")) {
			AdsConfig.bidderReqId = json.getString("BIDDER_REQ_ID");
		}

		if (json.has("BIDDER_SLOT_ID")) {
			AdsConfig.bidderSlotId = json.getString("BIDDER_SLOT_ID");
		}

		if (json.has("IS_TEST")) {
			AdsConfig.isTest = json.getInt("IS_TEST");
		}

		if (json.has("TEST_DEVICE_ID")) {
			AdsConfig.testDeviceId = json.getString("TEST_DEVICE_ID");
		}

		if (json.has("ADCOLONY_BID_URL")) {
			AdsConfig.adcolonyBidUrl = json.getString("ADCOLONY_BID_URL");
		}

		if (json.has("PREPARE_MAX_WAIT_ADCOLONY")) {
			AdsConfig.prepareMaxWaitAdcolony = json.getInt("PREPARE_MAX_WAIT_ADCOLONY");
		}

		if (json.has("PREPARE_MAX_WAIT_GI")) {
			AdsConfig.prepareMaxWaitGi = json.getInt("PREPARE_MAX_WAIT_GI");
		}

		if (json.has("PREPARE_MAX_WAIT_VUNGLE")) {
			AdsConfig.prepareMaxWaitVungle = json.getInt("PREPARE_MAX_WAIT_VUNGLE");
		}

		if (json.has("SHARED_FILE")) {
			AdsConfig.sharedFile = json.getString("SHARED_FILE");
		}

		if (json.has("GI_AUCTION_TIMEOUT")) {
			// This key writes the shared auction timeout in Timeouts, not an AdsConfig field.
			Timeouts.defaultTimeoutMs = json.getInt("GI_AUCTION_TIMEOUT");
		}

		if (json.has("ALLOWED_ORIENTATION")) {
			// 0 to 3 map to All, Portrait, Landscape and Rotate, e.g. 2 gives Landscape; any other
			// integer leaves the current orientation unchanged.
			int orientation = json.getInt("ALLOWED_ORIENTATION");
			if (orientation == 0) {
				AdsConfig.orientation = AdsOrientation.All;
			}
			if (orientation == 1) {
				AdsConfig.orientation = AdsOrientation.Portrait;
			}
			if (orientation == 2) {
				AdsConfig.orientation = AdsOrientation.Landscape;
			}
			if (orientation == 3) {
				AdsConfig.orientation = AdsOrientation.Rotate;
			}
		}

		if (json.has("MAX_FAILED_TIME")) {
			AdsConfig.maxFailedTime = json.getLong("MAX_FAILED_TIME");
		}

		if (json.has("MAX_CACHE_TIME")) {
			AdsConfig.maxCacheTime = json.getLong("MAX_CACHE_TIME");
		}

		if (json.has("MAX_FB_CACHE_TIME")) {
			AdsConfig.maxFbCacheTime = json.getLong("MAX_FB_CACHE_TIME");
		}

		if (json.has("CACHE_ENABLED")) {
			// The server sends an integer here: 1 enables and any other value disables.
			// USE_SERVER_CALLBACK and USE_WINS follow the same rule, while PREROLL_ENABLED and
			// GI_TIMER_USED are read with getBoolean.
			AdsConfig.cacheEnabled = json.getInt("CACHE_ENABLED") == 1;
		}

		if (json.has("MAX_GI_CACHE_TIME")) {
			AdsConfig.maxGiCacheTime = json.getLong("MAX_GI_CACHE_TIME");
		}

		if (json.has("FIRST_AUCTION_TIMEOUT")) {
			AdsConfig.firstAuctionTimeout = json.getInt("FIRST_AUCTION_TIMEOUT");
		}

		if (json.has("NEW_SESSION_TIME")) {
			// The getInt result widens into the long field.
			AdsConfig.newSessionTime = json.getInt("NEW_SESSION_TIME");
		}

		if (json.has("GI_TOTAL_MAX_SHOW")) {
			AdsConfig.giTotalMaxShow = json.getInt("GI_TOTAL_MAX_SHOW");
		}

		if (json.has("DISABLE_FAILED_INTEGRATION")) {
			AdsConfig.disableFailedIntegration = json.getString("DISABLE_FAILED_INTEGRATION");
		}

		if (json.has("PREROLL_ENABLED")) {
			AdsConfig.prerollEnabled = json.getBoolean("PREROLL_ENABLED");
		}

		if (json.has("GI_TIMER_USED")) {
			AdsConfig.timerUsed = json.getBoolean("GI_TIMER_USED");
		}

		if (json.has("USE_SERVER_CALLBACK")) {
			AdsConfig.useServerCallback = json.getInt("USE_SERVER_CALLBACK") == 1;
		}

		if (json.has("CONFIRM_URL")) {
			AdsConfig.confirmUrl = json.getString("CONFIRM_URL");
		}

		if (json.has("CONFIRM_TIMEOUT")) {
			AdsConfig.confirmTimeout = json.getInt("CONFIRM_TIMEOUT");
		}
		
		if (json.has("CONFIRM_INC")) {
			AdsConfig.confirmInc = json.getInt("CONFIRM_INC");
		}
		
		if (json.has("CONFIRM_MAX_QUEUE")) {
			AdsConfig.confirmMaxQueue = json.getInt("CONFIRM_MAX_QUEUE");
		}
		
		if (json.has("USE_WINS")) {
			AdsConfig.useWins = json.getInt("USE_WINS") == 1;
		}

		// Both are ints stored unchanged, replacing the compiled-in 199 and 999.
		if (json.has("BID_NATIVE_FB")) {
			AdsConfig.bidNativeFb = json.getInt("BID_NATIVE_FB");
		}

		if (json.has("BID_NATIVE_ADMOB")) {
			AdsConfig.bidNativeAdmob = json.getInt("BID_NATIVE_ADMOB");
		}
	}
}
