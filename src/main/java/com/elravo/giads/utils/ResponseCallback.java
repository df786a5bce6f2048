package com.elravo.giads.utils;

/**
 * In the callers shown, both methods run on a worker thread, not the main thread.
 */
public interface ResponseCallback {
    /**
     * When there is some response
     * @param response Response
     */
    void onSuccess(String response);

    /**
     * When error occurred
     * @param error Error description
     */
    void onError(String error);
}
