// Stand-in for the IGAWorks ad SDK's IgawCommon: logs its calls (not the real SDK).
package com.igaworks;

import android.app.Activity;
import android.util.Log;

public final class IgawCommon {
    public static void startApplication(Activity activity) {
        Log.i("IgawStandIn", "startApplication " + activity.getClass().getName());
    }

    public static void startSession(Activity activity) {
        Log.i("IgawStandIn", "startSession " + activity.getClass().getName());
    }

    public static void endSession() {
        Log.i("IgawStandIn", "endSession");
    }
}
