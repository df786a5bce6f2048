package com.elravo.giadsunityplugin;

import android.app.Activity;

import com.elravo.giads.AdsHost;
import com.elravo.giads.GIAds;
import com.elravo.giads.TestHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Unity host's part, and no more: the backend stand-in with the sample data, an activity as
 * UnityPlayer.currentActivity, then GIAdsFragment.attach; the activity resumes and pauses. Run with
 * mvn -q test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to stdout so the logging turned on by SetLogging shows in
        // the console.
        ShadowLog.stream = System.out;
        TestHost host = TestHost.start();
        GIAds.SetLogging(true);
        System.out.println("Backend stand-in at " + host.baseUrl);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        GIAdsFragment.attach("demo", "player-1");

        GIAds ads = ReflectionHelpers.getField(GIAdsFragment.instance, "mGiAds");
        // Waits until at least one integration is active and the preroll is available, so the
        // report has something to show.
        TestHost.waitFor("settings", 20000, () -> ads.GetIntegrations().size() > 0 && ads.IsPrerollAvailable());
        controller.pause();
        controller.resume();
        // Idles so that work posted by pause and resume runs before printing.
        TestHost.idleFor(500);

        System.out.println();
        System.out.println("Fragment attached: " + GIAdsFragment.instance.isAdded());
        for (AdsHost integration : ads.GetIntegrations()) {
            System.out.println("Integration active: " + integration.getClass().getSimpleName());
        }
        System.out.println("Preroll cached at: " + ads.GetPrerollPath());
        System.out.println("Requests served:");
        for (String request : host.backend.getServed()) {
            System.out.println("  " + request);
        }
        host.stop();
    }
}
