/*
 * Confirms ad impressions with a server one at a time, in arrival order. enqueue reports each
 * impression to GIAds with status 0, adds it to a bounded queue and starts sendNext if the sender
 * is idle. sendNext sends the queue head over HTTP and keeps it queued until the server answers
 * OK. It then reports status 1, removes the head and sends the next one. After a failure,
 * scheduleRetry sends the same head again after a growing delay on a background thread. canSend is
 * checked before each send; enabled, toggled by pause and resume, only decides whether a pending
 * retry goes ahead.
 */
package com.elravo.giads.impressions;

import com.elravo.giads.GIAds;
import com.elravo.giads.config.AdsConfig;
import com.elravo.giads.utils.HttpRequest;
import com.elravo.giads.utils.Logger;
import com.elravo.giads.utils.ResponseCallback;
import com.elravo.giads.utils.StringCodec;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ImpressionSender
{
    public GIAds ads;
    public List<PendingConfirm> queue;
    public SendState state;
    public boolean enabled;
    public boolean canSend;

    /**
     * Seconds between retries, reset to confirmTimeout after each success.
     */
    public int retryDelay = AdsConfig.confirmTimeout;

    /**
     * IDLE means no send chain is running, SENDING means a request is out, and WAITING means a
     * retry timer is pending. Only IDLE lets enqueue, resume or setCanSend start a new chain.
     */
    enum SendState
    {
        CS_IDLE,
        CS_SENDING,
        CS_WAITING
    }

    public ImpressionSender(GIAds ads)
    {
        this.ads = ads;
        queue = new LinkedList<PendingConfirm>();
        state = SendState.CS_IDLE;
        enabled = true;
        canSend = true;
    }

    public void enqueue(String id, List<String> customValues)
    {
        Logger.debug("New Impression: " + id);
        // Reported before the capacity check, so an impression dropped because the queue is full
        // is still reported with status 0. Values past the third are ignored, and missing ones
        // become empty strings.
        ads.OnImpressionConfirm(id, customValues.size() > 0 ? customValues.get(0) : "", customValues.size() > 1 ? customValues.get(1) : "", customValues.size() > 2 ? customValues.get(2) : "", 0);

        synchronized (queue)
        {
            // Once the queue holds confirmMaxQueue entries, new impressions are discarded and
            // queued ones keep their place.
            if (queue.size() >= AdsConfig.confirmMaxQueue)
            {
                Logger.debug("Confirm max queue reached");
                return;
            }

            queue.add(new PendingConfirm(id, customValues));

            // Checked and left under the lock, so two callers can't both start from IDLE.
            if (state != SendState.CS_IDLE)
            {
                return;
            }
            state = SendState.CS_SENDING;
        }

        sendNext();
    }

    public void sendNext()
    {
        // Going back to IDLE lets a later setCanSend(true) or enqueue restart sending; the head
        // stays queued.
        if (!canSend)
        {
            Logger.debug("Can't send right now - can't load");
            state = SendState.CS_IDLE;
            return;
        }

        PendingConfirm next;
        synchronized (queue)
        {
            if (queue.size() <= 0)
            {
                Logger.debug("Confirm queue empty");
                return;
            }
            // Read but not removed. It is removed only on an OK reply, so a retry resends the same
            // item.
            next = queue.get(0);
        }

        state = SendState.CS_SENDING;

        // The query holds app, user and q, where q is the encoded JSON with id, user and custom c0
        // to c2. If building the JSON throws, the request is sent without q.
        String url = AdsConfig.confirmUrl + "app=" + ads.GetProjectID();
        url += "&user=" + ads.GetUser().getUserId();
        try
        {
            JSONObject request = new JSONObject();
            request.put("id", next.id);
            request.put("user", ads.GetUser().getUserId());
            JSONObject custom = new JSONObject();
            if (next.customValues.size() > 0)
            {
                custom.put("c0", next.customValues.get(0));
            }
            if (next.customValues.size() > 1)
            {
                custom.put("c1", next.customValues.get(1));
            }
            if (next.customValues.size() > 2)
            {
                custom.put("c2", next.customValues.get(2));
            }
            request.put("custom", custom);
            url += "&q=" + StringCodec.encode(request.toString());
        }
        catch (Exception ex)
        {
            Logger.debug("Failed to prepare confirm json");
        }
        Logger.debug("Impression url: " + url);
        new HttpRequest(url).send(true, new ResponseCallback()
        {
            @Override
            public void onSuccess(String data)
            {
                String status;
                try
                {
                    JSONObject response = new JSONObject(data);
                    status = response.getString("status");
                }
                catch (Exception ex)
                {
                    // A body without a JSON status field is compared whole, so a plain OK body
                    // also counts as success.
                    status = data;
                }

                if (!status.equals("OK"))
                {
                    Logger.debug("Impression failed: " + status);
                    state = SendState.CS_WAITING;
                    scheduleRetry();
                }
                else
                {
                    Logger.debug("Impression recorded");
                    synchronized (queue)
                    {
                        PendingConfirm confirmed = queue.get(0);
                        ads.OnImpressionConfirm(confirmed.id, confirmed.customValues.size() > 0 ? confirmed.customValues.get(0) : "", confirmed.customValues.size() > 1 ? confirmed.customValues.get(1) : "", confirmed.customValues.size() > 2 ? confirmed.customValues.get(2) : "", 1);
                        queue.remove(0);
                    }
                    retryDelay = AdsConfig.confirmTimeout;
                    // Sends the next item from inside this callback until the queue is empty.
                    if (queue.size() > 0) sendNext();
                    else state = SendState.CS_IDLE;
                }
            }

            @Override
            public void onError(String error)
            {
                Logger.debug("Got error while impression: " + error);
                state = SendState.CS_WAITING;
                scheduleRetry();
            }
        });
    }

    public void setCanSend(boolean val)
    {
        canSend = val;
        if (canSend && state == SendState.CS_IDLE) sendNext();
    }

    public void scheduleRetry()
    {
        // The delay grows before the first wait and is capped at five times confirmTimeout.
        // Example: confirmTimeout 2 and confirmInc 2 give waits of 4, 8, 10 and 10 seconds.
        retryDelay *= AdsConfig.confirmInc;
        if (retryDelay > AdsConfig.confirmTimeout * 5) retryDelay = AdsConfig.confirmTimeout * 5;
        Logger.debug("Will retry in " + retryDelay);
        Thread delayThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Converts seconds to milliseconds; an interrupt only ends the wait early.
                    Thread.sleep(retryDelay * 1000);
                }
                catch (Exception ex)
                {
                }
                // While paused, the chain stops here and returns to IDLE, so resume can restart
                // it.
                if (enabled) sendNext();
                else state = SendState.CS_IDLE;
            }
        });
        delayThread.start();
    }

    public void pause()
    {
        // A request already in flight still completes; only the next retry sees this flag.
        enabled = false;
    }

    public void resume()
    {
        enabled = true;
        if (state == SendState.CS_IDLE) sendNext();
    }

}
