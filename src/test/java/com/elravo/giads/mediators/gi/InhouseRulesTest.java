/*
 * Robolectric tests for the in-house GI integration's own rules, each run against a TestHost
 * backend that is started before every test and stopped after it. The first test serves a crafted
 * internal.json and reads the bidder's answer straight from its callback, which shows which bids
 * install state, daily shows and weight rule out. The second checks that a new integration reuses
 * the cached video while the saved time is recent, and fetches the changed backend answer once
 * that time is four days old. The third checks that a shown GI timer leaves the auction without a
 * winner until AdsConfig.timerUsed is switched off.
 */
package com.elravo.giads.mediators.gi;

import static com.elravo.giads.mediators.gi.GIInhouseActivityTest.gi;
import static com.elravo.giads.mediators.gi.GIInhouseActivityTest.startGi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.elravo.giads.GIAds;
import com.elravo.giads.TestHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules in-house ads rest on: which bid is taken, when the cached ad is reused, the GI timer. */
@RunWith(RobolectricTestRunner.class)
public class InhouseRulesTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Java's double formatting is appended as it stands, so an ecpm of 1.257 goes in as 1.257.
     */
    private static String bid(String reqId, String pkg, int installed, int daily, int w, double ecpm) {
        return "{\"req_id\": \"" + reqId + "\", \"package\": \"" + pkg + "\", \"installed\": " + installed
                + ", \"daily\": " + daily + ", \"w\": " + w + ", \"ecpm\": " + ecpm + "}";
    }

    /**
     * Waits up to five seconds for the first callback and returns it as "ecpm requestId bidId" or
     * "failed error", so a test can compare the whole outcome as one string.
     */
    private static String requestBids(GIInhouseIntegration gi) {
        List<String> answer = new ArrayList<>();
        gi.getLoader().getBidder().requestBids(new BidCallback() {
            public void onBidResult(int ecpm, String requestId, String bidId) { answer.add(ecpm + " " + requestId + " " + bidId); }
            public void onBidFailed(String error) { answer.add("failed " + error); }
        });
        TestHost.waitFor("bids", 5000, () -> !answer.isEmpty());
        return answer.get(0);
    }

    @Test
    public void bidderSkipsBidsByInstallStateAndDailyCapsAndPicksByWeight() throws Exception {
        Activity game = TestHost.activity();
        PackageInfo present = new PackageInfo();
        present.packageName = "com.example.present";
        shadowOf(game.getPackageManager()).installPackage(present);
        GIAds ads = startGi(host, game);
        GIInhouseIntegration gi = gi(ads);
        host.put("internal.json", "{\"id\": \"bid-7\", \"bids\": ["
                + bid("wants-installed", "com.example.absent", 1, 3, 100, 9) + ", "
                + bid("already-installed", "com.example.present", 0, 3, 100, 8) + ", "
                + bid("capped", "com.example.absent", 0, 1, 100, 7) + ", "
                + bid("no-weight", "com.example.absent", 0, 3, 0, 6) + ", "
                + bid("taken", "com.example.absent", 0, 3, 1, 1.257) + ", "
                + bid("for-installed", "com.example.present", 1, 3, 0, 5) + "]}");
        // Only com.example.present is installed, and capped has used its daily 1. So
        // wants-installed and already-installed fail on install state, capped on its limit, and
        // no-weight on weight 0. That leaves taken: its req_id, the answer's id bid-7, and an ecpm
        // of 1.257 expected back as 125, in hundredths with the fraction dropped.
        gi.recordShow("capped");
        assertEquals("125 taken bid-7", requestBids(gi));

        // Today's shows of every bid for the right install state count against the total limit.
        gi.recordShow("for-installed");
        // With capped, for-installed and taken each shown once today, three shows meet taken's
        // daily limit of 3, so no bid remains.
        gi.recordShow("taken");
        assertEquals("failed No bid found", requestBids(gi));
    }

    @Test
    public void cachedAdIsReusedWhileFreshAndFetchedAgainOnceExpired() throws Exception {
        Activity game = TestHost.activity();
        GIAds ads = startGi(host, game);
        // The loader writes its cache description to this file, and the test waits for it before
        // reading the video id.
        File savedAt = new File(game.getCacheDir(), "giadscache_data2.txt");
        TestHost.waitFor("cache description saved", 5000, () -> savedAt.length() > 0);
        assertEquals("gi-video-1", gi(ads).getLoader().getVideoId());
        // Every later get_video answer now names video 2, so a reused cache still gives video 1
        // while a fresh fetch gives video 2.
        host.put("get_video.json", host.read("get_video.json").replace("-1\"", "-2\""));

        // A new start within the cache time plays the cached ad without asking the backend.
        BidCache again = new GIInhouseIntegration(game, "demo-gi", ads).getLoader();
        TestHost.waitFor("cache reused", 5000, again::isReady);
        assertEquals("gi-video-1", again.getVideoId());
        // One get_video request and one video download in all show that the second loader read the
        // cache.
        assertEquals(1, host.count("get_video"));
        assertEquals(1, host.count("gi-video.mp4"));

        // 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms. The file is overwritten with only this time,
        // which the test takes to be past the cache time, so the next loader has to fetch again.
        long fourDaysAgo = System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000;
        Files.write(savedAt.toPath(),
                String.valueOf(fourDaysAgo).getBytes(StandardCharsets.UTF_8));
        BidCache expired = new GIInhouseIntegration(game, "demo-gi", ads).getLoader();
        TestHost.waitFor("cache fetched again", 5000, expired::isReady);
        assertEquals("gi-video-2", expired.getVideoId());
        assertEquals(2, host.count("get_video"));
        assertEquals(2, host.count("gi-video.mp4"));
        assertTrue(new File(game.getCacheDir(), "gi-endcard-2/index.html").isFile());
    }

    @Test
    public void giTimerPlacementGatesGiBids() throws Exception {
        GIAds ads = startGi(host, TestHost.activity());
        // Nothing in the library marks the GI timer shown; the game does, through GetTimers().
        ads.GetTimers().Shown(AdsConfig.timerTag);
        assertFalse(ads.GetTimers().CanShow(AdsConfig.timerTag));
        assertEquals("failed There's no winner in auction", prepare(ads));

        // timerUsed is set on the class; with it false the timer, though still marked shown, no
        // longer stops GI's bid.
        AdsConfig.timerUsed = false;
        assertTrue(prepare(ads).startsWith("ok"));
    }

    /**
     * Returns "ok" with the displayer or "failed" with the reason, after waiting up to ten seconds
     * for the auction.
     */
    private static String prepare(GIAds ads) {
        List<String> result = new ArrayList<>();
        ads.PrepareVideo(new AdsRequestListener() {
            public void OnRequestCompleted(AdsDisplayer displayer) { result.add("ok " + displayer); }
            public void OnRequestFailed(String reason) { result.add("failed " + reason); }
        });
        TestHost.waitFor("auction", 10000, () -> !result.isEmpty());
        return result.get(0);
    }
}
