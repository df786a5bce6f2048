// Stand-in for AWS Mobile Analytics' SessionClient: keeps whether the session is paused or running
// (running from the start).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    private boolean paused;

    SessionClient() {
    }

    public synchronized void pauseSession() {
        paused = true;
    }

    public synchronized void resumeSession() {
        paused = false;
    }

    public synchronized boolean isPaused() {
        return paused;
    }
}
