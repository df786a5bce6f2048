package com.elravo.giads.utils;

public interface DownloadCallback {
	/**
	 * Downloading complete and successful
	 */
	void onComplete();

	/**
	 * Error occurred in downloading
	 * @param error Error message
	 */
	void onFailure(String error);
}
