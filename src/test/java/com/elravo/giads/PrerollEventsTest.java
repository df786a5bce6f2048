/*
 * Exercises the preroll video, the stats events, incentive hooks and the in-house player against
 * TestHost's backend and Robolectric's shadows. The preroll and incentive tests share one path:
 * GIAds starts GIInhouseActivity for a result, the test builds that activity from the captured
 * intent, plays or taps it, and passes a result back through OnActivityResult, where the listener
 * records the outcome in calls. Each test sets its own WithUser id, and sent() picks the analytics
 * client's events by user_id, so events from other tests on the same client are not counted. The
 * last three tests use HookManager and PrerollCache directly, each built with a null first
 * argument.
 */
package com.elravo.giads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.giads.mediators.gi.GIInhouseActivity;
import com.elravo.giads.mediators.gi.GIInhouseIntegration;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.giads.stats.AdsEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrerollEventsTest {
    private TestHost host;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
        activity = TestHost.activity();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void prerollIsDownloadedAndPlayedToItsEnd() throws Exception {
        // The user id tags every stats event this instance sends, which is what sent() filters on.
        GIAds ads = new GIAds(activity, "demo").WithUser("preroll");
        TestHost.waitFor("preroll download", 10000, ads::IsPrerollAvailable);
        File video = new File(ads.GetPrerollPath());
        // The cached file takes the last segment of the preroll URL as its name.
        assertEquals("preroll.mp4", video.getName());
        assertArrayEquals(Files.readAllBytes(new File(host.data, "files/preroll.mp4").toPath()),
                Files.readAllBytes(video.toPath()));

        // The started callback comes at once, before the player activity runs.
        ads.ShowPreroll(activity, prerollListener());
        assertEquals("[started]", calls.toString());
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GIInhouseActivity.class.getName(), shown.intent.getComponent().getClassName());
        // The media is given a duration of 1000 ms.
        GIInhouseActivity player = play(shown.intent, 1000);
        // In preroll mode the player hides its close button, so the video can't be skipped.
        assertEquals(View.GONE, player.findViewById(R.id.ButtonClose).getVisibility());
        // 1500 ms is past the 1000 ms duration, so playback completes and the player finishes
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player.isFinishing());

        // The player's own result code and intent are handed back, and they produce the ended
        // callback.
        ads.OnActivityResult(shown.requestCode, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals("[started, ended]", calls.toString());
        // The preroll event names the played file in its "preroll" attribute.
        assertEquals("preroll.mp4", sent("preroll", "preroll").getAttributes().get("preroll"));
    }

    @Test
    public void eventsReachTheStatsSendersAlsoWhenRecordedBeforeTheSettings() throws Exception {
        // The first load fails; the event recorded later has to wait for the next load.
        host.put("config.json", null);
        GIAds ads = new GIAds(activity, "demo").WithUser("events");
        ads.PrepareVideo(new AdsRequestListener() {
            public void OnRequestCompleted(AdsDisplayer d) { }
            public void OnRequestFailed(String reason) { calls.add(reason); }
        });
        TestHost.waitFor("failed settings", 10000, () -> !calls.isEmpty());
        host.put("config.json", new String(Files.readAllBytes(new File(TestHost.SAMPLE_DATA, "config.json").toPath())));

        // Recorded while the settings are failed, so it is queued; game events go out under the
        // "g." prefix.
        ads.RecordGameEvent(event("level_complete", "level", "2", "score", 10));
        TestHost.waitFor("queued event sent", 10000, () -> sent("g.level_complete", "events") != null);
        // Settings are loaded by now, so the custom event, prefixed "c.", is read at once with no
        // wait.
        ads.RecordCustomEvent(event("shop", "item", "sword", "price", 2.5));
        AnalyticsEvent game = sent("g.level_complete", "events");
        assertEquals("2", game.getAttributes().get("level"));
        assertEquals(10.0, game.getMetrics().get("score"), 0);
        AnalyticsEvent custom = sent("c.shop", "events");
        assertEquals("sword", custom.getAttributes().get("item"));
        assertEquals(2.5, custom.getMetrics().get("price"), 0);
    }

    @Test
    public void aMatchingEventOffersTheInhouseIncentiveShownToTheReward() throws Exception {
        final List<AdsDisplayer> offers = new ArrayList<>();
        GIAds ads = new GIAds(activity, "demo").WithUser("incentive");
        ads.SetInsentiveListener(offers::add);
        // The incentive needs both the settings (whose init event is sent) and a ready in-house
        // video.
        TestHost.waitFor("settings and in-house ad", 15000, () -> sent("init", "incentive") != null && giReady(ads));

        // Level 2 fires no offer while level 3 does, so the offer depends on the attribute value
        // and not only on the event name.
        ads.RecordGameEvent(event("level_complete", "level", "2", null, 0));
        assertTrue(offers.isEmpty());
        ads.RecordGameEvent(event("level_complete", "level", "3", null, 0));
        assertEquals(1, offers.size());

        ads.ShowInsentive(activity, offers.get(0), new AdsDisplayListener() {
            public void OnVideoStarted() { calls.add("started"); }
            public void OnVideoFinished() { calls.add("rewarded"); }
            public void OnVideoCancelled() { calls.add("cancelled"); }
            public void OnVideoFailed(String reason) { calls.add("failed"); }
        });
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GIInhouseActivity.class.getName(), shown.intent.getComponent().getClassName());
        // The player gets the path of a non-empty local file, so the in-house video was stored on
        // disk.
        assertTrue(new File(shown.intent.getStringExtra("gi_video_url")).length() > 0);
        assertNotNull(sent("insentive.shown", "incentive"));
        // RESULT_OK with give_reward 1 is read as a completed view, reported through
        // OnVideoFinished.
        ads.OnActivityResult(shown.requestCode, Activity.RESULT_OK, new Intent().putExtra("give_reward", 1));
        assertEquals("[started, rewarded]", calls.toString());
    }

    @Test
    public void prerollModeEndsOnATapAndANonOkResultFailsIt() {
        // Only the settings are awaited; the preroll need not be downloaded for this test.
        GIAds ads = new GIAds(activity, "demo").WithUser("tap");
        TestHost.waitFor("settings", 10000, () -> sent("init", "tap") != null);
        ads.ShowPreroll(activity, prerollListener());
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        GIInhouseActivity player = Robolectric.buildActivity(GIInhouseActivity.class, shown.intent).setup().get();
        // A tap on the video surface ends preroll mode with RESULT_OK.
        player.findViewById(R.id.SurfaceView).performClick();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

        // A result with another request code is ignored and adds nothing to calls.
        ads.OnActivityResult(shown.requestCode + 1, Activity.RESULT_OK, null);
        // A non-OK result for the preroll's request code is reported as a failure.
        ads.OnActivityResult(shown.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("[started, failed]", calls.toString());
    }

    @Test
    public void theCachedPrerollIsKeptByNameAndRenewed() throws Exception {
        GIAds ads = new GIAds(activity, "demo");
        File cacheDir = activity.getCacheDir();
        // The cache keeps the current file's name in giadscache_preroll.txt; cachedName reads it.
        TestHost.waitFor("preroll download", 10000, () -> cachedName(cacheDir).equals("preroll.mp4"));
        File video = new File(ads.GetPrerollPath());
        assertTrue(video.length() > 0);

        host.put("files/other.mp4", "other video");
        // The config now points the preroll at other.mp4, so the next instance renews the cache.
        host.put("config.json", host.read("config.json").replace("files/preroll.mp4", "files/other.mp4"));
        GIAds renamed = new GIAds(activity, "demo");
        // The new instance reports the preroll available at once from the file already cached,
        // before the renewal.
        assertTrue(renamed.IsPrerollAvailable());
        TestHost.waitFor("new preroll", 10000, () -> cachedName(cacheDir).equals("other.mp4"));
        // After other.mp4 is downloaded the old file is deleted.
        assertFalse(video.exists());
        File other = new File(renamed.GetPrerollPath());
        assertEquals("other.mp4", other.getName());

        // An emptied file counts as not available.
        Files.write(other.toPath(), new byte[0]);
        assertFalse(renamed.IsPrerollAvailable());
        // Ending a preroll checks the cache and, with the file empty, downloads it again.
        renamed.PrerollEnded();
        TestHost.waitFor("preroll downloaded again", 10000, renamed::IsPrerollAvailable);

        // PREROLL_ENABLED is placed before the "preroll" key in the served config.
        host.put("config.json", host.read("config.json").replace("\"preroll\":", "\"PREROLL_ENABLED\": false, \"preroll\":"));
        GIAds disabled = new GIAds(activity, "demo").WithUser("disabled");
        TestHost.waitFor("settings", 10000, () -> sent("init", "disabled") != null);
        assertFalse(disabled.IsPrerollAvailable());
        // When disabled, the path is empty and the preroll unavailable, though the cached file is
        // left as is.
        assertEquals("", disabled.GetPrerollPath());
        assertTrue(other.length() > 0);
    }

    @Test
    public void aHookMatchesOnlyWhenEveryFilterHolds() throws Exception {
        HookManager hooks = new HookManager(null);
        // A hook names its event and may carry attribute filters "a" and metric filters "m", each
        // a name "n" with a value "v".
        hooks.loadHooks(new JSONObject("{\"hooks\":[{\"event\":\"g.win\",\"a\":[{\"n\":\"level\",\"v\":\"3\"}],"
                + "\"m\":[{\"n\":\"stars\",\"v\":2}]}, {\"event\":\"g.any\"}]}"));
        HookManager.Hook hook = hooks.hooksByEvent.get("g.win").get(0);
        // The events are named "win" and "any", not "g.win" and "g.any", yet match, so matches
        // checks only the filters; the event name is used only as the key in hooksByEvent.
        assertTrue(hook.matches(event("win", "level", "3", "stars", 2)));
        // The attribute name differs, so the filter finds nothing to compare.
        assertFalse(hook.matches(event("win", "stage", "3", "stars", 2)));
        assertFalse(hook.matches(event("win", "level", "4", "stars", 2)));
        // A metric of 2.5 is not equal to the filter's 2.
        assertFalse(hook.matches(event("win", "level", "3", "stars", 2.5)));
        // A missing metric fails the metric filter.
        assertFalse(hook.matches(event("win", "level", "3", null, 0)));
        // A hook with no filters matches any event given to it.
        assertTrue(hooks.hooksByEvent.get("g.any").get(0).matches(event("any", "level", "1", "stars", 1)));
    }

    @Test
    public void aMalformedHookEndsTheListButKeepsTheHooksBeforeIt() throws Exception {
        HookManager hooks = new HookManager(null);
        // The second hook's attribute filter lacks "v".
        hooks.loadHooks(new JSONObject("{\"hooks\":[{\"event\":\"g.a\"}, {\"event\":\"g.b\",\"a\":[{\"n\":\"x\"}]},"
                + " {\"event\":\"g.c\"}]}"));
        // Loading stops at the malformed hook: g.a is kept and g.c, after it, is never read.
        assertEquals("[g.a]", hooks.hooksByEvent.keySet().toString());
    }

    @Test
    public void theCacheFileIsNamedByTheLastPathSegment() {
        PrerollCache cache = new PrerollCache(null, activity);
        // The last path segment becomes the file name.
        assertEquals("clip.mp4", cache.fileNameFromUrl("http://127.0.0.1/v3/files/clip.mp4"));
        // With a trailing slash the segment before it, "files", is used.
        assertEquals("files", cache.fileNameFromUrl("http://127.0.0.1/v3/files/"));
    }

    /**
     * Returns an empty string when there is no index file yet, so waitFor keeps polling.
     */
    private static String cachedName(File cacheDir) {
        try {
            return new String(Files.readAllBytes(new File(cacheDir, "giadscache_preroll.txt").toPath())).trim();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * True once any in-house integration's loader has its video ready.
     */
    private static boolean giReady(GIAds ads) {
        for (AdsHost h : ads.GetIntegrations()) {
            if (h instanceof GIInhouseIntegration && ((GIInhouseIntegration) h).getLoader().isReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always adds one attribute; a metric is added only when its name is not null, so a null name
     * gives an event with no metrics.
     */
    private static AdsEvent event(String name, String attribute, String value, String metric, double amount) {
        AdsEvent ev = new AdsEvent(name);
        ev.mAttributes.add(new AdsEvent.Attribute(attribute, value));
        if (metric != null) {
            ev.mMetrics.add(new AdsEvent.Metric(metric, amount));
        }
        return ev;
    }

    private PrerollListener prerollListener() {
        return new PrerollListener() {
            public void PrerollStarted() { calls.add("started"); }
            public void PrerollEnded() { calls.add("ended"); }
            public void PrerollFailed() { calls.add("failed"); }
        };
    }

    /** The host's part: the player's media and its surface, then the looper runs. */
    private static GIInhouseActivity play(Intent intent, int ms) {
        // Registers the duration for the video's path so that the media player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("gi_video_url")),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
        GIInhouseActivity player = Robolectric.buildActivity(GIInhouseActivity.class, intent).setup().get();
        SurfaceView surface = player.findViewById(R.id.SurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy, so the loop is unaffected if a callback changes the holder's list.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
        }
        // Runs what surfaceCreated posted, which starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The last event of that type the AWS stand-in got for that user, or null. */
    private static AnalyticsEvent sent(String type, String user) {
        EventClient client = MobileAnalyticsManager.getOrCreateInstance(RuntimeEnvironment.getApplication(),
                "demo-analytics-app", "demo-identity-pool").getEventClient();
        // Events already submitted and those still held are searched together.
        List<AnalyticsEvent> all = new ArrayList<>(client.getSubmittedEvents());
        all.addAll(client.getRecordedEvents());
        AnalyticsEvent found = null;
        // Later matches replace earlier ones, so the last matching event is returned.
        for (AnalyticsEvent e : all) {
            if (e.getEventType().equals(type) && user.equals(e.getAttributes().get("user_id"))) {
                found = e;
            }
        }
        return found;
    }
}
