package com.elravo.giads.utils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elravo.giads.config.AdsConfig;

/**
 * Gathers requests sent between beginBatch and endBatch into one "batch" call. Each result is
 * routed back to its request by matching function and params.
 */
public class BatchManager {
    /**
     * Batch state of beginning and ending batch processing, guarded by the class lock
     */
    private enum BatchState {
        FREE,
        STARTING,
        FINALIZING
    }

    /**
     * State used to differentiate between free and running batch
     */
    private static BatchState state = BatchState.FREE;

    /**
     * Queue of requests to batch
     */
    private static List<HttpRequest> queue = new LinkedList<HttpRequest>();

    /**
     * Beginning batch handling
     */
    public static void beginBatch() {
        synchronized (BatchManager.class) {
            if(state == BatchState.FREE) {
                state = BatchState.STARTING;
                Logger.debug("Waiting for batched requests");
            } else {
                Logger.debug("Trying to start batch with non-free state: " + state);
            }
        }
    }

    /**
     * Finish batch handling
     */
    public static void endBatch() {
        // Updating state
        synchronized (BatchManager.class) {
            // endBatch acts only in STARTING. Repeated or unmatched calls are logged and ignored.
            if(state != BatchState.STARTING) {
                Logger.debug("Trying to end batch with non-starting state: " + state);
                return;
            }

            // Setting finalization
            state = BatchState.FINALIZING;
        }

        // In FINALIZING, addToBatch refuses new requests, so the queue no longer grows.
        Logger.debug("Finalizing batch with requests: " + queue.size());

        // Sending queue
        if(queue.size() > 0)
            sendBatch();
        else
            synchronized (BatchManager.class) { state = BatchState.FREE; }
    }

    /**
     * Adding some request to batch before sending
     * @param request Request to add
     * @return Returns false if request wasn't batched - need to send as usual
     */
    public static boolean addToBatch(HttpRequest request) {
        synchronized (BatchManager.class) {
            // Check if state is available for batchable requests
            if(state == BatchState.STARTING && isBatchable(request.getUrl())) {
                queue.add(request);
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Sending requests in queue
     */
    private static void sendBatch() {
        // Generating requests json
        try {
            JSONObject batch = new JSONObject();
            JSONArray requests = new JSONArray();
            for(HttpRequest request : queue) {
                // Generating request json
                JSONObject jrequest = new JSONObject();

                // Parsing url
                String url = request.getUrl().substring(AdsConfig.baseUrl.length());
                // Example: baseUrl + "ads/get?a=1&b=2" gives func "ads/get" and params "a=1&b=2".
                // Without a query, params is "".
                String[] parts = url.split("\\?");
                if(parts.length == 2) {
                    jrequest.put("func", parts[0]);
                    jrequest.put("params", parts[1]);
                } else {
                    jrequest.put("func", url);
                    jrequest.put("params", "");
                }

                requests.put(jrequest);
            }

            batch.put("requests", requests);

            Logger.debug("Batch request: " + batch.toString());

            // Creating and firing batch request
            new HttpRequest(AdsConfig.baseUrl + "batch?q=" + URLEncoder.encode(batch.toString()))
            .send(false, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    // Parsing response as json
                    try {
                        JSONObject json = new JSONObject(response);
                        // The response must use the key spelled exactly "reponses".
                        JSONArray batchList = json.getJSONArray("reponses");

                        // Processing responses
                        for(int i = 0; i<batchList.length(); i++)
                        {
                            // Getting object
                            JSONObject obj = batchList.getJSONObject(i);
                            String func = obj.getString("func");
                            String params = obj.getString("params");

                            // Checking status code
                            JSONObject result = obj.getJSONObject("result");
                            int code = result.getInt("statusCode");
                            // Only 200 entries reach onResponse. Every other code reports onError
                            // to its request.
                            if(code ==  HttpURLConnection.HTTP_OK) {
                                String body = result.getString("body");

                                // Search requester
                                HttpRequest requester = findRequester(func, params);
                                // Takes the first match out of the queue, so requests with
                                // identical func and params get one result each.
                                if(requester != null)
                                    requester.onResponse(body);
                                else
                                    Logger.debug("Failed to find requester: " + func + " / " + params);

                            } else {
                                Logger.debug("Request failed with non-200: " + code);

                                // Search requester
                                HttpRequest requester = findRequester(func, params);
                                if(requester != null)
                                    requester.onError("Batch non-200");
                                else
                                    Logger.debug("Failed to find requester: " + func + " / " + params);
                            }
                        }

                        // Clearing queue
                        synchronized (BatchManager.class) {
                            // The queue is replaced and FREE is set only after every result has
                            // been dispatched.
                            queue = new LinkedList<HttpRequest>();
                            state = BatchState.FREE;
                        }
                    } catch (Exception e) {
                        Logger.debug("Failed to parse batch result: " + e.getMessage());

                        // Requests still without a result fail, and the batch is free again
                        failBatch();
                    }
                }

                @Override
                public void onError(String error) {
                    // A transport error fails every queued request.
                    failBatch();
                }
            });
        } catch (Exception e) {
            Logger.debug("Failed to prepare batch request: " + e.getMessage());

            // Failing batch
            failBatch();
        }
    }

    /**
     * Searching requester in queue and taking it out, as it gets its result now
     * @param func Function
     * @param params Parameters
     * @return Requester or null if there is no one
     */
    private static HttpRequest findRequester(String func, String params) {
        // Parsing must stay in step with sendBatch, or results will not find their requests.
        for(HttpRequest request : queue) {
            // Substract initial url
            String url = request.getUrl().substring(AdsConfig.baseUrl.length());

            // Split it into 2 or less
            String[] parts = url.split("\\?");
            if(parts.length == 2) {
                if(parts[0].equals(func) && parts[1].equals(params))
                    return queue.remove(queue.indexOf(request));
            } else {
                if(parts[0].equals(func) && params.equals(""))
                    return queue.remove(queue.indexOf(request));
            }
        }

        return null;
    }

    /**
     * Failing batch request that might broke at any stage
     */
    private static void failBatch() {
        Logger.debug("Batch failed");

        // Fail queue
        for(HttpRequest request : queue)
            request.onError("Failed batch");

        // Clear queue
        synchronized (BatchManager.class) {
            queue = new LinkedList<HttpRequest>();
            state = BatchState.FREE;
        }
    }

    /**
     * Is that url works with batch system?
     * @param url Url
     * @return False if this url cannot be batched, true otherwise
     */
    private static boolean isBatchable(String url) {
        // Only requests started with baseUrl are batchable
        if(url.startsWith(AdsConfig.baseUrl))
            return true;
        else
            return false;
    }
}
