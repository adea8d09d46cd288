/*
 * Singleton that drives GCM registration and tells listeners when the registration state changes.
 * register asks GCMRegistrar for a token only when none is stored or force is set; the token then
 * arrives in GCMIntentService.onRegistered, which hands it back here. A stored token that is not
 * yet marked as registered on the server is passed straight to registerKakaoPush. Both
 * registerKakaoPush and unregisterKakaoPush update the registrar's on-server flag and notify
 * listeners through a posted runnable.
 */
package com.DalbeVel.KnightsOfClan.push;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.DalbeVel.KnightsOfClan.MainActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

public class GCMManager {

	private static GCMManager instance = null;
	
	public static GCMManager getInstance()
	{
		// Double-checked: the lock is taken only while the instance is still null.
		if(instance == null) {
			synchronized (GCMManager.class) {
				if(instance == null) {
					instance = new GCMManager();
				}
			}
		}
		
		return instance;
	}

	private GCMManager()
	{
		
	}
	
	/**
	 * Created by the first addListener; until then, notifications reach no one.
	 */
	private ArrayList<IStatusListener> listeners;
	
	public void addListener( IStatusListener l )
	{
		if( listeners == null ){
			listeners = new ArrayList<GCMManager.IStatusListener>();
		}
		listeners.add( l );
	}
	public void removeListener( IStatusListener l )
	{
		if( listeners != null ){
			listeners.remove( l );
		}
	}
	private void notifyAllListeners( final boolean registerd )
	{
		
		  // Handler() binds to the calling thread's Looper, so callers need one; the listeners
		  // then run on that thread after this method returns.
		  Handler mainHandler = new Handler( );
		  
		  mainHandler.post(new Runnable() {
			  
		     @Override
		     public void run() {
		        if( listeners != null ) {
		        	for( IStatusListener listener : listeners ) {
		        		listener.onStatusChanged( registerd );
		        	}
		        }
		     }
		  });
	}
	
    public interface IStatusListener
    {
    	public void onStatusChanged( boolean registered );
    }
	
	public void register(Context context, boolean force)
	{
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");

       // Make sure the device has the proper dependencies.
       GCMRegistrar.checkDevice(context);
       
       // GCMIntentService must have been properly configured in
       // the AndroidManifest.xml file. Otherwise, it won't run
       // and the app will crash.
       GCMRegistrar.checkManifest(context);
       final String regId = GCMRegistrar.getRegistrationId(context);
       if (regId.equals("") || force)
       {
           // Registers application with GCM.
           GCMRegistrar.register(context, CommonUtilities.SENDER_ID);

       }
       else
       {
           // Device is already registered on GCM, check server.
           if (GCMRegistrar.isRegisteredOnServer(context))
           {
        	   Log.i("Moderato", "gcm already registerd.");
           }
           else
           {
               registerKakaoPush(context, regId);
           }
       }
	}
	
	public void unregister(Context context)
	{
		GCMRegistrar.unregister(context);
	}
	
    void registerKakaoPush(Context context, String regId)
    {
		// An empty token changes nothing. Only a non-empty regId is passed to
		// MainActivity.nativeOnReceivePushToken, sets the server flag and makes listeners hear
		// true.
		if( !TextUtils.isEmpty(regId) ){
			MainActivity.nativeOnReceivePushToken(regId);


		GCMRegistrar.setRegisteredOnServer(context, true);
		notifyAllListeners(true);
    	}
    }
    
    void unregisterKakaoPush(final Context context, String registrationId)
    {
        // set false, 서버와 등록 상태 변경을 합니다.

		if( !TextUtils.isEmpty(registrationId) ){
			GCMRegistrar.setRegisteredOnServer(context, false);
			notifyAllListeners(false);
		}else{
			GCMRegistrar.setRegisteredOnServer(context, false);
			notifyAllListeners(false);
		}
    }

    
    private void checkNotNull(Object reference, String name) 
    {
        if (reference == null)
        {
            throw new NullPointerException(name + " is null!!");
        }
    }
}
