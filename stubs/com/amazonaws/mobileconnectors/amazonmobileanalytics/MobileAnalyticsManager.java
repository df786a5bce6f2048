// Stand-in for AWS Mobile Analytics' MobileAnalyticsManager: no service; one manager per app id,
// holding an event client that records and "submits" events locally and a session client.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> instances =
            new HashMap<String, MobileAnalyticsManager>();

    private final EventClient eventClient = new EventClient();
    private final SessionClient sessionClient = new SessionClient();

    private MobileAnalyticsManager() {
    }

    /**
     * Returns the manager already made for appId, or makes one. Throws IllegalArgumentException
     * for a null context or a null/empty app id or identity pool id.
     */
    public static MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
                                                             String identityPoolId) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId must not be empty");
        }
        if (identityPoolId == null || identityPoolId.isEmpty()) {
            throw new IllegalArgumentException("identityPoolId must not be empty");
        }
        synchronized (instances) {
            MobileAnalyticsManager manager = instances.get(appId);
            if (manager == null) {
                manager = new MobileAnalyticsManager();
                instances.put(appId, manager);
            }
            return manager;
        }
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }
}
