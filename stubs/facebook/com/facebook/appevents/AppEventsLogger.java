// Stand-in for the Facebook SDK's AppEventsLogger: logs its calls (not the real SDK).
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public final class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("FacebookStandIn", "activateApp " + context.getClass().getName());
    }

    public static void deactivateApp(Context context) {
        Log.i("FacebookStandIn", "deactivateApp " + context.getClass().getName());
    }
}
