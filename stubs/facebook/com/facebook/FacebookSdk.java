// Stand-in for the Facebook SDK's FacebookSdk: logs init (not the real SDK).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookStandIn", "sdkInitialize " + context.getPackageName());
    }
}
