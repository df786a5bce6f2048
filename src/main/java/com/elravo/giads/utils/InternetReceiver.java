package com.elravo.giads.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.elravo.giads.GIAds;

/**
 * Internet receiver implementation
 */
public class InternetReceiver extends BroadcastReceiver {
	/**
	 * Main reference
	 */
	private GIAds ads;

	/**
	 * Flag - registered receiver or not?
	 */
	private boolean registered;

	/**
	 * Constructor for internet receiver
	 * @param _ads Main ads object
	 */
	public InternetReceiver(GIAds _ads) {
		// Storing ads reference
		this.ads = _ads;

		// Not registered
		this.registered = false;

		// Registering in receiver
		register(_ads.GetContext());
	}

	/**
	 * The registered flag prevents unregistering twice, which the platform rejects for an unknown
	 * receiver.
	 */
	public void pause(Context context) {
		// Check for registering
		if(registered) {
			unregister(context);
		}
	}

	public void resume(Context context) {
		// Check for registering
		if(!registered) {
			register(context);
		}
	}

	/**
	 * Registering internet receiver
	 * @param context Activity
	 */
	public void register(Context context) {
		Logger.debug("Registering internet receiver");

		try {
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(this, intentFilter);
			// The flag is set only after registration succeeds.
			registered = true;
		} catch (Exception e) {
			Logger.debug("Failed to register receiver: " + e.getMessage());
		}
	}

	/**
	 * Unregistering
	 * @param context Application context
	 */
	public void unregister(Context context) {
		Logger.debug("Unregistering internet receiver");
		// Cleared before the call, so a failed unregister still counts as unregistered and resume
		// will register again.
		registered = false;

		try {
			context.unregisterReceiver(this);
		} catch (Exception e) {
			Logger.debug("Failed to unregister receiver: " + e.getMessage());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing EXTRA_NO_CONNECTIVITY counts as connected. OnInternetAvailable fires on every
		// such broadcast, including repeats, and loss of connection is not reported.
		Logger.debug("GIInternetReceiver got intent " + intent.getAction());

		// Has connectivity flag
		boolean hasConnection = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		// Processing callback
		if(hasConnection) {
			// Debug
			Logger.debug("Internet available");

			// Notify main object
			ads.OnInternetAvailable();
		}

	}
}
