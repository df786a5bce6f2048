// Stand-in for AWS Mobile Analytics' AnalyticsEvent: an event type with string attributes and
// numeric metrics, kept in the order they were added.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Map<String, Double> metrics = new LinkedHashMap<String, Double>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Adding a name again replaces its value.
     */
    public synchronized AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    /**
     * Adding a name again replaces its value.
     */
    public synchronized AnalyticsEvent withMetric(String name, Double value) {
        metrics.put(name, value);
        return this;
    }

    public String getEventType() {
        return eventType;
    }

    public synchronized Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(attributes));
    }

    public synchronized Map<String, Double> getMetrics() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Double>(metrics));
    }
}
