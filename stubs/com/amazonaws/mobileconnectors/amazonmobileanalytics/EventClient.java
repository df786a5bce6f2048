// Stand-in for AWS Mobile Analytics' EventClient: creates events, keeps recorded events in order
// and moves them to a submitted list on submitEvents (no service to send them to).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> recorded = new ArrayList<AnalyticsEvent>();
    private final List<AnalyticsEvent> submitted = new ArrayList<AnalyticsEvent>();

    EventClient() {
    }

    /**
     * Throws IllegalArgumentException for a null or empty event type.
     */
    public AnalyticsEvent createEvent(String eventType) {
        if (eventType == null || eventType.isEmpty()) {
            throw new IllegalArgumentException("eventType must not be empty");
        }
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        if (event == null) {
            throw new IllegalArgumentException("event must not be null");
        }
        recorded.add(event);
    }

    public synchronized void submitEvents() {
        submitted.addAll(recorded);
        recorded.clear();
    }

    /**
     * Events recorded and not yet submitted, oldest first.
     */
    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return Collections.unmodifiableList(new ArrayList<AnalyticsEvent>(recorded));
    }

    /**
     * Events submitted so far, oldest first.
     */
    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return Collections.unmodifiableList(new ArrayList<AnalyticsEvent>(submitted));
    }
}
