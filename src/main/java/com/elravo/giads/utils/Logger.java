package com.elravo.giads.utils;

import android.util.Log;

import com.elravo.giads.config.AdsConfig;

/**
 * Class for logging to logcat
 */
public class Logger {
	/**
	 * Displaying debug log
	 * @param message Message
	 */
	public static void debug(String message) {
	  // Every level is silenced when verboseLogging is false. Callers still build the message
	  // string. All output uses the tag "GIAds".
	  if(AdsConfig.verboseLogging)
		  Log.d("GIAds", message);
	}

	/**
	 * Displaying warning message log
	 * @param message Message
	 */
	public static void warning(String message) {
	  if(AdsConfig.verboseLogging)
		  Log.w("GIAds", message);
	}

	/**
	 * Displaying error message
	 * @param message Message
	 */
	public static void error(String message) {
	  if(AdsConfig.verboseLogging)
		  Log.e("GIAds", message);
	}
}
