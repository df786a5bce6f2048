// Stand-in for the Facebook Audience Network SDK's AdSettings: remembers the test devices it is given.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

    private static final Set<String> testDevices = new HashSet<>();

    private AdSettings() {
    }

    public static synchronized void addTestDevice(String deviceIdHash) {
        if (deviceIdHash != null && !deviceIdHash.isEmpty()) {
            testDevices.add(deviceIdHash);
        }
    }
}
