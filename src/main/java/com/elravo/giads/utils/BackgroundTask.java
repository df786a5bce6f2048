package com.elravo.giads.utils;

/**
 * Executing code on background thread
 */
public class BackgroundTask {
	/**
	 * Constructor
	 * @param code
	 */
	public BackgroundTask(Runnable code) {
		// Starts a new unpooled thread per task. No handle is kept, so it can be neither joined
		// nor cancelled.
		new Thread(code).start();
	}
}
