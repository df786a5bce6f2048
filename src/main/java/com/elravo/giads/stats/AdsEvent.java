package com.elravo.giads.stats;

import java.util.LinkedList;
import java.util.List;

/**
 * A game or custom event with its attributes and metrics. GIAds marks it with a prefix before it
 * goes to the stats senders and the hooks.
 */
public class AdsEvent {
    public static class Attribute {
        public String name;
        public String value;

        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class Metric {
        public String name;
        public double value;

        public Metric(String name, double value) {
            this.name = name;
            this.value = value;
        }
    }

    public String mEventName;
    public List<Attribute> mAttributes = new LinkedList<Attribute>();
    public List<Metric> mMetrics = new LinkedList<Metric>();
    private String baseName;

    public AdsEvent(String name) {
        baseName = name;
        mEventName = name;
    }

    /**
     * The name becomes prefix + "." + the name the event was created with; a second call replaces
     * the prefix.
     */
    public void SetPrefix(String prefix) {
        mEventName = prefix + "." + baseName;
    }
}
