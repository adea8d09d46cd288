// Stand-in for Google Analytics' HitBuilders: an event hit as a map (not the real SDK)
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HitBuilders {
    public static final class EventBuilder {
        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        /**
         * Keys here are plain names with no hit type, unlike the real builder's Measurement
         * Protocol parameter keys.
         */
        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(hit);
        }
    }
}
