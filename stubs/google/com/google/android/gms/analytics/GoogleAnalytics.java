// Stand-in for Google Analytics: trackers from the xml resource; activity starts/stops are logged (not the real SDK)
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import org.xmlpull.v1.XmlPullParser;

public final class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new instance in this stub, while the real getInstance returns one shared
     * instance.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    public Tracker newTracker(int xmlResId) {
        String id = null;
        XmlResourceParser p = context.getResources().getXml(xmlResId);
        try {
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "string".equals(p.getName())
                        && "ga_trackingId".equals(p.getAttributeValue(null, "name"))) {
                    id = p.nextText().trim();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            p.close();
        }
        return new Tracker(id);
    }

    public void reportActivityStart(Activity activity) {
        Log.i("GmsStandIn", "activity start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i("GmsStandIn", "activity stop " + activity.getClass().getSimpleName());
    }
}
