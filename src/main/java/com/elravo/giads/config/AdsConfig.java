/*
 * Holds the SDK's tunable settings as mutable static fields with compiled-in defaults.
 * SettingsLoader.applySettings overwrites many of them from the remote configuration response, so
 * readers see whichever value was written last. The URL fields are built from baseUrl when the
 * class initializes, so reassigning baseUrl afterwards leaves them unchanged.
 */
package com.elravo.giads.config;

import com.elravo.giads.utils.AdsOrientation;

public class AdsConfig {
	/**
	 * Each URL field below copies this prefix once at class initialization, and each query ends in
	 * '&' so callers can append parameters, as SettingsLoader does with "app=" + appId on
	 * configUrl.
	 */
	public static String baseUrl = "https://ads-api.example/v3/";
	public static boolean debugEnabled = false;
	public static boolean verboseLogging = false;
	public static boolean useServerCallback = false;

	public static AdsOrientation orientation = AdsOrientation.All;

	// Main configuration
	public static String fyberBidUrl = baseUrl + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
	/**
	 * The default 5000 is fifty times prepareOneWait's 100; PREPARE_MAX_WAIT and PREPARE_ONE_WAIT
	 * can replace them independently, so that ratio isn't kept.
	 */
	public static int prepareMaxWait = 5000;
	public static int prepareOneWait = 100;
	public static int retryTimeout = 10000;
	public static int rewardedVideoRequestCode = 4957;
	public static int giRequestCode = 43395;
	public static String giPrefix = "GI";
	public static int prerollRequestCode = 43396;
	public static int prepareMaxWaitGi = 7500;
	public static boolean cacheZips = true;
	/**
	 * Stored as a boolean, but the remote USE_WINS value is an integer where only 1 means true.
	 */
	public static boolean useWins = true;

	public static String giBidUrl = baseUrl + "internal?key=YOUR_API_KEY&store=gp&";
	public static String giVideoUrl = baseUrl + "get_video?key=YOUR_API_KEY&p=gp&";
	public static int maxRequests = 50;
	public static int requestsTimeout = 50;
	public static int bidderTimeout = 2000;
	public static String bidderUrl = "https://an.facebook.com/placementbid.ortb";
	public static String bidderReqId = "GI";
	public static String bidderSlotId = "GISA";
	/**
	 * An int rather than a boolean because the remote IS_TEST value is read with getInt and stored
	 * unchanged.
	 */
	public static int isTest = 0;
	public static String testDeviceId = "9438327000d400b1b2fef1f432915cd6";

	// Adcolony configuration
	public static String adcolonyBidUrl = baseUrl + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
	public static int prepareMaxWaitAdcolony = 7500;

	// Vungle configuration
	public static String vungleUrl = baseUrl + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
	/**
	 * Of this block and the three provider blocks after it, only this wait has a remote key
	 * (PREPARE_MAX_WAIT_VUNGLE); those URLs and waits keep their compiled-in values.
	 */
	public static int prepareMaxWaitVungle = 7500;

	// Hyprmx configuration
	public static String hyprmxUrl = baseUrl + "external?provider=hyprmx&store=gp&key=YOUR_API_KEY&";
	public static int prepareMaxWaitHyprmx = 7500;

	// Admob configuration
	public static String admobUrl = baseUrl + "external?provider=admob&store=gp&admob=1&key=YOUR_API_KEY&";
	public static int prepareMaxWaitAdmob = 7500;

	// Unity configuration
	public static String unityUrl = baseUrl + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
	public static int prepareMaxWaitUnity = 7500;

	// Shared Files
	public static String sharedFile = "giadssave";

	// Remote configuration
	public static String configUrl = baseUrl + "config?key=YOUR_API_KEY&";

	// Impression confirmation
	public static String confirmUrl = baseUrl + "impression?key=YOUR_API_KEY&";
	/**
	 * CONFIRM_TIMEOUT, CONFIRM_INC and CONFIRM_MAX_QUEUE each replace one of these ints as is, and
	 * CONFIRM_URL replaces confirmUrl.
	 */
	public static int confirmTimeout = 10;
	public static int confirmInc = 2;
	public static int confirmMaxQueue = 3;

	// Application logic
	public static long maxFailedTime = 60;
	/**
	 * 15 * 60 = 900; maxFbCacheTime is 600 and maxGiCacheTime is 3 * 24 * 60 * 60 = 259200, each
	 * replaceable by its own key read as a long.
	 */
	public static long maxCacheTime = 15 * 60;
	public static long maxFbCacheTime = 10 * 60;
	public static boolean cacheEnabled = true;
	public static long minCacheTime = 60;
	/**
	 * This and cacheEnabledDefault start equal to maxCacheTime and cacheEnabled but have no remote
	 * key, so they keep the compiled-in values after those two are overwritten.
	 */
	public static long defaultMaxCacheTime = 15 * 60;
	public static boolean cacheEnabledDefault = true;
	public static long maxGiCacheTime = 3 * 24 * 60 * 60;
	public static int firstAuctionTimeout = 15;
	/**
	 * The remote NEW_SESSION_TIME is read with getInt and widened to long, so only int-range
	 * values arrive from the server.
	 */
	public static long newSessionTime = 5 * 60;
	public static int bidNativeFb = 199;
	public static int bidNativeAdmob = 999;
	public static int giTotalMaxShow = 3;
	public static boolean prerollEnabled = true;
	public static String timerTag = "GI_TIMER";
	public static boolean timerUsed = true;
	public static String disableFailedIntegration = "";
}
