/*
 * Tests interstitial and native ads end to end through GIAds and the interstitial auction. Most
 * tests put a config with FB and ADMOB integrations (or use the host's default), request a
 * displayer with PrepareInterstitial, then show it with ShowInterstitial or ShowNative into
 * Robolectric views and check listener events, container child counts and calls seen by a proxied
 * StatsReporter. Auction tests build AdsSlotInterstitial directly with java.lang.reflect.Proxy
 * bidders whose bid, failure or silence is scripted, and log their win and loss notices. The
 * helpers request, prepare and prepareNow differ only in whether they wait for the answer, which
 * lets a test tell a cached answer from an auctioned one.
 */
package com.elravo.giads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elravo.giads.AdsHost;
import com.elravo.giads.AdsOptions;
import com.elravo.giads.GIAds;
import com.elravo.giads.ResultListener;
import com.elravo.giads.TestHost;
import com.elravo.giads.interstitial.auctions.AdsInterstitialType;
import com.elravo.giads.interstitial.auctions.BidResult;
import com.elravo.giads.interstitial.auctions.InterstitialAuction;
import com.elravo.giads.mediators.admob.AdmobMediator;
import com.elravo.giads.mediators.admob.AdmobNativeDisplayer;
import com.elravo.giads.mediators.facebook.FacebookMediator;
import com.elravo.giads.stats.StatsDispatcher;
import com.elravo.giads.stats.StatsDispatcherTest;
import com.elravo.giads.stats.StatsReporter;
import com.elravo.giads.utils.Timeouts;
import com.facebook.ads.InterstitialAdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Job 5: interstitial and native ads prepared through the interstitial auction and shown. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {
    /**
     * FB has both an inter and a native id while ADMOB has only a native one, so FB can supply
     * FB-I and FB-N bidders and ADMOB only ADMOB-N.
     */
    private static final String FB_AND_ADMOB = "{\"v\":3,\"a\":[],\"i\":["
            + "{\"id\":\"FB\",\"app\":\"fb-app\",\"key\":\"fb-rw\",\"inter\":\"fb-inter\",\"native\":\"fb-native\"},"
            + "{\"id\":\"ADMOB\",\"app\":\"admob-app\",\"key\":\"admob-rw\",\"native\":\"admob-native\"}],"
            + "\"GI_AUCTION_TIMEOUT\":3000}";

    private TestHost host;
    private Activity activity;
    /**
     * Each StatsReporter call made through newAds's proxy lands here as the method name followed
     * by its argument list, which the tests search by substring.
     */
    private final List<String> stats = Collections.synchronizedList(new ArrayList<String>());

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
    public void nativeAdFromTheAuctionWinnerIsShownAndClosed() {
        GIAds ads = newAds();
        // No config is put here, so the host's default one drives the auction; the CSV lists each
        // bidder followed by a comma.
        AdsDisplayerInterstitial d = (AdsDisplayerInterstitial) prepare(ads, AdsInterstitialType.NATIVE);
        assertEquals("FB-N,ADMOB-N,", d.GetSlot().GetBiddersCSV());
        assertEquals("ADMOB-N", d.GetBidder().getName());
        // The sample AdMob native unit id has an odd length: the stand-in serves a content ad.
        assertData(d, "Content ad for demo-admob-native", "", "Content advertised on ad unit demo-admob-native",
                "Learn more", "admob://native/demo-admob-native/logo");

        ViewGroup[] roots = showNative(ads, d, "[started, finished]");
        // For the AdMob ad the icon and ad-choices roots get one child each and the media root
        // two; the FB ad later gives one in each.
        assertEquals(Arrays.asList(1, 1, 2), childCounts(roots));
        // The matched text is part of a recorded argument list: placement "menu", app "demo",
        // winning bidder, then true.
        assertTrue(stats.toString().contains("menu, demo, ADMOB-N, true"));

        // The AdMob integration is looked up so its current native ad can be compared, by
        // reference, with the one the displayer showed.
        AdmobMediator admob = (AdmobMediator) ads.GetIntegrations().stream()
                .filter(i -> i instanceof AdmobMediator).findFirst().get();
        d.OnCloseNative();
        assertEquals(Arrays.asList(0, 0, 0), childCounts(roots));
        // Closing empties all three roots; the wait then passes once the mediator holds a native
        // ad other than the one this displayer showed.
        TestHost.waitFor("next native ad", 5000, () -> admob.getNativeAd() != ((AdmobNativeDisplayer) d).nativeAd);
    }

    @Test
    public void facebookNativeAndAdmobAppInstallAdAreShown() throws Exception {
        host.put("config.json", FB_AND_ADMOB);
        GIAds ads = newAds();
        AdsDisplayerInterstitial d = (AdsDisplayerInterstitial) prepare(ads, AdsInterstitialType.ANY);
        assertEquals("ADMOB-N", d.GetBidder().getName());
        assertData(d, "App install ad for admob-native", "Google Play", "Install the app advertised on ad unit admob-native",
                "Install", "admob://native/admob-native/icon");
        ViewGroup[] roots = showNative(ads, d, "[started, finished]");
        assertEquals(Arrays.asList(1, 1, 2), childCounts(roots));
        d.OnCloseNative();

        // From here on FB-N is the winner, as the loop asserts for both requests.
        ads.SetWinner("FB-N");
        // An FB native ad left loaded and unshown (a refused show released it) goes to the next request.
        ads.ShowInterstitial("menu", activity, (AdsDisplayerInterstitial) prepare(ads, AdsInterstitialType.NATIVE), new Shows());
        // Both rounds must give the same FB data: the first from the ad left loaded by the refused
        // show, the second from a newly loaded one.
        for (int i = 0; i < 2; i++) {
            d = (AdsDisplayerInterstitial) prepare(ads, AdsInterstitialType.ANY);
            assertEquals("FB-N", d.GetBidder().getName());
            assertData(d, "Ad for fb-native", "Sponsored", "Native ad for placement fb-native", "Learn More",
                    "https://example.com/fb-native/fb-native/icon.png");
            roots = showNative(ads, d, "[started, finished]");
            assertEquals(Arrays.asList(1, 1, 1), childCounts(roots));
            // The FB icon view carries the icon URL as its content description.
            assertEquals(d.GetNativeData().mAdIconURL, roots[0].getChildAt(0).getContentDescription());
            assertTrue(stats.toString().contains("menu, demo, FB-N, true"));
            // Closing drops the shown ad; the next request loads a new one.
            d.OnCloseNative();
            assertEquals(Arrays.asList(0, 0, 0), childCounts(roots));
        }
    }

    @Test
    public void eachTypeAddsItsIntegrationsBidders() throws Exception {
        host.put("config.json", FB_AND_ADMOB);
        GIAds ads = newAds();
        // Bidders are only added once both integrations exist, so the test waits for the list to
        // reach two.
        TestHost.waitFor("integrations", 5000, () -> ads.GetIntegrations().size() == 2);
        // ANY collects every bidder an integration has, in integration order: FB-I and FB-N from
        // FB, then ADMOB-N.
        assertEquals("FB-I,FB-N,ADMOB-N,", bidders(ads, AdsInterstitialType.ANY, ads.GetIntegrations()));
        assertEquals("FB-I,", bidders(ads, AdsInterstitialType.INTERSTITIAL, ads.GetIntegrations()));
        assertEquals("FB-N,ADMOB-N,", bidders(ads, AdsInterstitialType.NATIVE, ads.GetIntegrations()));
        // Each mediator is missing one of its last two ids (one null, one empty), and neither adds
        // a bidder for any type.
        List<AdsHost> noIds = Arrays.<AdsHost>asList(new FacebookMediator(activity, "a", "k", null, ""),
                new FacebookMediator(activity, "a", "k", "", null));
        for (AdsInterstitialType type : AdsInterstitialType.values()) {
            assertEquals("", bidders(ads, type, noIds));
        }
    }

    @Test
    public void auctionPicksTheFirstHighestBidAndTellsLosersWhy() throws Exception {
        host.put("config.json", "{\"v\":3,\"a\":[],\"i\":[]}");
        GIAds ads = new GIAds(activity, "demo");
        StatsDispatcher dispatcher = new StatsDispatcher(ads);
        // A static timeout of 200 ms bounds how long the auction waits for D, which never answers.
        Timeouts.defaultTimeoutMs = 200;
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        AdsSlotInterstitial slot = new AdsSlotInterstitial(ads, "s");
        // Worked case: A and B tie at 50 and A, added first, wins; B is told NOT_HIGHEST_BID; Z's
        // zero bid and C's failure both get NO_BID; D gets BID_TIMEOUT. The log follows bidder
        // order.
        for (Object[] b : new Object[][] {{"Z", 0}, {"A", 50}, {"B", 50}, {"C", -1}, {"D", null}}) {
            slot.AddBidder(bidder((String) b[0], (Integer) b[1], log));
        }
        AtomicReference<Object> won = new AtomicReference<>();
        // A null result is stored as "none" so the wait can tell "no winner" from "not finished
        // yet".
        new InterstitialAuction(ads, dispatcher, new AdsOptions(), slot, (a, r) -> won.set(r == null ? "none" : r)).runAuction();
        TestHost.waitFor("timeout", 5000, () -> won.get() != null);
        assertEquals("A", ((BidResult) won.get()).bidder.getName());
        assertEquals(Arrays.asList("Z NO_BID", "A won", "B NOT_HIGHEST_BID", "C NO_BID", "D BID_TIMEOUT"), log);

        // Failed bidders and zero bids never win: the listener gets null and no one is told.
        log.clear();
        won.set(null);
        // AddBidder returns the slot, so bidders can be chained.
        AdsSlotInterstitial failed = new AdsSlotInterstitial(ads, "f").AddBidder(bidder("C", -1, log)).AddBidder(bidder("Z", 0, log));
        new InterstitialAuction(ads, dispatcher, new AdsOptions(), failed, (a, r) -> won.set(r == null ? "none" : r)).runAuction();
        TestHost.waitFor("no winner", 5000, () -> won.get() != null);
        assertEquals("none", won.get());
        assertEquals(Collections.emptyList(), log);
    }

    @Test
    public void showRefusesTheOtherKindAndTheCacheHandsBackTheUnshownDisplayer() throws Exception {
        host.put("config.json", FB_AND_ADMOB);
        GIAds ads = newAds();
        AdsDisplayerInterstitial nativeAd = (AdsDisplayerInterstitial) prepare(ads, AdsInterstitialType.NATIVE);
        // Unshown: the next request gets it back at once, whatever type it asks for.
        assertSame(nativeAd, prepareNow(ads, AdsInterstitialType.INTERSTITIAL));
        // ShowInterstitial refuses a native displayer with the reason "Native".
        Shows shows = new Shows();
        ads.ShowInterstitial("menu", activity, nativeAd, shows);
        assertEquals("[failed Native]", shows.toString());

        // The refused show released the cache, so this request runs an auction.
        AdsDisplayerInterstitial inter = (AdsDisplayerInterstitial) prepare(ads, AdsInterstitialType.INTERSTITIAL);
        assertEquals("FB-I", inter.GetBidder().getName());
        assertEquals("FB-I,", inter.GetSlot().GetBiddersCSV());
        shows = new Shows();
        // ShowNative refuses an interstitial displayer with the same reason, even with all views
        // null.
        ads.ShowNative("menu", activity, inter, shows, null, null, null, null);
        assertEquals("[failed Native]", shows.toString());

        inter = (AdsDisplayerInterstitial) prepare(ads, AdsInterstitialType.INTERSTITIAL);
        // A fresh interstitial is prepared because the refused ShowNative counts as a use of the
        // previous one.
        assertTrue(inter.IsInterstitialPrepared());
        // The user clicks the interstitial while it is on screen: the result reports the click.
        Object fb = ads.GetIntegrations().stream().filter(i -> i instanceof FacebookMediator).findFirst().get();
        // The FB SDK's listener is read by reflection from the mediator's interstitialAd field so
        // the test can fire a click on it.
        InterstitialAdListener sdk = ReflectionHelpers.getField(ReflectionHelpers.getField(fb, "interstitialAd"), "listener");
        Shows shown = new Shows() {
            public void OnInterstitialStarted() {
                super.OnInterstitialStarted();
                // Posting to the main looper delivers the click after "started" has been recorded.
                new Handler(Looper.getMainLooper()).post(() -> sdk.onAdClicked(null));
            }
        };
        ads.ShowInterstitial("level", activity, inter, shown);
        TestHost.waitFor("interstitial shown", 5000, () -> shown.events.size() == 2);
        assertEquals("[started, finished]", shown.toString());
        // The second true follows the bidder name and reports the click fired while the ad was on
        // screen.
        assertTrue(stats.toString(), stats.toString().contains("level, demo, FB-I, true, true"));

        // Shown once, the FB interstitial is no longer loaded and is not shown again.
        Shows again = new Shows();
        ads.ShowInterstitial("level", activity, inter, again);
        assertEquals("[failed Not prepared]", again.toString());
    }

    @Test
    public void aStoredFailureFailsLaterRequestsWithoutAnAuction() throws Exception {
        host.put("config.json", "{\"v\":3,\"a\":[],\"i\":[],\"GI_AUCTION_TIMEOUT\":3000}");
        GIAds ads = newAds();
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // A proxy integration whose showInterstitial adds bidder T bidding 10 is the only bidder
        // source, since the config lists no integrations.
        ads.WithIntegration(proxy(AdsHost.class, (p, m, a) -> {
            if (m.getName().equals("showInterstitial")) {
                ((AdsSlotInterstitial) a[0]).AddBidder(bidder("T", 10, log));
            }
            return null;
        }));
        // Once the settings loaded the request runs on this thread, so its failure is stored
        // before the next request.
        TestHost.waitFor("settings", 10000, () -> StatsDispatcherTest.loaded(ads));
        // T wins the auction, but its displayer reports onError during RequestInterstitial, so the
        // request fails with this reason.
        assertEquals("Displayer failed to prepare video", prepare(ads, AdsInterstitialType.ANY));
        assertEquals("Previous result failed, still cached", prepareNow(ads, AdsInterstitialType.ANY));
        // One auction and one prepare only.
        assertEquals(Arrays.asList("T won", "T requested"), log);
    }

    // --- helpers ---

    private GIAds newAds() {
        GIAds ads = new GIAds(activity, "demo");
        // Every reporter call is recorded into stats and returns null, so nothing is sent.
        ads.WithSender(proxy(StatsReporter.class, (p, m, a) -> {
            stats.add(m.getName() + " " + (a == null ? "" : Arrays.asList(a)));
            return null;
        }));
        return ads;
    }

    /**
     * Waits up to 10 s and returns either the displayer or the failure reason String.
     */
    private static Object prepare(GIAds ads, AdsInterstitialType type) {
        AtomicReference<Object> got = request(ads, type);
        TestHost.waitFor("prepare " + type, 10000, () -> got.get() != null);
        return got.get();
    }

    /** A request answered from the cache, before any auction could run. */
    private static Object prepareNow(GIAds ads, AdsInterstitialType type) {
        // get() is read at once after the request, so only an answer given synchronously, from the
        // cache, passes.
        Object got = request(ads, type).get();
        assertTrue("answered at once", got != null);
        return got;
    }

    /**
     * got holds either an AdsDisplayerInterstitial or a reason String; it stays null until the
     * listener is called.
     */
    private static AtomicReference<Object> request(GIAds ads, AdsInterstitialType type) {
        AtomicReference<Object> got = new AtomicReference<>();
        ads.PrepareInterstitial(new AdsRequestInterstitialListener() {
            public void OnRequestCompleted(AdsDisplayerInterstitial d) { got.set(d); }
            public void OnRequestFailed(String reason) { got.set(reason); }
        }, type);
        return got;
    }

    private static void assertData(AdsDisplayerInterstitial d, String... expected) {
        // The fields are compared in this order: title, social context, body, call to action, icon
        // URL.
        AdsNativeData n = d.GetNativeData();
        assertEquals(Arrays.asList(expected),
                Arrays.asList(n.mAdTitle, n.mAdSocialContext, n.mAdBody, n.mAdCallToAction, n.mAdIconURL));
    }

    /** Shows a native ad into icon, ad-choices and media containers with one clickable button. */
    private ViewGroup[] showNative(GIAds ads, AdsDisplayerInterstitial d, String events) {
        // roots[0] takes the icon, roots[1] the ad-choices view and roots[2] the media, as passed
        // to ShowNative below.
        ViewGroup[] roots = {new FrameLayout(activity), new FrameLayout(activity), new FrameLayout(activity)};
        FrameLayout panel = new FrameLayout(activity);
        Button install = new Button(activity);
        panel.addView(install);
        Shows shows = new Shows();
        ads.ShowNative("menu", activity, d, shows, roots[0], roots[1], roots[2], Collections.<View>singletonList(install));
        // Waits for two listener events, the started and finished pair a successful show produces.
        TestHost.waitFor("impression", 5000, () -> shows.events.size() == 2);
        assertEquals(events, shows.toString());
        // The install button must have been wired as a clickable view of the ad.
        assertTrue(install.hasOnClickListeners());
        return roots;
    }

    private static List<Integer> childCounts(ViewGroup[] roots) {
        List<Integer> counts = new ArrayList<>();
        for (ViewGroup root : roots) {
            counts.add(root.getChildCount());
        }
        return counts;
    }

    private static String bidders(GIAds ads, AdsInterstitialType type, List<AdsHost> hosts) {
        // A fresh slot per call keeps each CSV to the bidders the given hosts add for this type
        // alone.
        AdsSlotInterstitial slot = new AdsSlotInterstitial(ads, "s");
        for (AdsHost host : hosts) {
            host.showInterstitial(slot, type);
        }
        return slot.GetBiddersCSV();
    }

    /**
     * A bidder that bids the amount at once (negative: fails, null: never answers); as winner its
     * displayer fails to prepare.
     */
    private static AdsBidderInterstitial bidder(String name, Integer amount, List<String> log) {
        // Each scripted call works by method name: startBidding answers the auction at once unless
        // the amount is null, onWin and notifyLoss write to the log, and createDisplayer returns a
        // displayer that fails RequestInterstitial with "no ad".
        return proxy(AdsBidderInterstitial.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getName": case "toString": return name;
                case "startBidding":
                    InterstitialAuction auction = (InterstitialAuction) a[0];
                    // A negative amount reports a failed bid; a positive one or zero is reported
                    // as a bid result.
                    if (amount != null && amount < 0) auction.onBidFailed((AdsBidderInterstitial) p, "none");
                    else if (amount != null) auction.onBidResult((AdsBidderInterstitial) p, amount, null);
                    return null;
                case "onWin": log.add(name + " won"); return null;
                case "notifyLoss": log.add(name + " " + a[0]); return null;
                case "createDisplayer":
                    return proxy(AdsDisplayerInterstitial.class, (dp, dm, da) -> {
                        if (dm.getName().equals("RequestInterstitial")) {
                            log.add(name + " requested");
                            ((ResultListener) da[1]).onError("no ad");
                        }
                        // Methods returning primitive boolean get false, since a proxy returning
                        // null for a primitive type throws NullPointerException.
                        return dm.getReturnType() == boolean.class ? false : null;
                    });
                default: return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // hashCode and equals are answered by identity, so proxies can be stored and compared in
        // collections; passed to the handler, they would get null, and an int return of null
        // throws.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
                m.getName().equals("hashCode") ? System.identityHashCode(p)
                        : m.getName().equals("equals") ? p == a[0] : handler.invoke(p, m, a));
    }

    /**
     * Records each listener call as text; toString gives the list form the assertions compare
     * against.
     */
    private static class Shows implements AdsDisplayInterstitialListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void OnInterstitialStarted() { events.add("started"); }
        public void OnInterstitialFinished() { events.add("finished"); }
        public void OnInterstitialFailed(String reason) { events.add("failed " + reason); }

        @Override
        public String toString() { return events.toString(); }
    }
}
