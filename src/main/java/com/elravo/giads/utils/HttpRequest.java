package com.elravo.giads.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * One HTTP call: GET without a body, POST with one. The result arrives through the callback.
 */
public class HttpRequest {
    private String url;
    private String body;
    /**
     * Selects StringCodec decoding in onResponse. Whether the request is queued is decided by
     * BatchManager from the URL and batch state.
     */
    private boolean decodeResponse;
    private ResponseCallback callback;

    /**
     * Default constructor
     * @param _url Url for request
     */
    public HttpRequest(String _url) {
        this.url = _url;
        this.body = null;
        this.decodeResponse = false;
        this.callback = null;
    }

    /**
     * Getting url of this request
     * @return String url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Setting post body
     * @param _body Post body
     */
    public void setBody(String _body) {
        // Assigning
        this.body = _body;
    }

    /**
     * Sending request
     * @param callback Response callback
     */
    public void send(boolean decodeResponse, final ResponseCallback callback) {
        // Assigning callback
        this.decodeResponse = decodeResponse;
        // Set before addToBatch, because a batch result later calls onResponse or onError, which
        // read these fields.
        this.callback = callback;

        // Trying to batch this request
        if(BatchManager.addToBatch(this)) {
            // No thread is started. The callback runs later from the batch response thread.
            Logger.debug("Request will be batched: " + this.url);
        } else {
            // Executing background task
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Creating url connection
                        URL url = new URL(HttpRequest.this.url);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // Connection configuration
                        try {
                            // Convert body
                            if(body != null) {
                                // Get UTF-8
                                byte[] byteArray = body.getBytes(Charset.forName("UTF-8"));

                                // Setup connection properties
                                connection.setRequestMethod("POST");
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                // The content length is the UTF-8 byte count, not the character
                                // count.
                                connection.setFixedLengthStreamingMode(byteArray.length);

                                // Writing body
                                OutputStream os = connection.getOutputStream();
                                os.write(byteArray);
                            }

                            // An injected failure throws before connecting and reaches the catch,
                            // which calls onError.
                            FailureInjector.check(FailureInjector.FailureType.AUCTION_FAIL_NETWORK);

                            // Send and receive response
                            connection.connect();

                            // Check status code for ok (200)
                            int responseCode = connection.getResponseCode();
                            // Only 200 counts as success. Any other code, including other 2xx, is
                            // an error.
                            if(responseCode != HttpURLConnection.HTTP_OK) {
                                // Iterating over response header to find some issues here
                                Map<String, List<String>> headerFields = connection.getHeaderFields();
                                Logger.debug("Printing Response Header...\n");
                                for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
                                    Logger.debug(entry.getKey() + ": " + entry.getValue());

                                callback.onError("Non-ok http: " + responseCode);
                            } else {
                                // Getting body
                                BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                                String response = readBody(is);

                                // Calling proper callback
                                HttpRequest.this.onResponse(response);
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The message may be null.
                        callback.onError(e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Running proper callbacks on response
     * @param response Response body
     */
    public void onResponse(String response) {
        // Decoding response if requested
        if(decodeResponse)
            callback.onSuccess(StringCodec.decode(response));
        else
            callback.onSuccess(response);
    }

    /**
     * Running proper callbacks on error
     * @param error Error message
     */
    public void onError(String error) {
        // Reporting error
        callback.onError(error);
    }

    /**
     * Read input stream as string
     * @param is Input stream
     * @return String
     */
    private String readBody(InputStream is) throws IOException {
        // Reads one byte per call, with the buffered stream absorbing the cost. toString decodes
        // with the platform default charset, which is UTF-8 on Android.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i = is.read();
        while(i != -1)
        {
            bos.write(i);
            i = is.read();
        }
        return bos.toString();
    }
}
