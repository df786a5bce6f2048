/*
 * Checks the Unity-side entry point against the test host: GIAdsFragment.attach adds a fragment to
 * UnityPlayer.currentActivity, its GIAds loads settings and sends init to AWS Mobile Analytics,
 * activity pause and resume reach the analytics session, and an activity result with the preroll
 * request code completes a preroll show.
 */
package com.elravo.giadsunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.giads.GIAds;
import com.elravo.giads.PrerollListener;
import com.elravo.giads.TestHost;
import com.elravo.giads.config.AdsConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GIAdsFragmentTest {
    @Test
    public void attachAddsTheFragmentThatForwardsLifecycleAndResultsToGIAds() throws Exception {
        TestHost host = TestHost.start()
                .put("config.json", "{\"v\":1,\"a\":[{\"id\":\"AMA\",\"app\":\"fragment-app\",\"key\":\"pool\"}],\"i\":[],"
                        + "\"preroll\":\"{{BASE}}files/preroll.mp4\"}");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // attach takes no activity, so the test sets it here first and later expects the fragment
        // on this one.
        UnityPlayer.currentActivity = activity;

        GIAdsFragment.attach("demo", "player-1");
        // The fragment is not added at once, so the test polls isAdded.
        TestHost.waitFor("fragment added", 5000, () -> GIAdsFragment.instance.isAdded());
        assertSame(activity, GIAdsFragment.instance.getActivity());

        MobileAnalyticsManager aws = MobileAnalyticsManager.getOrCreateInstance(activity, "fragment-app", "pool");
        TestHost.waitFor("settings", 10000, () -> !aws.getEventClient().getRecordedEvents().isEmpty());
        AnalyticsEvent init = aws.getEventClient().getRecordedEvents().get(0);
        assertEquals("init", init.getEventType());
        // The init event carries the user id given to attach.
        assertEquals("player-1", init.getAttributes().get("user_id"));

        // Lifecycle calls on the activity reach the analytics session through the attached
        // fragment.
        controller.pause();
        assertTrue(aws.getSessionClient().isPaused());
        controller.resume();
        assertFalse(aws.getSessionClient().isPaused());

        final List<String> preroll = new ArrayList<>();
        // mGiAds is private, so it is read by reflection.
        GIAds ads = ReflectionHelpers.getField(GIAdsFragment.instance, "mGiAds");
        // The preroll comes from the preroll URL in the settings, so the test waits for it before
        // showing.
        TestHost.waitFor("preroll", 10000, ads::IsPrerollAvailable);
        ads.ShowPreroll(activity, new PrerollListener() {
            public void PrerollStarted() { preroll.add("started"); }
            public void PrerollEnded() { preroll.add("ended"); }
            public void PrerollFailed() { preroll.add("failed"); }
        });
        // Stands in for the preroll activity returning RESULT_OK; the listener must then see
        // started and ended, never failed.
        GIAdsFragment.instance.onActivityResult(AdsConfig.prerollRequestCode, Activity.RESULT_OK, null);
        assertEquals(List.of("started", "ended"), preroll);
        host.stop();
    }
}
