package com.elravo.giads.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elravo.giads.GIAds;

/**
 * Tells which kind of network the device is on, for the stats
 */
public class ConnectionMonitor {
	private Activity activity;

	public ConnectionMonitor(Activity activity, GIAds ads) {
		this.activity = activity;
	}

	/**
	 * Type of the active connected network (ConnectivityManager.TYPE_*), -1 when there is none
	 */
	public int getState() {
		try {
			ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null && info.isConnected())
				return info.getType();
		} catch (Exception e) {
			Logger.warning("Failed to read connection state: " + e.getMessage());
		}
		return -1;
	}
}
