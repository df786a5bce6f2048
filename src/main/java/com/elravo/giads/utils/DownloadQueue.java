package com.elravo.giads.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Downloads queued requests on a worker thread.
 */
public class DownloadQueue implements Runnable {
	/**
	 * States switching between them two
	 */
	private enum WorkerState {
		NONE,
		RUNNING
	}

	/**
	 * Download request structure
	 */
	public class DownloadRequest {
		public String url;
		public String path;
		public DownloadCallback callback;

		public DownloadRequest(String url, String path, DownloadCallback callback) {
			this.url = url;
			this.path = path;
			this.callback = callback;
		}
	}

	/**
	 * List of waiting download requests
	 */
	private List<DownloadRequest> pending;

	/**
	 * Download state - started or none
	 */
	private WorkerState state;

	/**
	 * Worker thread running over this object
	 */
	private Thread worker;

	/**
	 * Constructor
	 */
	public DownloadQueue() {
		// Initializing array
		this.pending = new LinkedList<DownloadRequest>();

		// Setting idle mode
		this.state = WorkerState.NONE;
	}

	/**
	 * Enqueueing some new download job
	 * it will start download if non-existent
	 * @param url Url
	 * @param path Path
	 * @param callback Callback
	 */
	public void enqueue(String url, String path, DownloadCallback callback) {
		// Enqueueing with lock
		synchronized (this.pending) {
			// Both the add here and the remove in run hold the pending monitor.
			this.pending.add(new DownloadRequest(url, path, callback));
		}

		// Starting worker if needed
		startWorker();
	}

	public void startWorker() {
		// Checking if needed to start worker thread
		synchronized (this) {
			// A worker starts only while state is NONE.
			if(this.state == WorkerState.NONE) {
				this.worker = new Thread(this);
				this.worker.start();

				this.state = WorkerState.RUNNING;
			}
		}
	}

	/**
	 * Takes at most one request, downloads it, and returns to idle.
	 */
	public void run() {
		Logger.debug("Download queue thread started");

		// Trying to extract 1 single pending request
		DownloadRequest task = null;
		synchronized (this.pending) {
			if(pending.size() > 0) {
				task = pending.get(0);
				pending.remove(0);
			}
		}

		// Running downloading of task
		if(task != null)
			download(task);

		// Back to idle; a request left pending starts the next worker
		this.state = WorkerState.NONE;
		if(pending.size() > 0)
			startWorker();

		Logger.debug("Download queue thread finished");
	}

	public void download(DownloadRequest task) {
		try {
			// Creating new download
			Logger.debug("!!! Downloading file: " + task.url + " to " + task.path);

			URL url = new URL(task.url);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			OutputStream output = null;

			try {
				// Creating new file requested
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				// Writes to path + ".tmp" and renames only after the whole body has been read, so
				// a partial file never sits at path.
				output = new FileOutputStream(new File(task.path + ".tmp"));

				byte data[] = new byte[8192];
				int count;
				int total = 0;

				// Reading input stream
				while ((count = in.read(data)) != -1) {
					output.write(data, 0, count);
					total += count;

				}

				// Writing downloaded log
				Logger.debug("Downloaded " + task.path + ": " + Math.round(total / 1024 / 1024.0 * 100) / 100.0 + " MB");

				// Moving file
				new File(task.path + ".tmp").renameTo(new File(task.path));
			} finally {
				// Runs even when reading fails, disconnecting and closing the output.
				urlConnection.disconnect();

				if(output != null) output.close();
			}

			// onComplete comes only after the streams are closed. Any exception goes to onFailure,
			// whose message may be null.
			task.callback.onComplete();
		} catch (Exception e) {
			task.callback.onFailure(e.getMessage());
		}
	}
}
