/*
 * Drives the in-house GI ad from the game's calls on GIAds to the reward result. startGi rewrites
 * the host's config.json so GI is the only network and waits until its ad is cached; a test then
 * prepares or is offered a displayer, shows it, takes the activity intent the game started and
 * builds GIInhouseActivity from it with Robolectric. play registers the video length with the
 * shadow media player and fires the surface callbacks by hand, and time pushed on the main looper
 * with idleFor moves the countdown on the close button and the switch to the end card. The
 * activity's result is handed back to OnActivityResult to check listener events and the show
 * count.
 */
package com.elravo.giads.mediators.gi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.elravo.giads.GIAds;
import com.elravo.giads.R;
import com.elravo.giads.TestHost;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.giads.stats.AdsEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** In-house ads from the game's calls through the cached video, the countdown and the end card to the reward. */
@RunWith(RobolectricTestRunner.class)
public class GIInhouseActivityTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Settings naming GI as the only network; returns once the GI integration has its ad cached. */
    static GIAds startGi(TestHost host, Activity activity) throws Exception {
        // The host's current config is kept except for "i", replaced by a single GI entry, and
        // "preroll", removed.
        JSONObject config = new JSONObject(host.read("config.json"));
        config.put("i", new JSONArray().put(new JSONObject().put("id", "GI").put("app", "demo-gi")));
        config.remove("preroll");
        host.put("config.json", config.toString());
        GIAds ads = new GIAds(activity, "demo");
        // Both checks are needed: gi() reads the first integration, and a show needs the loader's
        // cached ad.
        TestHost.waitFor("GI cache", 10000, () -> !ads.GetIntegrations().isEmpty() && gi(ads).getLoader().isReady());
        return ads;
    }

    static GIInhouseIntegration gi(GIAds ads) {
        // Assumes GI is the first and only integration, as startGi sets up.
        return (GIInhouseIntegration) ads.GetIntegrations().get(0);
    }

    private static AdsDisplayListener record(List<String> events) {
        return new AdsDisplayListener() {
            public void OnVideoStarted() { events.add("started"); }
            public void OnVideoFinished() { events.add("finished"); }
            public void OnVideoCancelled() { events.add("cancelled"); }
            public void OnVideoFailed(String reason) { events.add("failed " + reason); }
        };
    }

    /** The host's part: the media player knows the video's length, and the video surface appears. */
    private static GIInhouseActivity play(Intent intent, int videoMs) {
        // The video length must be registered for the data source built from gi_video_url before
        // the activity is built, or the shadow media player has no length to report.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("gi_video_url")),
                new ShadowMediaPlayer.MediaInfo(videoMs, 0));
        // setup() runs the activity through create, start and resume before the surface is
        // created.
        GIInhouseActivity ad = Robolectric.buildActivity(GIInhouseActivity.class, intent).setup().get();
        surface(ad, true);
        return ad;
    }

    /** The video surface appears, or goes as the app goes to the background. */
    private static void surface(GIInhouseActivity ad, boolean created) {
        // Robolectric does not create the surface itself, so every registered callback is called
        // on the fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ad.findViewById(R.id.SurfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The game completes level 3; the incentive hook offers the GI ad. */
    private static List<AdsDisplayer> levelThreeOffers(GIAds ads) {
        List<AdsDisplayer> offered = new ArrayList<>();
        // The incentive listener collects each displayer offered when a game event triggers it.
        ads.SetInsentiveListener(offered::add);
        AdsEvent level = new AdsEvent("level_complete");
        level.mAttributes.add(new AdsEvent.Attribute("level", "3"));
        ads.RecordGameEvent(level);
        return offered;
    }

    /** The live threads of java.util.Timer (named Timer-N). */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads whose names start with "Timer-", the names java.util.Timer gives its
        // threads.
        timers.removeIf(t -> !t.getName().startsWith("Timer-"));
        return timers;
    }

    @Test
    public void auctionWinnerPlaysWithCountdownShowsEndCardAndRewardsOnClose() throws Exception {
        Activity game = TestHost.activity();
        GIAds ads = startGi(host, game);
        List<Object> prepared = new ArrayList<>();
        ads.PrepareVideo(new AdsRequestListener() {
            public void OnRequestCompleted(AdsDisplayer displayer) { prepared.add(displayer); }
            public void OnRequestFailed(String reason) { prepared.add(reason); }
        });
        TestHost.waitFor("prepared video", 10000, () -> !prepared.isEmpty());
        assertTrue(String.valueOf(prepared), prepared.get(0) instanceof GiDisplayer);

        List<String> events = new ArrayList<>();
        ads.ShowVideo("menu", game, (AdsDisplayer) prepared.get(0), record(events), Collections.<String>emptyList());
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The video URL is a path to a file that already exists locally, the cached video.
        assertTrue(new File(started.intent.getStringExtra("gi_video_url")).isFile());
        GIInhouseActivity ad = play(started.intent, 5000);

        Button close = ad.findViewById(R.id.ButtonClose);
        TestHost.waitFor("countdown at 4", 5000, () -> close.getText().toString().equals(" 4 "));
        close.performClick();
        // A click on close while the countdown runs does not finish the activity.
        assertFalse(ad.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TestHost.waitFor("countdown at 2", 5000, () -> close.getText().toString().equals(" 2 "));

        // Three more seconds reach the end of the 5000 ms video: the surface is hidden and the end
        // card shows the local file named by gi_final_url.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        WebView endCard = ad.findViewById(R.id.webview);
        String endCardUrl = started.intent.getStringExtra("gi_final_url");
        assertEquals(View.VISIBLE, endCard.getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.SurfaceView).getVisibility());
        assertEquals(endCardUrl, shadowOf(endCard).getLastLoadedUrl());
        assertTrue(new File(URI.create(endCardUrl)).isFile());

        // The end card's WebViewClient rewrites a link it intercepts, appending the c parameter
        // demo_gi-video-1, and loads the result.
        shadowOf(endCard).getWebViewClient().shouldOverrideUrlLoading(endCard, "https://app.appsflyer.com/id1?pid=gi");
        assertEquals("https://app.appsflyer.com/id1?pid=gi&c=demo_gi-video-1", shadowOf(endCard).getLastLoadedUrl());
        close.performClick();
        // Closing after the end card finishes with RESULT_OK, give_reward 1 and, after the link
        // above, give_clicked 1.
        assertTrue(ad.isFinishing());
        Intent result = shadowOf(ad).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        assertEquals(1, result.getIntExtra("give_reward", 0));
        assertEquals(1, result.getIntExtra("give_clicked", 0));

        // Only when the result is passed back does GIAds report finished; the show is counted once
        // for gi-req-1.
        ads.OnActivityResult(started.requestCode, shadowOf(ad).getResultCode(), result);
        assertEquals(Arrays.asList("started", "finished"), events);
        assertEquals(1, gi(ads).getShowCount("gi-req-1"));
    }

    @Test
    public void aVideoSentToTheBackgroundWaitsThereAndGoesOnWhereItStopped() throws Exception {
        Activity game = TestHost.activity();
        GIAds ads = startGi(host, game);
        List<AdsDisplayer> offered = levelThreeOffers(ads);
        ads.ShowInsentive(game, offered.get(0), record(new ArrayList<String>()));
        GIInhouseActivity ad = play(shadowOf(game).getNextStartedActivityForResult().intent, 5000);
        Button close = ad.findViewById(R.id.ButtonClose);
        // Two seconds of main looper time bring the countdown to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TestHost.waitFor("countdown at 3", 5000, () -> close.getText().toString().equals(" 3 "));

        // Worked timing for the 5000 ms video: 2 s played, 5 s with no surface do not count and
        // the end card stays hidden, then 1 s brings the countdown to 2 and 2 s more show the end
        // card.
        surface(ad, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(View.GONE, ad.findViewById(R.id.webview).getVisibility());
        surface(ad, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TestHost.waitFor("countdown at 2", 5000, () -> close.getText().toString().equals(" 2 "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void backBeforeTheRewardAsksAndLeavingGivesNoReward() throws Exception {
        Activity game = TestHost.activity();
        GIAds ads = startGi(host, game);
        List<AdsDisplayer> offered = levelThreeOffers(ads);
        assertTrue(String.valueOf(offered), offered.get(0) instanceof GIInhouseDisplayer);

        List<String> events = new ArrayList<>();
        ads.ShowInsentive(game, offered.get(0), record(events));
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The Timer threads alive before play are recorded so the countdown's new one can be told
        // apart.
        Set<Thread> before = timerThreads();
        GIInhouseActivity ad = play(started.intent, 5000);
        Button close = ad.findViewById(R.id.ButtonClose);
        TestHost.waitFor("countdown at 4", 5000, () -> close.getText().toString().equals(" 4 "));
        Set<Thread> countdown = timerThreads();
        countdown.removeAll(before);
        // The running countdown has at least one Timer thread of its own.
        assertFalse(countdown.isEmpty());

        // Back before the reward opens a dialog; its negative button keeps the ad going.
        ad.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ad.getString(R.string.gi_cancel_header), shadowOf(ask).getTitle().toString());
        assertEquals(ad.getString(R.string.gi_cancel_body), shadowOf(ask).getMessage().toString());
        assertEquals(ad.getString(R.string.gi_cancel_no), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isFinishing());

        ad.onBackPressed();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ad.getString(R.string.gi_cancel_yes), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button finishes with RESULT_CANCELED and no result intent, so no reward.
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ad).getResultCode());
        assertNull(shadowOf(ad).getResultIntent());
        // Leaving also ends the countdown's Timer threads.
        TestHost.waitFor("countdown stopped", 2000, () -> countdown.stream().noneMatch(Thread::isAlive));

        ads.OnActivityResult(started.requestCode, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        assertEquals(Arrays.asList("started", "cancelled"), events);
        // A cancelled show reports cancelled, yet still counts as one show of gi-req-1.
        assertEquals(1, gi(ads).getShowCount("gi-req-1"));
    }
}
