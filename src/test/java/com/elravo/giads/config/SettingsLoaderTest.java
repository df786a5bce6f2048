/*
 * Checks how GIAds loads its settings from the backend's config.json: which integrations it
 * builds, which AdsConfig fields each key sets, how a failed load is reported and retried, and how
 * requests and events made before a load are held and replayed. load() serves a config, creates a
 * GIAds and waits until either StatsDispatcherTest.loaded reports success or one more "Failed to
 * load settings" line shows up under the GIAds log tag. TestHost.start puts AdsConfig back to its
 * starting values before each test, so the fields set here do not carry over.
 */
package com.elravo.giads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.TestHost;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.giads.stats.AdsEvent;
import com.elravo.giads.stats.StatsDispatcherTest;
import com.elravo.giads.stats.StatsReporter;
import com.elravo.giads.utils.AdsOrientation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoaderTest {
    private TestHost host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
        // failures() counts log lines, so logging must be on for a failed load to be seen.
        GIAds.SetLogging(true);
        activity = TestHost.activity();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Records what a PrepareVideo made before the load is told. */
    private static class Outcome implements AdsRequestListener {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        public void OnRequestCompleted(AdsDisplayer displayer) {
            seen.add("completed " + displayer.GetBidder().getName());
        }

        public void OnRequestFailed(String reason) {
            seen.add(reason);
        }
    }

    /** Names of the stats events a sender added with WithSender is given. */
    private static List<String> sender(GIAds ads) {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // Each call to the sender is recorded as the method name plus its argument count, for
        // example "trackEvent3" for a trackEvent call with three arguments.
        ads.WithSender((StatsReporter) Proxy.newProxyInstance(StatsReporter.class.getClassLoader(),
                new Class[]{StatsReporter.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? 0 : args.length));
                    return null;
                }));
        return calls;
    }

    /** Serves the config, makes a GIAds and waits for the load: "loaded" or "failed". */
    private String load(String config) throws Exception {
        host.put("config.json", config);
        // Counted before the new instance, so a failure logged by an earlier load is not taken for
        // this one.
        long failed = failures();
        GIAds ads = new GIAds(activity, "demo");
        TestHost.waitFor("settings load", 10000, () -> StatsDispatcherTest.loaded(ads) || failures() > failed);
        return StatsDispatcherTest.loaded(ads) ? "loaded" : "failed";
    }

    private static long failures() {
        return ShadowLog.getLogsForTag("GIAds").stream().filter(l -> l.msg.startsWith("Failed to load settings")).count();
    }

    private static String minimal(String keys) {
        // Example: minimal("") gives {"v":1,"a":[],"i":[]}, and minimal("\"X\":1") gives
        // {"v":1,"a":[],"i":[],"X":1}.
        return "{\"v\":1,\"a\":[],\"i\":[]" + (keys.isEmpty() ? "" : "," + keys) + "}";
    }

    @Test
    public void loadsSettingsActivatesWhatTheyNameAndReplaysTheQueuedRequest() throws Exception {
        JSONObject config = new JSONObject(host.read("config.json"));
        // An unknown integration id; it is skipped, as the list of seven classes below shows.
        config.getJSONArray("i").put(new JSONObject().put("id", "NOT_A_NETWORK").put("app", "x"));
        host.put("config.json", config.toString());

        GIAds ads = new GIAds(activity, "demo");
        Outcome outcome = new Outcome();
        ads.PrepareVideo(outcome);
        // The request is held until the settings load, so nothing is reported yet.
        assertTrue(outcome.seen.isEmpty());

        TestHost.waitFor("replayed request", 30000, () -> !outcome.seen.isEmpty());
        assertEquals("completed GI", outcome.seen.get(0));
        List<String> classes = new ArrayList<>();
        for (AdsHost integration : ads.GetIntegrations()) {
            classes.add(integration.getClass().getSimpleName());
        }
        assertEquals(List.of("GIInhouseIntegration", "FacebookMediator", "AdColonyIntegration", "UnityIntegration",
                "VungleIntegration", "AdmobMediator", "HyprMxBidder"), classes);
        // The bidder URL comes from the base URL by replacing "v3/" with "fb/bid", so a base
        // ending in /v3/ gives one ending in /fb/bid.
        assertEquals(host.baseUrl.replace("v3/", "fb/bid"), AdsConfig.bidderUrl);
        assertEquals(AdsOrientation.Landscape, AdsConfig.orientation);
        assertTrue(AdsConfig.useServerCallback);
        List<String> aws = new ArrayList<>();
        for (AnalyticsEvent event : MobileAnalyticsManager.getOrCreateInstance(activity, "demo-analytics-app", "pool")
                .getEventClient().getRecordedEvents()) {
            aws.add(event.getEventType());
        }
        // A successful load records an init event with the analytics client.
        assertTrue(aws.toString(), aws.contains("init"));
        TestHost.waitFor("preroll download", 10000, () -> ads.GetPrerollPath().endsWith("/preroll.mp4"));
    }

    @Test
    public void failedLoadFailsQueuedRequestsAndTheNextUseLoadsAgain() throws Exception {
        // Invalid JSON makes the load fail just as a missing file does.
        host.put("config.json", "not json");
        GIAds ads = new GIAds(activity, "demo");
        Outcome first = new Outcome();
        ads.PrepareVideo(first);
        TestHost.waitFor("failure", 10000, () -> !first.seen.isEmpty());
        assertEquals("Failed to load settings", first.seen.get(0));
        assertEquals(1, host.count("/config"));

        // A server error fails the same way; each of these uses starts a new load.
        host.put("config.json", null);
        Outcome second = new Outcome();
        ads.PrepareVideo(second);
        TestHost.waitFor("second failure", 10000, () -> !second.seen.isEmpty());
        assertEquals("Failed to load settings", second.seen.get(0));
        assertEquals(2, host.count("/config"));

        // A recorded event also starts a new load, the third one, which fails too.
        ads.RecordGameEvent(new AdsEvent("level_complete"));
        TestHost.waitFor("reload on event", 10000, () -> failures() == 3);
        assertEquals(3, host.count("/config"));

        host.put("config.json", minimal(""));
        // Added before the resume, so the sender receives what is sent once the settings load.
        List<String> calls = sender(ads);
        // A resume starts a new session and with it the fourth load, which succeeds.
        ads.OnResume(activity);
        TestHost.waitFor("reload on new session", 10000, () -> calls.contains("trackEvent3"));
        assertEquals(4, host.count("/config"));
        // The event recorded while the settings were failing is sent once they load.
        assertTrue(calls.toString(), calls.contains("trackAdsEvent2"));
    }

    @Test
    public void appliesOnlyPresentKeysAndStopsAtAWronglyTypedValue() throws Exception {
        // RETRY_TIMEOUT is absent from the first config, so this value must survive.
        AdsConfig.retryTimeout = 1234;
        // CACHE_ENABLED 2 leaves cacheEnabled false, while USE_SERVER_CALLBACK 1 makes
        // useServerCallback true.
        assertEquals("loaded", load(minimal("\"PREPARE_MAX_WAIT\":4321,\"CACHE_ENABLED\":2,\"USE_SERVER_CALLBACK\":1,"
                + "\"PREPARE_MAX_WAIT_GI\":2500")));
        assertEquals(4321, AdsConfig.prepareMaxWait);
        assertEquals(2500, AdsConfig.prepareMaxWaitGi);
        // The starting value, untouched because PREPARE_MAX_WAIT_ADCOLONY is not in the config.
        assertEquals(7500, AdsConfig.prepareMaxWaitAdcolony);
        assertEquals(1234, AdsConfig.retryTimeout);
        assertFalse(AdsConfig.cacheEnabled);
        assertTrue(AdsConfig.useServerCallback);

        // A text value for PREPARE_MAX_WAIT fails the load; FYBER_BID_URL is applied while
        // RETRY_TIMEOUT is not, so keys before the bad one take effect and those after it don't.
        assertEquals("failed", load(minimal("\"FYBER_BID_URL\":\"first\",\"PREPARE_MAX_WAIT\":\"many\",\"RETRY_TIMEOUT\":77")));
        assertEquals("first", AdsConfig.fyberBidUrl);
        assertEquals(4321, AdsConfig.prepareMaxWait);
        assertEquals(1234, AdsConfig.retryTimeout);

        // A config without "i" fails to load.
        assertEquals("failed", load("{\"v\":1,\"a\":[]}"));
    }

    @Test
    public void mapsAllowedOrientationZeroToThreeAndKeepsOthers() throws Exception {
        // 4 has no orientation of its own: loaded after 3, it keeps the Rotate that 3 set.
        AdsOrientation[] expected = {AdsOrientation.All, AdsOrientation.Portrait, AdsOrientation.Landscape,
                AdsOrientation.Rotate, AdsOrientation.Rotate};
        int[] values = {0, 1, 2, 3, 4};
        for (int i = 0; i < values.length; i++) {
            assertEquals("loaded", load(minimal("\"ALLOWED_ORIENTATION\":" + values[i])));
            assertEquals("value " + values[i], expected[i], AdsConfig.orientation);
        }
    }
}
