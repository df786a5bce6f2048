/*
 * Drives a GIAds instance, with settings that turn on the AMA and FIREBASE integrations, through
 * item, slot, custom and GI-result calls. It then checks what each channel received: AWS events
 * recorded and then submitted around OnPause, the Firebase logged events, and the method names
 * that reach a proxy StatsReporter added with WithSender. The loaded helper lets the test wait for
 * the settings before it sends anything.
 */
package com.elravo.giads.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.TestHost;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsDispatcherTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Settings turn on AMA and FIREBASE; the SDK's events reach both, and a WithSender sender gets each. */
    @Test
    public void eventsReachAwsFirebaseAndAddedSender() throws Exception {
        host.put("config.json", "{\"v\":1,\"a\":[{\"id\":\"AMA\",\"app\":\"stats-test-app\",\"key\":\"pool\"},"
                + "{\"id\":\"FIREBASE\"}],\"i\":[{\"id\":\"ADC\",\"app\":\"adc-app\",\"key\":\"adc-zone\"}]}");
        Activity activity = TestHost.activity();
        final List<String> added = Collections.synchronizedList(new ArrayList<String>());
        // The proxy records only methods declared on StatsReporter, so Object methods such as
        // toString or hashCode called on it stay out of the list checked at the end.
        StatsReporter sender = (StatsReporter) Proxy.newProxyInstance(StatsReporter.class.getClassLoader(),
                new Class[]{StatsReporter.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == StatsReporter.class) added.add(method.getName());
                    return null;
                });
        // Same app id and pool key as the AMA entry in the settings, so this returns the manager
        // the SDK records into.
        MobileAnalyticsManager aws = MobileAnalyticsManager.getOrCreateInstance(activity, "stats-test-app", "pool");
        GIAds ads = new GIAds(activity, "demo").WithSender(sender).WithUser("u1");
        TestHost.waitFor("settings", 10000, () -> loaded(ads));

        ads.OnItemUsed("sword");
        ads.ShownSlot("menu", null);
        AdsEvent custom = new AdsEvent("lvl");
        custom.mAttributes.add(new AdsEvent.Attribute("level", "3"));
        custom.mMetrics.add(new AdsEvent.Metric("score", 10));
        ads.RecordCustomEvent(custom);
        ads.OnLogGIResult(1, 2, 3, 4, 5, 6);
        // The four calls above plus the init event from the settings load make five recorded
        // events, none submitted yet.
        assertEquals(5, aws.getEventClient().getRecordedEvents().size());

        ads.OnPause(activity);
        assertTrue(aws.getSessionClient().isPaused());
        // OnPause empties the recorded list into the submitted list in call order, which the
        // checks below index from 0 to 4.
        assertTrue(aws.getEventClient().getRecordedEvents().isEmpty());
        List<AnalyticsEvent> sent = aws.getEventClient().getSubmittedEvents();
        StringBuilder ids = new StringBuilder();
        for (AdsHost h : ads.GetIntegrations()) ids.append(h.getUserId()).append(",");
        // key_hash is the MD5 of each integration's user id followed by a comma, trailing comma
        // included, as 32 lowercase hex digits; %032x keeps leading zeros.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(ids.toString().getBytes())));
        check(sent.get(0), "init", "{user_id=u1, key_hash=" + md5 + "}", "[connection]");
        check(sent.get(1), "item.used", "{user_id=u1, gameslot=sword}", "[connection]");
        // A null second argument to ShownSlot gives empty slot_id and bidder attributes.
        check(sent.get(2), "slot.onscreen", "{user_id=u1, gameslot=menu, slot_id=, bidder=}", "[connection]");
        // The custom type gains a c. prefix and carries its own score metric instead of
        // connection.
        check(sent.get(3), "c.lvl", "{user_id=u1, level=3}", "[score]");
        assertEquals(10.0, sent.get(3).getMetrics().get("score"), 0);
        assertEquals("gi.result", sent.get(4).getEventType());
        // Only the first OnLogGIResult argument is 1, so it is the one read back as the gi metric.
        assertEquals(1.0, sent.get(4).getMetrics().get("gi"), 0);

        ads.OnResume(activity);
        assertFalse(aws.getSessionClient().isPaused());

        List<String> firebase = new ArrayList<>();
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(activity).getLoggedEvents()) {
            firebase.add(e.name + " " + e.params.getString("gameslot") + " " + e.userId);
        }
        assertEquals(Arrays.asList("item_used sword u1", "ad_prompt menu u1", "gi_prompt menu u1"), firebase);
        // Each of the seven reporter methods must reach the added sender exactly once, in this
        // order.
        assertEquals(Arrays.asList("trackEvent", "trackResult", "trackError", "trackAdsEvent", "trackCounts", "track", "trackLevel"), added);
    }

    /** The settings load ends with the state loaded, after the init event and the settings keys. */
    public static boolean loaded(GIAds ads) {
        // A missing field turns into an AssertionError, so the wait fails at once instead of
        // polling until its timeout.
        try {
            Field state = GIAds.class.getDeclaredField("settingsState");
            state.setAccessible(true);
            return state.get(ads).toString().equals("SS_LOADED");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Attributes compare as the map's toString, so key order matters; metrics compare by name set
     * only.
     */
    private static void check(AnalyticsEvent e, String type, String attributes, String metrics) {
        assertEquals(type, e.getEventType());
        assertEquals(attributes, e.getAttributes().toString());
        assertEquals(metrics, e.getMetrics().keySet().toString());
    }
}
