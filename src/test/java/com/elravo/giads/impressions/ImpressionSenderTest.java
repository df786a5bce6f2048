/*
 * Checks how ImpressionSender holds, retries and flushes impression confirmations, using a local
 * TestHost that serves config.json and impression.json. A test either drives the sender through
 * GIAds (prepare a rewarded video, then show it) or builds an ImpressionSender directly and calls
 * enqueue, pause, resume and setCanSend. It then reads two records: the host backend's served
 * requests, filtered to /impression calls for one app, and the "confirm" events held by the Mobile
 * Analytics event client. setUp starts the host and sets the static confirm timeout before each
 * test, and tearDown stops the host.
 */
package com.elravo.giads.impressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.giads.GIAds;
import com.elravo.giads.TestHost;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.rewarded.AdsDisplayListener;
import com.elravo.giads.rewarded.AdsDisplayer;
import com.elravo.giads.rewarded.AdsRequestListener;
import com.elravo.giads.utils.StringCodec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImpressionSenderTest {
    private TestHost host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
        activity = TestHost.activity();
        // AdsConfig fields are static and outlive a test, so the timeout is set here before any
        // GIAds or sender is built.
        AdsConfig.confirmTimeout = 1;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A rewarded video finished with USE_SERVER_CALLBACK: its impression is held while loading is off, then confirmed. */
    @Test
    public void finishedVideoImpressionIsConfirmed() throws Exception {
        // The AMA entry's app and key (imp-job-app, pool) are the same pair used to fetch the
        // event client below, so its confirm events are the ones inspected.
        host.put("config.json", "{\"v\":1,\"a\":[{\"id\":\"AMA\",\"app\":\"imp-job-app\",\"key\":\"pool\"}],"
                + "\"i\":[{\"id\":\"ADC\",\"app\":\"adc-app\",\"key\":\"adc-zone\"}],\"USE_SERVER_CALLBACK\":1,"
                + "\"GI_AUCTION_TIMEOUT\":3000,\"FIRST_AUCTION_TIMEOUT\":0,\"CONFIRM_TIMEOUT\":1}");
        GIAds ads = new GIAds(activity, "imp-job").WithUser("u9");
        final List<AdsDisplayer> prepared = new ArrayList<>();
        ads.PrepareVideo(new AdsRequestListener() {
            public void OnRequestCompleted(AdsDisplayer d) { prepared.add(d); }
            public void OnRequestFailed(String reason) { throw new AssertionError(reason); }
        });
        TestHost.waitFor("prepared video", 10000, () -> !prepared.isEmpty());

        // Loading is switched off before the show, so the finished video's impression must stay
        // queued; the 300 ms idle and the zero count check that nothing reached /impression
        // meanwhile.
        ads.SetLoadingEnabled(false);
        final List<String> shown = new ArrayList<>();
        ads.ShowVideo("shop", activity, prepared.get(0), new AdsDisplayListener() {
            public void OnVideoStarted() { }
            public void OnVideoFinished() { shown.add("finished"); }
            public void OnVideoCancelled() { }
            public void OnVideoFailed(String reason) { shown.add(reason); }
        }, Arrays.asList("t0", "t1"));
        TestHost.waitFor("finished video", 10000, () -> !shown.isEmpty());
        TestHost.idleFor(300);
        assertEquals(0, impressions("imp-job").size());

        ads.SetLoadingEnabled(true);
        EventClient aws = MobileAnalyticsManager.getOrCreateInstance(activity, "imp-job-app", "pool").getEventClient();
        // One impression yields two confirm events, success 0.0 first and 1.0 once sent; c2 is
        // recorded as an empty string, hence the two spaces before the metric.
        TestHost.waitFor("confirmed", 10000, () -> confirms(aws).size() == 2);
        assertEquals(Arrays.asList("adcolony-bid-1 t0 t1  0.0", "adcolony-bid-1 t0 t1  1.0"), confirms(aws));
        List<String> sent = impressions("imp-job");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("app=imp-job&user=u9&q="));
        // q is the last parameter, so the text after "&q=" is the whole encoded payload, which
        // StringCodec decodes to JSON with id, user and custom.
        JSONObject q = new JSONObject(StringCodec.decode(sent.get(0).split("&q=")[1]));
        assertEquals("{\"id\":\"adcolony-bid-1\",\"user\":\"u9\",\"custom\":{\"c0\":\"t0\",\"c1\":\"t1\"}}", q.toString());
    }

    /** Not OK and 404 both retry with a growing, capped delay; a retry due while paused waits for resume. */
    @Test
    public void retriesGrowAndWaitWhilePaused() throws Exception {
        // After the first non-OK reply retryDelay is 3, after the 404 it is 5, and after a success
        // it is back to 1.
        AdsConfig.confirmInc = 3;
        host.put("config.json", "{\"v\":1,\"a\":[],\"i\":[]}").put("impression.json", "{\"status\":\"BUSY\"}");
        ImpressionSender sender = new ImpressionSender(new GIAds(activity, "imp-retry"));
        sender.enqueue("i1", Collections.<String>emptyList());
        TestHost.waitFor("first try", 5000, () -> impressions("imp-retry").size() == 1 && sender.retryDelay == 3);
        // Putting null makes the host answer the next try with 404, the second failure kind.
        host.put("impression.json", null);
        TestHost.waitFor("404 retry", 8000, () -> impressions("imp-retry").size() == 2 && sender.retryDelay == 5);
        sender.pause();
        host.put("impression.json", "{\"status\":\"OK\"}");
        // Reaching CS_IDLE while paused, with the count still at 2 and the item still queued,
        // shows the due retry did not go out.
        TestHost.waitFor("retry held", 8000, () -> sender.state == ImpressionSender.SendState.CS_IDLE);
        assertEquals(2, impressions("imp-retry").size());
        assertEquals(1, sender.queue.size());

        sender.resume();
        TestHost.waitFor("confirmed", 5000, () -> sender.queue.isEmpty());
        assertEquals(3, impressions("imp-retry").size());
        assertEquals(1, sender.retryDelay);
    }

    /** While sending is off the queue holds at CONFIRM_MAX_QUEUE (newest dropped); on again, they go in order. */
    @Test
    public void fullQueueDropsNewestAndHoldsUntilSendingIsOn() throws Exception {
        host.put("config.json", "{\"v\":1,\"a\":[{\"id\":\"AMA\",\"app\":\"imp-queue-app\",\"key\":\"pool\"}],"
                + "\"i\":[],\"CONFIRM_MAX_QUEUE\":2}");
        EventClient aws = MobileAnalyticsManager.getOrCreateInstance(activity, "imp-queue-app", "pool").getEventClient();
        GIAds ads = new GIAds(activity, "imp-queue");
        // One recorded event is the sign the test takes for loaded settings, so the queue limit of
        // 2 applies before anything is enqueued.
        TestHost.waitFor("settings", 10000, () -> aws.getRecordedEvents().size() == 1);
        ImpressionSender sender = new ImpressionSender(ads);
        sender.setCanSend(false);
        sender.enqueue("i1", Arrays.asList("a"));
        sender.enqueue("i2", Arrays.asList("b", "c", "d"));
        sender.enqueue("i3", Arrays.asList("e"));
        TestHost.idleFor(300);
        assertEquals(0, impressions("imp-queue").size());
        // i3 was not kept, yet the confirms below still list it with success 0.0; only i1 and i2,
        // the kept ones, get 1.0 after sending resumes.
        assertEquals(2, sender.queue.size());

        sender.setCanSend(true);
        TestHost.waitFor("sent", 5000, () -> sender.queue.isEmpty());
        assertEquals(Arrays.asList("i1 a   0.0", "i2 b c d 0.0", "i3 e   0.0", "i1 a   1.0", "i2 b c d 1.0"), confirms(aws));
        List<String> sent = impressions("imp-queue");
        assertEquals(2, sent.size());
        // sent.get(1) is i2's request, whose three custom strings b, c, d become c0, c1 and c2.
        assertEquals("{\"c0\":\"b\",\"c1\":\"c\",\"c2\":\"d\"}",
                new JSONObject(StringCodec.decode(sent.get(1).split("&q=")[1])).getJSONObject("custom").toString());
    }

    /** The impressions this test's GIAds sent; a retry left over from another test may come in too. */
    private List<String> impressions(String app) {
        List<String> out = new ArrayList<>();
        // The trailing "&" stops a prefix match: "&app=imp-job&" does not match a request for an
        // app named imp-job-x.
        for (String s : host.backend.getServed()) if (s.contains("/impression?") && s.contains("&app=" + app + "&")) out.add(s);
        return out;
    }

    /**
     * Formats each "confirm" event as impression id, c0, c1, c2 and the success metric,
     * space-separated; events of other types, such as the one waited on in the queue test, are
     * skipped.
     */
    private static List<String> confirms(EventClient aws) {
        List<String> out = new ArrayList<>();
        for (AnalyticsEvent e : aws.getRecordedEvents()) {
            if (!e.getEventType().equals("confirm")) continue;
            out.add(e.getAttributes().get("impression_id") + " " + e.getAttributes().get("c0") + " "
                    + e.getAttributes().get("c1") + " " + e.getAttributes().get("c2") + " " + e.getMetrics().get("success"));
        }
        return out;
    }
}
