/*
 * Exercises AdsTimer from a GIAds on a test host with empty settings. One test shows a custom
 * placement until its slots run out, then checks that a new GIAds restores the day's count. The
 * other forces PlacementState fields through set and checks time-to-next arithmetic, OnCheat,
 * repeat registration and unknown ids. Times share DAY's units, and near allows one unit of drift
 * between reading the clock and asserting.
 */
package com.elravo.giads.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elravo.giads.GIAds;
import com.elravo.giads.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTimerTest {
    private static final long DAY = 86400;
    private TestHost host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = TestHost.start().put("config.json", "{\"v\":1,\"a\":[],\"i\":[]}");
        activity = TestHost.activity();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A custom placement is limited after a show, released when its slot passes, and keeps its count in a new GIAds. */
    @Test
    public void placementIsLimitedThenReleasedAndRemembered() {
        AdsTimer timers = new GIAds(activity, "demo").GetTimers();
        // Two slots; after the first show the test expects the next one about 2 units later.
        timers.RegisterPlacement("shop", AdPlacementStrategy.CUSTOM, new int[]{0, 2});
        timers.PlacementsRegistered();
        assertTrue(timers.CanShow("shop"));
        long first = timers.GetTime();
        timers.Shown("shop");
        assertFalse(timers.CanShow("shop"));
        near(2, timers.GetTimeToNext("shop"));
        TestHost.waitFor("next slot", 4000, () -> timers.CanShow("shop"));
        timers.Shown("shop");
        assertFalse(timers.CanShow("shop"));
        // Both slots are spent, so the next show waits for the day window begun by the first show:
        // DAY minus the time since then.
        near(DAY - (timers.GetTime() - first), timers.GetTimeToNext("shop"));

        AdsTimer again = new GIAds(activity, "demo").GetTimers();
        again.RegisterPlacement("shop", AdPlacementStrategy.CUSTOM, new int[]{0, 2});
        // The restored count shows only after PlacementsRegistered, not at registration.
        assertEquals(0, again.GetTodayAmount("shop"));
        again.PlacementsRegistered();
        assertEquals(2, again.GetTodayAmount("shop"));
        assertFalse(again.CanShow("shop"));
    }

    /** Built-in intervals, slot and day-window arithmetic, OnCheat, repeat registration and unknown ids. */
    @Test
    public void slotsWindowAndCheat() {
        AdsTimer timers = new GIAds(activity, "demo").GetTimers();
        timers.RegisterPlacement("gi", AdPlacementStrategy.GI_INHOUSE, null);
        timers.RegisterPlacement("game", AdPlacementStrategy.GAMEPLAY_SMALL, null);
        timers.RegisterPlacement("c", AdPlacementStrategy.CUSTOM, new int[]{0});
        // Registering c again with three slots keeps the first definition, as the slot count of 1
        // below shows.
        timers.RegisterPlacement("c", AdPlacementStrategy.CUSTOM, new int[]{0, 0, 0});
        assertEquals(4, timers.GetPlacement("gi").slots.size());
        assertEquals(15, timers.GetPlacement("game").slots.size());
        assertEquals(1, timers.GetPlacement("c").slots.size());

        long now = timers.GetTime();
        set(timers, "gi", 1, now - 1000, now - 100);
        // gi was last shown 100 units ago and is expected to wait 3500 more.
        near(3500, timers.GetTimeToNext("gi"));
        set(timers, "game", 4, now - 1000, now - 20);
        near(400, timers.GetTimeToNext("game"));
        set(timers, "c", 1, now - 86000, now - 86000);
        // c's one slot is spent and its window began 86000 ago, so it waits for the window's end:
        // 86400 - 86000 = 400.
        near(400, timers.GetTimeToNext("c"));
        assertFalse(timers.CanShow("c"));

        timers.OnCheat();
        // OnCheat cuts every placement's wait to about 10 but leaves the day's count at 1.
        near(10, timers.GetTimeToNext("gi"));
        near(10, timers.GetTimeToNext("game"));
        near(10, timers.GetTimeToNext("c"));
        assertEquals(1, timers.GetTodayAmount("c"));

        set(timers, "c", 1, now - DAY, now - DAY);
        // A window begun a full DAY ago has ended, so c may show again and its count reads 0.
        assertTrue(timers.CanShow("c"));
        assertEquals(0, timers.GetTodayAmount("c"));
        timers.Shown("c");
        assertEquals(1, timers.GetTodayAmount("c"));
        // Showing c opens a new window now; with its one slot spent, the next show is a full DAY
        // away.
        near(DAY, timers.GetTimeToNext("c"));

        // Ids never registered are not limited.
        assertTrue(timers.CanShow("unknown"));
        assertEquals(0, timers.GetTodayAmount("unknown"));
    }

    private static void set(AdsTimer timers, String id, int views, long windowStart, long lastShown) {
        PlacementState p = timers.GetPlacement(id);
        p.viewCount = views;
        p.windowStart = windowStart;
        p.lastShown = lastShown;
    }

    private static void near(long expected, long actual) {
        assertTrue("expected about " + expected + " got " + actual, Math.abs(expected - actual) <= 1);
    }
}
