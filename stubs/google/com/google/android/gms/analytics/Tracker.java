// Stand-in for Google Analytics' Tracker: hits are logged with the tracking id (not the real SDK)
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public final class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        Log.i("GmsStandIn", "hit " + trackingId + " screen=" + screenName + " " + hit);
    }
}
