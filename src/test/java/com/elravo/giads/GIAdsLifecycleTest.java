/*
 * Drives a GIAds instance against the local backend that TestHost starts, checking session
 * restarts, held requests, reloads on connectivity, benching of failed integrations, the debug
 * popup, the in-house player's orientation and endpoint re-pointing. Most tests begin with
 * failedSettings, which fails the first settings load by deleting config.json and then serves a
 * one-integration ADC config so that the next load succeeds. Whether a reload happened is read
 * from host.count("/config") against the saved configs count. TestHost.waitFor and idleFor run the
 * main looper while they wait, so callbacks posted to it are delivered during the wait.
 */
package com.elravo.giads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.mediators.gi.GIInhouseActivity;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.giads.stats.StatsDispatcherTest;
import com.elravo.giads.utils.AdsOrientation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GIAdsLifecycleTest {
    /**
     * Left without its closing brace so that each test appends its own keys and the brace; "a" is
     * empty and "i" holds the single ADC entry, which is why a successful load leaves exactly one
     * integration and a won request reports "ok ADC".
     */
    private static final String ADC = "{\"v\":1,\"a\":[],\"i\":[{\"id\":\"ADC\",\"app\":\"adc-app\",\"key\":\"adc-zone\"}],"
            + "\"GI_AUCTION_TIMEOUT\":300,\"FIRST_AUCTION_TIMEOUT\":0,\"USE_SERVER_CALLBACK\":0";
    private TestHost host;
    private Activity activity;
    /**
     * Synchronized so that adds from the library's threads and reads from the test thread are
     * serialized.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    /** Settings requests when failedSettings returns: 2 when the first failed before its PrepareVideo, which loads again. */
    private long configs;
    /**
     * Records "ok " plus the winning bidder's name, or the failure reason as given, so assertions
     * can compare whole lists such as ["ok ADC"].
     */
    private final AdsRequestListener listener = new AdsRequestListener() {
        public void OnRequestCompleted(AdsDisplayer d) { results.add("ok " + d.GetBidder().getName()); }
        public void OnRequestFailed(String reason) { results.add(reason); }
    };

    @Before
    public void setUp() throws Exception {
        // TestHost.start puts the AdsConfig and Timeouts statics back to their starting values, so
        // fields changed here, like newSessionTime or debugEnabled, do not leak into the next
        // test.
        host = TestHost.start();
        activity = TestHost.activity();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Settings failed; a resume within NEW_SESSION_TIME of the pause does nothing, a later one starts a new session that reloads them. */
    @Test
    public void resumeAfterNewSessionTimeStartsNewSession() throws Exception {
        GIAds ads = failedSettings();
        // A one-second threshold; the first pause and resume come right after each other, well
        // inside it.
        AdsConfig.newSessionTime = 1;
        ads.OnPause(activity);
        ads.OnResume(activity);
        // Gives any reload time to be requested; the count staying at configs shows none was.
        TestHost.idleFor(300);
        assertEquals(configs, host.count("/config"));

        ads.OnPause(activity);
        // Whole seconds; the wait below needs the difference to exceed 1. Example: a pause at
        // 100.9 s stores 100, so the wait ends at 102.0 s, at least 1.1 s later, which is past the
        // threshold however the pause time was truncated.
        final long paused = System.currentTimeMillis() / 1000;
        TestHost.waitFor("new session time", 4000, () -> System.currentTimeMillis() / 1000 - paused > 1);
        ads.OnResume(activity);
        // One integration means the ADC config was applied.
        TestHost.waitFor("settings reloaded", 10000, () -> ads.GetIntegrations().size() == 1);
        assertEquals(configs + 1, host.count("/config"));
    }

    /** Loading off defers the failed settings' reload and holds requests; on again, each is replayed once. */
    @Test
    public void loadingDisabledDefersSettingsAndReplaysOnce() throws Exception {
        GIAds ads = failedSettings();
        ads.SetLoadingEnabled(false);
        ads.PrepareVideo(listener);
        // With loading off, neither the settings reload nor the held request may reach the
        // backend.
        TestHost.idleFor(300);
        assertEquals(configs, host.count("/config"));

        // Turning loading on starts the deferred settings load, after which the held request is
        // answered.
        ads.SetLoadingEnabled(true);
        TestHost.waitFor("replayed request", 10000, () -> !results.isEmpty());
        // Extra time in which a second answer to the same request would show up in results.
        TestHost.idleFor(500);
        assertEquals(Arrays.asList("ok ADC"), results);
        assertEquals(configs + 1, host.count("/config"));

        // Settings are loaded now, so this round only checks that the request is held and
        // replayed.
        ads.SetLoadingEnabled(false);
        ads.PrepareVideo(listener);
        assertEquals(1, results.size());
        ads.SetLoadingEnabled(true);
        // Read right after the call with no looper run, so the held request is answered within
        // SetLoadingEnabled(true).
        assertEquals(Arrays.asList("ok ADC", "ok ADC"), results);
    }

    /** The connectivity broadcast reloads failed settings, but not while it says there is no connection. */
    @Test
    public void internetBackReloadsFailedSettings() throws Exception {
        GIAds ads = failedSettings();
        // A broadcast that flags no connectivity must not start a reload.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        TestHost.idleFor(300);
        assertEquals(configs, host.count("/config"));

        // Without the extra the broadcast counts as the connection being back.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.waitFor("settings reloaded", 10000, () -> ads.GetIntegrations().size() == 1);
        assertEquals(configs + 1, host.count("/config"));
    }

    /** Only a code listed in DISABLE_FAILED_INTEGRATION benches the integration, which then sits out auctions. */
    @Test
    public void failedCodeInListBenchesIntegration() throws Exception {
        // The list is comma-separated failure codes.
        host.put("config.json", ADC + ",\"DISABLE_FAILED_INTEGRATION\":\"ADC,VUNGLE\"}");
        GIAds ads = new GIAds(activity, "demo");
        TestHost.waitFor("settings", 10000, () -> StatsDispatcherTest.loaded(ads));
        AdsHost adc = ads.GetIntegrations().get(0);
        // "UNITY" is not listed, so this failure leaves the integration active.
        ads.Failed(adc, "UNITY");
        assertFalse(ads.IsInFailList(adc));
        ads.Failed(adc, "ADC");
        assertTrue(ads.IsInFailList(adc));

        ads.PrepareVideo(listener);
        TestHost.waitFor("auction", 5000, () -> !results.isEmpty());
        // With its only integration benched the auction has no bidders and the request fails with
        // this reason.
        assertEquals(Arrays.asList("There's no winner in auction"), results);
        // No served path contains "adcolony", so the benched integration made no request.
        assertEquals(0, host.count("adcolony"));
    }

    /** With debug popups on, an auction with a winner shows its standings. */
    @Test
    public void debugPopupAfterAuction() throws Exception {
        AdsConfig.debugEnabled = true;
        host.put("config.json", ADC + "}");
        GIAds ads = new GIAds(activity, "demo");
        ads.PrepareVideo(listener);
        TestHost.waitFor("popup", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The popup appears only because debugEnabled is set above.
        assertEquals("Auction finished", shadowOf(popup).getTitle().toString());
        // One line per bidder with its name, state and number, a blank line, then the winner.
        assertEquals("ADC FINISHED 200\n\nWINNER ADC", shadowOf(popup).getMessage().toString());
    }

    /** GIInhouseActivity locks to the allowed orientation; All follows the screen's shape. */
    @Test
    public void inhouseActivityFollowsAllowedOrientation() {
        // The default test screen is portrait-shaped, so All gives sensor portrait here.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientation(AdsOrientation.Landscape));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, orientation(AdsOrientation.All));
        // Later activities are built on a landscape screen; an explicit Portrait still wins, while
        // All now follows the landscape shape.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, orientation(AdsOrientation.Portrait));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, orientation(AdsOrientation.All));
    }

    /** SetApiVersion("v4") and SetServer re-point every backend endpoint; another version changes none. */
    @Test
    public void serverAndApiVersionRepointEveryEndpoint() throws Exception {
        GIAds.SetApiVersion("v4");
        List<String> v4 = endpoints();
        assertTrue(AdsConfig.baseUrl.endsWith("/v4/"));
        // Every public field of AdsConfig whose name ends in "Url" except bidderUrl must sit under
        // the new base.
        for (String url : v4) assertTrue(url, url.startsWith(AdsConfig.baseUrl));
        // Only "v4" re-points the endpoints; the list is unchanged after "v5".
        GIAds.SetApiVersion("v5");
        assertEquals(v4, endpoints());
        GIAds.SetServer(host.baseUrl);
        for (String url : endpoints()) assertTrue(url, url.startsWith(host.baseUrl));
    }

    private GIAds failedSettings() throws Exception {
        // With no config.json the backend cannot serve the settings, so the load fails.
        host.put("config.json", null);
        GIAds ads = new GIAds(activity, "demo");
        // The request is held until the load ends and then fails with the load's reason.
        ads.PrepareVideo(listener);
        TestHost.waitFor("settings failure", 10000, () -> !results.isEmpty());
        assertEquals(Arrays.asList("Failed to load settings"), results);
        // Baseline for the reload checks; a test may trigger an extra load before this point.
        configs = host.count("/config");
        results.clear();
        // Served from now on, so the next load succeeds with one ADC integration.
        host.put("config.json", ADC + "}");
        return ads;
    }

    /**
     * Sets the allowed orientations globally and returns what GIInhouseActivity requests in
     * onCreate; only create() runs, so the missing video file is never opened.
     */
    private static int orientation(AdsOrientation allowed) {
        GIAds.SetAllowedOrientations(allowed);
        Intent intent = new Intent().putExtra("gi_video_url", "/tmp/none.mp4");
        return Robolectric.buildActivity(GIInhouseActivity.class, intent).create().get().getRequestedOrientation();
    }

    /**
     * Collects the endpoint URLs by reflection; get(null) reads them as static fields.
     */
    private static List<String> endpoints() throws Exception {
        List<String> urls = new ArrayList<>();
        for (Field f : AdsConfig.class.getFields()) {
            if (f.getName().endsWith("Url") && !f.getName().equals("bidderUrl")) urls.add((String) f.get(null));
        }
        return urls;
    }
}
