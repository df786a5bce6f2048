// Stand-in for Firebase Analytics' FirebaseAnalytics: no service; it records each logged event
// (name, a copy of its parameters and the user id set at the time) in order, one instance per
// application context.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {
    private static final Map<Context, FirebaseAnalytics> instances =
            new WeakHashMap<Context, FirebaseAnalytics>();

    /**
     * One logged event as it was recorded.
     */
    public static final class Event {
        public final String name;
        public final Bundle params;
        public final String userId;

        Event(String name, Bundle params, String userId) {
            this.name = name;
            this.params = params;
            this.userId = userId;
        }
    }

    private final List<Event> events = new ArrayList<Event>();
    private String userId;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (instances) {
            FirebaseAnalytics instance = instances.get(app);
            if (instance == null) {
                instance = new FirebaseAnalytics();
                instances.put(app, instance);
            }
            return instance;
        }
    }

    /**
     * Null clears the user id.
     */
    public synchronized void setUserId(String id) {
        userId = id;
    }

    /**
     * Events without a name are dropped, as an invalid event would be.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (name == null || name.isEmpty()) {
            return;
        }
        events.add(new Event(name, params == null ? null : new Bundle(params), userId));
    }

    /**
     * The events logged so far, oldest first.
     */
    public synchronized List<Event> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<Event>(events));
    }
}
