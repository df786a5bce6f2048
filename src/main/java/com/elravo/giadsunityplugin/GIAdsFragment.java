/*
 * Bridges Unity to GIAds by adding a headless fragment to the current Unity activity, so that
 * activity's lifecycle callbacks reach a GIAds object. attach builds the fragment and its GIAds,
 * stores the fragment in the static instance, and then commits it. Resume, pause and activity
 * results are forwarded only while a GIAds object is set.
 */
package com.elravo.giadsunityplugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Log;

import com.elravo.giads.GIAds;
import com.unity3d.player.UnityPlayer;

public class GIAdsFragment extends Fragment {
	
	private static final String LOG_TAG = "";
	
	public static GIAdsFragment instance;
	private GIAds mGiAds;
	private Activity targetActivity;
	
	public void setGiAds(GIAds giads) {
		this.mGiAds = giads;
	}
	
	public void setUserId(String userId) {
		if (mGiAds != null) {
		    Log.i(LOG_TAG, "Setting user id to " + userId + ".");
			mGiAds.WithUser(userId);
		}
	}
	
	public static void attach(String projectId) {
		Log.i(LOG_TAG, "Starting to init GIAds project." + projectId);
		GIAds.SetApiVersion("");
		instance = new GIAdsFragment();
		instance.setGiAds(new GIAds(UnityPlayer.currentActivity, projectId));
		instance.targetActivity = UnityPlayer.currentActivity;
		// The commit is asynchronous, so lifecycle callbacks may arrive after attach returns.
		instance.targetActivity.getFragmentManager().beginTransaction().add(instance, "").commit();
		Log.i(LOG_TAG, "GIAds init for project " + projectId + " has finished.");
	}
	
	/**
	 * This relies on attach(projectId) having just set instance, so the user id goes to the newly
	 * created GIAds.
	 */
	public static void attach(String projectId, String userId) {
		attach(projectId);
		instance.setUserId(userId);
	}
	
	@Override
	public void onResume() {
		// Forwarding happens before super.onResume; with no GIAds set, only the superclass runs.
		if (mGiAds != null) {
		    Log.i(LOG_TAG, "Resume is detected.");
			mGiAds.OnResume(targetActivity);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mGiAds != null) {
		    Log.i(LOG_TAG, "Pause is detected.");
			mGiAds.OnPause(targetActivity);
		}
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mGiAds!=null) {
			Log.i(LOG_TAG, String.format("Activity result is detected %d %d.", requestCode, resultCode));
			mGiAds.OnActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
