/*
 * Robolectric tests of rewarded video from PrepareVideo through ShowVideo. Each test builds a
 * GIAds over a fresh TestHost backend, and the tests edit the backend's served files and read its
 * request log. Settings are the sample config.json with some keys replaced, and they are served as
 * config.json. Outcomes are read from the request listener, the served requests and the AWS and
 * Firebase events recorded during the test. show() completes a show by feeding the started
 * activity's request code back through OnActivityResult. Extra bidders come from a proxy AdsHost,
 * a throwaway HttpServer and a raw socket that holds its answer until released.
 */
package com.elravo.giads.rewarded;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.TestHost;
import com.elravo.giads.mediators.adcolony.AdColonyIntegration;
import com.elravo.giads.mediators.gi.GIInhouseActivity;
import com.elravo.giads.rewarded.auction.Auction;
import com.elravo.giads.utils.StringCodec;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Rewarded video (jobs 3 and 11): the auction, each network's path, targeting, confirmation. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    /**
     * The reasons the listener gets when no bid wins and when the winning bidder gives no
     * displayer.
     */
    private static final String NO_WINNER = "There's no winner in auction";
    private static final String NO_DISPLAYER = "Bidder didn't provide displayer";
    private TestHost host;
    private Activity activity;
    /**
     * The number of AWS events already recorded when the test began; events() reads only what
     * comes after this mark.
     */
    private int awsMark;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
        activity = TestHost.activity();
        awsMark = aws().size();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void preparesAndShowsTheAuctionWinnersVideo() throws Exception {
        GIAds ads = ads(config());
        AdsDisplayer displayer = displayer(prepare(ads));
        assertEquals("GI", displayer.GetBidder().getName());

        List<String> seen = show(ads, displayer);
        assertEquals(Arrays.asList("started", "finished"), seen);
        AnalyticsEvent finish = last("video.finish");
        assertEquals("GI", finish.getAttributes().get("bidder"));
        assertEquals(1.0, finish.getMetrics().get("success"), 0);
        Bundle reward = FirebaseAnalytics.getInstance(activity).getLoggedEvents().stream()
                .filter(e -> e.name.equals("gi_reward")).findFirst().get().params;
        assertEquals("GI", reward.getString("net"));
        // USE_SERVER_CALLBACK = 1 in the sample settings: the bid id is confirmed after the show.
        // A retry left over from another test may come in too; this GIAds's impressions name its app.
        String impression = "/v3/impression?key=YOUR_API_KEY&app=rewarded&";
        TestHost.waitFor("impression", 5000, () -> host.count(impression) == 1);
        // The q parameter is coded with StringCodec. Decoded, it is JSON with the bid id and the
        // show's tags, and the "t1" that show() passes comes back as custom.c0.
        JSONObject confirm = new JSONObject(StringCodec.decode(query(impression, "q")));
        assertEquals("gi-bid-1", confirm.getString("id"));
        assertEquals("t1", confirm.getJSONObject("custom").getString("c0"));
    }

    @Test
    public void everyNetworkPreparesAndShowsWhenSetAsWinner() throws Exception {
        // FB's bid is served at 3.0 with a payload so its ad can load; the other networks keep the
        // sample answers.
        host.put("fb-bid.json", fbBid(3.0, "fb-payload"));
        GIAds ads = ads(config());
        // GI goes last: after its show the GI cache reloads, and a get_video request sent meanwhile
        // joins the next auction's batch behind GI's own bid, which waits for it (reported).
        // HYPRMX twice: its second show plays the offer prepared after the first.
        for (String code : new String[] {"ADC", "UNITY", "VUNGLE", "ADMOB", "HYPRMX", "HYPRMX", "FB", "GI"}) {
            // SetWinner makes the named network win whatever the prices, so each network's prepare
            // and show path runs in turn.
            ads.SetWinner(code);
            AdsDisplayer displayer = displayer(prepare(ads));
            assertEquals(code, displayer.GetBidder().getName());
            List<String> seen = show(ads, displayer);
            assertEquals(code + " " + seen, "finished", seen.get(seen.size() - 1));
            assertFalse(code + " " + seen, seen.contains("cancelled") || seen.toString().contains("failed"));
            AnalyticsEvent finish = last("video.finish");
            assertEquals(code, finish.getAttributes().get("bidder"));
            assertEquals(code, 1.0, finish.getMetrics().get("success"), 0);
        }
        // The single FB show calls FB's win URL exactly once.
        assertEquals(1, host.count("fb/win"));
    }

    @Test
    public void highestBidWinsLosersGetTheirStatusAndBatchAnswersReachTheirBidders() throws Exception {
        // GI's internal price falls from 4.5 to 1.0. ADMOB at 6.0 then tops FB at 5.0 and HYPRMX
        // at 4.0, and ADC's 0 counts as no bid.
        host.put("internal.json", host.read("internal.json").replace("4.5", "1.0"));
        String[][] prices = {{"adcolony", "0"}, {"unity", "2.0"}, {"vungle", "3.0"}, {"admob", "6.0"}, {"hyprmx", "4.0"}};
        for (String[] p : prices) {
            host.put("external-" + p[0] + ".json", "{\"ecpm\": " + p[1] + ", \"id\": \"" + p[0] + "-bid-1\"}");
        }
        host.put("fb-bid.json", fbBid(5.0, "fb-payload"));
        AdsDisplayer displayer = displayer(prepare(ads(config())));

        assertEquals("ADMOB", displayer.GetBidder().getName());
        // Bidders are listed in the order they join the auction, each followed by a comma.
        assertEquals("GI,FB,ADC,UNITY,VUNGLE,ADMOB,HYPRMX,", last("auction.start").getAttributes().get("bidders"));
        // GI's internal bid and every external provider's bid travel in one batch request, with no
        // single external call. FB alone bids through its own POST.
        assertEquals(1, host.count("/v3/batch?q="));
        assertEquals(0, host.count("/v3/external?"));
        String batch = query("/v3/batch?q=", "q");
        for (String func : new String[] {"internal", "provider=adcolony", "provider=unity", "provider=vungle", "provider=admob", "provider=hyprmx"}) {
            assertTrue(func, batch.contains(func));
        }
        assertEquals(1, host.count("POST /fb/bid"));
        // FB's lurl comes back with ${AUCTION_LOSS} replaced by 102, here where FB lost on price.
        // The notice can arrive after PrepareVideo has answered, so the test waits for it.
        TestHost.waitFor("FB loss notice", 5000, () -> host.count("fb/loss?reason=102") == 1);
        assertEquals(0, host.count("fb/win"));
        // GI reports its status in the gi.result stat: NOT_HIGHEST_BID is 2; its bid of 1.0 as 100 under "days".
        assertTrue(events("gi.result").stream().anyMatch(e -> e.getMetrics().get("lost") == 2.0 && e.getMetrics().get("days") == 100.0));
    }

    @Test
    public void aMalformedBatchAnswerFailsItsBiddersAndFreesTheBatch() throws Exception {
        // A loopback server on a free port that answers every request with 200 and the body {},
        // which holds none of the batch's results.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", e -> {
            e.sendResponseHeaders(200, 2);
            e.getResponseBody().write("{}".getBytes(UTF_8));
            e.close();
        });
        broken.start();
        try {
            GIAds ads = ads(config("i", integrations("ADC")));
            // Waits up to ten seconds for AdColony's video, so ADC's bid then depends only on the
            // batch answer.
            TestHost.waitFor("AdColony video", 10000, () -> ads.GetIntegrations().stream()
                    .anyMatch(h -> h instanceof AdColonyIntegration && ((AdColonyIntegration) h).isVideoReady()));
            // SetServer is called on the class, so every later backend call goes to the broken
            // server until it is reset below. The finally block only stops the server.
            GIAds.SetServer("http://127.0.0.1:" + broken.getAddress().getPort() + "/v3/");
            assertEquals(NO_WINNER, prepare(ads));
            // There is no timeout stat, because the malformed answer fails ADC's bid at once
            // rather than leaving it to time out.
            assertTrue(events("auction.timeout").isEmpty());

            GIAds.SetServer(host.baseUrl);
            assertEquals("ADC", displayer(prepare(ads)).GetBidder().getName());
            // The host saw a single batch, the one sent after the reset, so the failed batch did
            // not hold up the next one.
            assertEquals(1, host.count("/v3/batch?q="));
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void userTargetingGoesIntoTheBidRequestsAndToTheIntegrations() throws Exception {
        GIAds ads = ads(config());
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // The proxy host joins the sample integrations, making eight. The wait lets all of them
        // register before the targeting calls go out.
        ads.WithIntegration(fakeHost(calls, 0));
        TestHost.waitFor("integrations", 10000, () -> ads.GetIntegrations().size() == 8);
        ads.WithUser("u1").WithCountry("DE").WithIap(false).WithOrganic(true).WithDaysSinceInstall(7);
        prepare(ads);

        String batch = query("/v3/batch?q=", "q");
        // WithIap(false) arrives as payer=0, WithOrganic(true) as channel=organic and
        // WithDaysSinceInstall(7) as day=7 in the internal query.
        assertTrue(batch, batch.contains("app=demo-gi&user_id=u1&payer=0&channel=organic&day=7&country=DE&"));
        for (String provider : new String[] {"adcolony", "unity", "vungle", "admob", "hyprmx"}) {
            // Each provider's query carries country and user id after its provider name, within
            // the same quoted string.
            assertTrue(provider, batch.matches(".*provider=" + provider + "[^\"]*&country=DE&user_id=u1&.*"));
        }
        // Only one-argument calls get a space in fakeHost, so the filter keeps the five targeting
        // calls. They arrive in the order of the With calls above, each with that call's value.
        assertEquals(Arrays.asList("setUserId u1", "requestAd DE", "setEnabled false", "setMuted true", "onAdEvent 7"),
                calls.stream().filter(c -> c.contains(" ")).collect(Collectors.toList()));
    }

    @Test
    public void aSilentBidderTimesOutAndLearnsItWhenItAnswersLate() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        try (ServerSocket bidder = lateBidder(release)) {
            // FB bids at the local late bidder, which holds its answer until released, so FB is
            // still silent when GI_AUCTION_TIMEOUT of 300 ends the auction.
            GIAds ads = ads(config("i", integrations("FB", "ADC"), "GI_AUCTION_TIMEOUT", 300, "FIRST_AUCTION_TIMEOUT", 0,
                    "BIDDER_URL", "http://127.0.0.1:" + bidder.getLocalPort() + "/bid"));
            TestHost.waitFor("AdColony video", 10000, () -> ads.GetIntegrations().stream()
                    .anyMatch(h -> h instanceof AdColonyIntegration && ((AdColonyIntegration) h).isVideoReady()));
            AdsDisplayer displayer = displayer(prepare(ads));
            assertEquals("ADC", displayer.GetBidder().getName());
            assertEquals("FB,", last("auction.timeout").getAttributes().get("bidders"));

            // Releasing lets the late bid arrive after the auction; its lurl points at the
            // backend, which counts the loss notice.
            release.countDown();
            // BID_TIMEOUT is loss reason 2.
            TestHost.waitFor("late FB loss notice", 5000, () -> host.count("fb/loss?reason=2") == 1);
        }
    }

    @Test
    public void aNetworkThatFailsItsShowLeavesTheNextAuctions() throws Exception {
        host.put("fb-bid.json", fbBid(3.0, "fb-payload"));
        // DISABLE_FAILED_INTEGRATION names FB, so a failed FB show drops FB from later auctions.
        GIAds ads = ads(config("i", integrations("FB", "ADC"), "DISABLE_FAILED_INTEGRATION", "FB"));
        ads.SetWinner("FB");
        AdsDisplayer displayer = displayer(prepare(ads));
        // Index 1 is the entry after "started".
        assertEquals("finished", show(ads, displayer).get(1));
        // Shown again, the used-up ad reports the FB error branch.
        assertEquals(Arrays.asList("failed Ad not loaded"), show(ads, displayer));
        assertEquals(0.0, last("video.finish").getMetrics().get("success"), 0);

        // Only ADC bids now, and the FB bid POST count stays at the one from the first auction.
        assertEquals("ADC", displayer(prepare(ads)).GetBidder().getName());
        assertEquals("ADC,", last("auction.start").getAttributes().get("bidders"));
        assertEquals(1, host.count("POST /fb/bid"));
    }

    @Test
    public void everyNetworksBidFailureIsReportedAndNoWinnerFailsTheRequest() throws Exception {
        JSONArray broken = integrations("GI", "FB", "ADC", "UNITY", "VUNGLE", "ADMOB", "HYPRMX");
        // Blanks the key of every entry from ADC on. GI and FB keep their keys but lose their
        // backend answers below, so all seven fail to bid.
        for (int i = 2; i < broken.length(); i++) {
            broken.getJSONObject(i).put("key", "");
        }
        // put returns the host, so the two removals chain.
        host.put("internal.json", null).put("fb-bid.json", null);
        // Wait loops of (7500 + 0) / 8000 = 0 polls: a bidder without a video fails at once.
        GIAds ads = ads(config("i", broken, "PREPARE_ONE_WAIT", 8000, "FIRST_AUCTION_TIMEOUT", 0));

        assertEquals(NO_WINNER, prepare(ads));
        // A bidder may report more than one failure, so names are de-duplicated and sorted before
        // comparing.
        assertEquals(Arrays.asList("ADC", "ADMOB", "FB", "GI", "HYPRMX", "UNITY", "VUNGLE"), events("bidder.failed").stream()
                .map(e -> e.getAttributes().get("bidder")).distinct().sorted().collect(Collectors.toList()));
        assertEquals(1, events("auction.fail").size());
    }

    @Test
    public void aZeroPriceIsNoBidAndCannotWin() throws Exception {
        // The empty integration list leaves the proxy host as the only bidder, and its price of 0
        // is not a bid.
        GIAds ads = ads(config("i", integrations()));
        ads.WithIntegration(fakeHost(new ArrayList<String>(), 0));
        assertEquals(NO_WINNER, prepare(ads));
    }

    @Test
    public void noDisplayerAndNoImpressionIdFailTheRequest() throws Exception {
        host.put("fb-bid.json", fbBid(3.0, "fb-payload"));
        GIAds ads = ads(config("i", integrations("FB"), "USE_SERVER_CALLBACK", 1));
        // The proxy bids 1000 and gives no displayer. Its bid wins over FB's 3.0, and the request
        // fails before any video.request stat.
        ads.WithIntegration(fakeHost(new ArrayList<String>(), 1000));
        assertEquals(NO_DISPLAYER, prepare(ads));
        assertTrue(events("video.request").isEmpty());

        ads.SetWinner("FB");
        // With FB forced to win, the request gets as far as a video.request stat naming FB, yet
        // still fails with the same message and leaves no video.completed stat.
        assertEquals(NO_DISPLAYER, prepare(ads));
        assertEquals("FB", last("video.request").getAttributes().get("bidder"));
        assertTrue(events("video.completed").isEmpty());
    }

    @Test
    public void anUnshownVideoIsHandedBackAndAFailedPrepareIsRepeatedUntilTheyExpire() throws Exception {
        host.put("fb-bid.json", fbBid(3.0, "fb-payload"));
        // With CACHE_ENABLED and both cache times at 1, a prepared video and a failed prepare are
        // each handed back for a short while before a new request goes out.
        GIAds ads = ads(config("i", integrations("FB"), "USE_SERVER_CALLBACK", 0, "CACHE_ENABLED", 1,
                "MAX_CACHE_TIME", 1, "MAX_FAILED_TIME", 1));
        AdsDisplayer first = displayer(prepare(ads));
        // The cached displayer is already in the reference when ask() returns, and no second FB
        // bid was sent.
        assertSame(first, ask(ads).get());
        assertEquals(1, host.count("POST /fb/bid"));
        // Once the cache time passes, a real request goes out and prepares a new displayer.
        AdsDisplayer second = displayer(wait(askWhileAnswered(ads, first)));
        assertNotSame(first, second);
        show(ads, second);

        // An empty adm makes FB's displayer fail to prepare.
        host.put("fb-bid.json", fbBid(3.0, ""));
        String failed = "Previous result failed, still cached";
        assertEquals("Displayer failed to prepare video", prepare(ads));
        assertEquals(failed, ask(ads).get());
        host.put("fb-bid.json", fbBid(3.0, "fb-payload"));
        assertTrue(wait(askWhileAnswered(ads, failed)) instanceof AdsDisplayer);
        // Four FB bids in all: the first, the one after expiry, the failed one and the last. The
        // cached answers sent none.
        assertEquals(4, host.count("POST /fb/bid"));
    }

    // ---- the host's part and helpers ----

    /** The sample settings with the given keys replaced. */
    private JSONObject config(Object... keysAndValues) throws Exception {
        // The file is read again on every call, so each call starts from the unchanged sample.
        JSONObject config = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                new java.io.File(TestHost.SAMPLE_DATA, "config.json").toPath()), UTF_8));
        // Arguments pair up as key then value; an odd count throws at keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    /** The sample settings' integration entries with the given ids, in that order. */
    private JSONArray integrations(String... ids) throws Exception {
        JSONArray all = config().getJSONArray("i");
        JSONArray result = new JSONArray();
        for (String id : ids) {
            // Scans every entry for each id, so an id with no entry is left out.
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id").equals(id)) {
                    result.put(all.getJSONObject(i));
                }
            }
        }
        return result;
    }

    private GIAds ads(JSONObject config) throws IOException {
        // The settings are served before the GIAds is built, and "rewarded" is the app name the
        // impression checks look for.
        host.put("config.json", config.toString());
        return new GIAds(activity, "rewarded");
    }

    /** An FB bid answer. Its win URL has no ${AUCTION_PRICE} macro: the library sends nurl as it comes. */
    private static String fbBid(double price, String adm) {
        // {{HOST}} is left in the text for whatever serves it; lateBidder replaces it itself.
        return "{\"seatbid\": [{\"bid\": [{\"price\": " + price + ", \"nurl\": \"{{HOST}}fb/win\", "
                + "\"lurl\": \"{{HOST}}fb/loss?reason=${AUCTION_LOSS}\", \"adm\": \"" + adm + "\"}]}]}";
    }

    /** PrepareVideo; what the listener got (displayer or failure message), null while pending. */
    private static AtomicReference<Object> ask(GIAds ads) {
        // Nothing waits here: the reference stays null while pending, or is already set if the
        // listener ran during PrepareVideo.
        final AtomicReference<Object> result = new AtomicReference<>();
        ads.PrepareVideo(new AdsRequestListener() {
            public void OnRequestCompleted(AdsDisplayer displayer) { result.set(displayer); }
            public void OnRequestFailed(String reason) { result.set(reason); }
        });
        return result;
    }

    private static AdsDisplayer displayer(Object prepared) {
        assertTrue("PrepareVideo failed: " + prepared, prepared instanceof AdsDisplayer);
        return (AdsDisplayer) prepared;
    }

    private static Object prepare(GIAds ads) {
        return wait(ask(ads));
    }

    /**
     * Polls for up to 15 seconds.
     */
    private static Object wait(AtomicReference<Object> result) {
        TestHost.waitFor("PrepareVideo", 15000, () -> result.get() != null);
        return result.get();
    }

    /** Asks again while the answer comes at once as the cached one; returns the first other request. */
    private static AtomicReference<Object> askWhileAnswered(GIAds ads, Object cached) {
        AtomicReference<AtomicReference<Object>> last = new AtomicReference<>();
        // Each poll issues a new PrepareVideo. The first answer that is not the cached one may
        // still be pending (null), so callers pass the result to wait().
        TestHost.waitFor("cache expiry", 5000, () -> {
            last.set(ask(ads));
            return !cached.equals(last.get().get());
        });
        return last.get();
    }

    /** ShowVideo, then the host forwards the activity result: the GI activity's, or the offer's. */
    private List<String> show(GIAds ads, AdsDisplayer displayer) {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        ads.ShowVideo("menu", activity, displayer, new AdsDisplayListener() {
            public void OnVideoStarted() { seen.add("started"); }
            public void OnVideoFinished() { seen.add("finished"); }
            public void OnVideoCancelled() { seen.add("cancelled"); }
            public void OnVideoFailed(String reason) { seen.add("failed " + reason); }
        }, Arrays.asList("t1"));
        // A started activity must be the GI activity, and its request code goes back with
        // RESULT_OK and give_reward 1. Where no activity was started, code 0 is sent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            assertEquals(GIInhouseActivity.class.getName(), started.intent.getComponent().getClassName());
        }
        ads.OnActivityResult(started == null ? 0 : started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("give_reward", 1));
        // Waits for any outcome beyond "started", then returns a copy that later callbacks cannot
        // change.
        TestHost.waitFor("show outcome", 10000, () -> seen.stream().anyMatch(s -> !s.equals("started")));
        return new ArrayList<>(seen);
    }

    /** A parameter of the one served request whose line contains pathPart. */
    private String query(String pathPart, String name) throws Exception {
        // Takes the first served line containing pathPart and throws if there is none. The text
        // after the first '?' is split into pairs, and a line without '?' is scanned whole.
        String line = host.backend.getServed().stream().filter(s -> s.contains(pathPart)).findFirst().get();
        for (String pair : line.substring(line.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                // Returns the URL-decoded value, or null if no pair has this name.
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static List<AnalyticsEvent> aws() {
        // The same ids are used every time, so events from earlier in the run stay in this list;
        // awsMark skips them.
        return MobileAnalyticsManager.getOrCreateInstance(RuntimeEnvironment.getApplication(),
                "demo-analytics-app", "demo-identity-pool").getEventClient().getRecordedEvents();
    }

    private List<AnalyticsEvent> events(String type) {
        List<AnalyticsEvent> all = aws();
        return all.subList(awsMark, all.size()).stream().filter(e -> e.getEventType().equals(type))
                .collect(Collectors.toList());
    }

    private AnalyticsEvent last(String type) {
        List<AnalyticsEvent> found = events(type);
        // Fails the test with the missing event type in the message.
        assertFalse("no " + type + " event", found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** An integration a game registers itself: it records the calls it gets; its bidder gives no displayer. */
    private static AdsHost fakeHost(final List<String> calls, final int price) {
        // getRewardedSlot returns a proxy bidder and is not recorded. Every other AdsHost call is
        // recorded as the method name plus its only argument.
        return (AdsHost) Proxy.newProxyInstance(AdsHost.class.getClassLoader(), new Class[] {AdsHost.class}, (p, m, a) -> {
            if (m.getName().equals("getRewardedSlot")) {
                return Proxy.newProxyInstance(AdsBidder.class.getClassLoader(), new Class[] {AdsBidder.class}, (b, bm, ba) -> {
                    if (bm.getName().equals("attachAuction")) {
                        // Reports the given price with an empty bid id from a new thread, after
                        // attachAuction has returned.
                        new Thread(() -> ((Auction) ba[0]).onBidResult((AdsBidder) b, price, "")).start();
                    }
                    // getName and toString give "FAKE" and getBidId gives ""; every other bidder
                    // method, its displayer included, returns null.
                    return bm.getName().equals("getName") || bm.getName().equals("toString") ? "FAKE"
                            : bm.getName().equals("getBidId") ? "" : null;
                });
            }
            calls.add(m.getName() + (a == null || a.length != 1 ? "" : " " + a[0]));
            // getUserId and toString answer "fake", and every other host method returns null.
            return m.getName().equals("getUserId") || m.getName().equals("toString") ? "fake" : null;
        });
    }

    /** A bidder endpoint that answers a bid only when released; its loss URL is the backend's. */
    private ServerSocket lateBidder(final CountDownLatch release) throws IOException {
        // Port 0 picks a free loopback port, with a backlog of 1 for the single request.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // baseUrl ends in v3/; stripping it puts fb/loss at the backend's root.
        final String bid = fbBid(9.0, "late").replace("{{HOST}}", host.baseUrl.replace("v3/", ""));
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                long length = 0;
                // Reads the request headers up to the blank line and keeps the Content-Length;
                // "content-length:" is 15 characters, and the number follows it.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Long.parseLong(line.substring(15).trim());
                    }
                }
                // skip() may skip less than asked, so it loops until the whole body is passed.
                while (length > 0) {
                    length -= in.skip(length);
                }
                // Holds the answer until released, or for ten seconds at most.
                release.await(10, TimeUnit.SECONDS);
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + bid.length()
                        + "\r\nConnection: close\r\n\r\n" + bid).getBytes(UTF_8));
            } catch (Exception e) {
                // the test has ended
            }
        });
        // A daemon thread, so one still waiting does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return server;
    }
}
