package com.DalbeVel.KnightsOfClan.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * {@link BroadcastReceiver} that receives GCM messages and delivers them to an
 * application-specific {@link GCMIntentService} subclass.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

/**
 * Gets the class name of the intent service that will handle GCM messages.
 */
  @Override
  protected String getGCMIntentServiceClassName( Context context )
  {
    // The service lives in the push subpackage, so its full class name is returned here.
    return GCMIntentService.class.getCanonicalName();
  }
}
