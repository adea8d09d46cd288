/*
 * Passes every broadcast to IgawReceiver first. For the Play Store install-referrer action it then
 * saves the utm_source value and forwards the intent to CampaignTrackingReceiver.
 */
package com.DalbeVel.KnightsOfClan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.igaworks.IgawReceiver;

public class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		Log.i("Moderato", "ReferrerReceiver executed");
		
		IgawReceiver igaw_receiver = new IgawReceiver();
		igaw_receiver.onReceive(context, intent);
		
		final String action = intent.getAction();

		if (action != null && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER"))
		{
			try {
				String myreferer = intent.getStringExtra("referrer");
				// A referrer of "utm_source=abc&utm_medium=cpc" stores "abc" under the key
				// "referrer" in the "pref" preferences; with no utm_source entry nothing is
				// stored. A missing extra makes split throw, and the catch absorbs it so the
				// campaign receiver still runs.
				String[] arr = myreferer.split("&");
				String utm_sorce_value = null;
				for (String s : arr) {
					if (s.startsWith("utm_source=")) {
						utm_sorce_value = s
								.substring("utm_source=".length());
						break;
					}
				}
				if (utm_sorce_value != null) {
					SharedPreferences prefs = context.getSharedPreferences(
							"pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("referrer", utm_sorce_value);
					editor.commit();
					Log.i("Moderato", utm_sorce_value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			CampaignTrackingReceiver campaign_trackingreceiver = new CampaignTrackingReceiver();
			campaign_trackingreceiver.onReceive(context, intent);
		}
	}
}
