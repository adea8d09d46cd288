// Stand-in for Google Analytics' install referrer receiver: logs it (not the real SDK).
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignStandIn", "received " + intent.getAction() + " referrer=" + intent.getStringExtra("referrer"));
    }
}
