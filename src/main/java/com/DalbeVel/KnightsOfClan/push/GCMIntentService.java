/*
 * Handles GCM callbacks on the service's worker thread. Registration and unregistration are posted
 * through a Handler to the thread that created the service, where GCMManager records the state. A
 * message with a message extra is shown unless it is global (TARGET other than PRIVATE) and the
 * disableglobalpush preference is on. A shown message first logs every extra, then becomes a
 * notification built from the message text; it opens MainActivity when tapped and vibrates if the
 * vibrate preference is on.
 */
package com.DalbeVel.KnightsOfClan.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.DalbeVel.KnightsOfClan.MainActivity;
import com.DalbeVel.KnightsOfClan.R;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Set;
import java.util.StringTokenizer;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Last service instance that accepted a message. The static generateNotification uses it as
	 * the Context for the builder and the PendingIntent, so onMessage sets it before calling.
	 */
	private static GCMIntentService ms_this;
	/**
	 * Created when the service is constructed, so posted runnables run on that thread's looper
	 * rather than on the callback thread.
	 */
	private Handler handler = new Handler();
	
	public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(final Context context, final String registrationId) {
		handler.post( new Runnable() {

			@Override
			public void run() {
	    		GCMManager.getInstance().registerKakaoPush(context,  registrationId);
			}

		});
    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
		handler.post( new Runnable() {

			@Override
			public void run() {
	    		GCMManager.getInstance().unregisterKakaoPush(context, registrationId);
			}

		});
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		
		if( message != null )
		{
			boolean acceptOK = true;
			
			//targeting push 
			String pushkind = intent.getStringExtra("TARGET");
			// Only the exact value PRIVATE skips the opt-out check; a missing TARGET counts as a
			// global push.
			if( pushkind != null && pushkind.equals("PRIVATE") ){
				Log.i("Moderato", "This is targeting push");
			}else{
				//global push.
				SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE );
				// Defaults to empty when unset, so global pushes are shown unless the value is
				// exactly on.
				String disableGlobalPushFlag = pref.getString("disableglobalpush", "");
				if( disableGlobalPushFlag != null && disableGlobalPushFlag.equals("on") ){
					Log.i("Moderato", "global push ignored" );
					acceptOK = false;
				}
			}
			
			if( acceptOK )
			{
				Bundle b = intent.getExtras();
		        Set<String> keys = b.keySet();
		        Log.i("Moderato", "==========================================================");
		        
		        for(String key : keys) 
		        	Log.i("Moderato", key + " : " + b.getString(key));
		        
		        Log.i("Moderato", "==========================================================");
		        
		        ms_this = this;
				generateNotification(context, message);
			}
		}
    }

    /**
     * Method called on Error
     * */
    @Override
    protected void onError(Context context, String errorId) {
    	Log.i("Moderato", "Received error: " + errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
        // The timestamp, cut to int, serves as both the notification id and the PendingIntent
        // request code, so each message gets its own notification instead of replacing the
        // previous one.
        long when = System.currentTimeMillis();

        String title = context.getString(R.string.app_name);
        
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE );

		NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder( ms_this )
					.setSmallIcon( R.drawable.ic_push )
					.setContentTitle( title )
					.setContentText( message );

        String delims = "\n";
        NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();
        notificationStyle.setBigContentTitle( title ); /* 떨쳐 냈을때 나오는 Notification의 제목 */
        // StringTokenizer skips empty lines, so a message with the lines Hi, a blank line and Bye
        // gives two inbox lines, Hi and Bye, and Hi becomes the ticker.
        StringTokenizer st = new StringTokenizer( message, delims );
        int index = 1;

		while( st.hasMoreElements() )
		{
            String lineText = st.nextElement().toString();
        	notificationStyle.addLine(lineText);

			// the first line is used as the ticker text
			if( index == 1 )
			{
                mBuilder.setTicker( lineText );
				index = 0;
			}
        }

		mBuilder.setAutoCancel( true );
		Intent intent = new Intent( GCMIntentService.ms_this, MainActivity.class );
		// FLAG_CANCEL_CURRENT cancels any earlier intent with the same request code before this
		// one is created.
		PendingIntent pendingIntent = PendingIntent.getActivity( GCMIntentService.ms_this, (int)when, intent, PendingIntent.FLAG_CANCEL_CURRENT );
        mBuilder.setContentIntent( pendingIntent );
		mBuilder.setStyle( notificationStyle );

		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		mNotificationManager.notify( (int)when, mBuilder.build() );

        String vibrateFlag = pref.getString("vibrate", "");
        if( vibrateFlag != null && vibrateFlag.equals("on") ){
    		Vibrator vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
    		vibrator.vibrate( 500 );
        }
    }
}
