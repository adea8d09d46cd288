// Stand-in for the IGAWorks ad SDK's install referrer receiver: logs it (not the real SDK).
package com.igaworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IgawReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("IgawStandIn", "received " + intent.getAction() + " referrer=" + intent.getStringExtra("referrer"));
    }
}
