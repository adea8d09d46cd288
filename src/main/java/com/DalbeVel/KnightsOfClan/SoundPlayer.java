/*
 * Plays sound effects through one SoundPool, keyed by file path. preloadSound loads a path once
 * and caches its sample id. playSound plays a cached sample, or starts the load and leaves the
 * play to m_listener, so the first call for a new path returns INVALID_STREAM_ID. Each stream id
 * playSound receives goes into a per-path list, which stopSound, stopAllSounds, setSoundsVolume
 * and unloadSound walk. Volume lives in static fields shared by all instances, and end releases
 * the pool and rebuilds it, along with every map, through initData.
 */
package com.DalbeVel.KnightsOfClan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class SoundPlayer {
	private static final int INVALID_SOUND_ID = -1;
	
	/**
	 * Stream ids returned by SoundPool.play for each path. Entries are added on every play and
	 * removed by stopSound, stopAllSounds and unloadSound.
	 */
	private HashMap<String, ArrayList<Integer>> mPathStreamIDsMap;
	/**
	 * Sample id per path, as returned by createSoundIdFromAsset. A failed load is stored too, as
	 * INVALID_SOUND_ID, so preloadSound does not load that path again.
	 */
	private HashMap<String, Integer> mPathSoundIdMap;
	/**
	 * Sounds asked to play while still loading, by sample id: their path and whether they loop.
	 */
	private HashMap<Integer, String> mLoadingPathMap;
	private HashMap<Integer, Boolean> mLoadingLoopMap;
	private static float mLeftVolume;
	private static float mRightVolume;
	private SoundPool mSoundPool;
	private Context mContext;
	
	private static final int INVALID_STREAM_ID = -1;
	private static final int SOUND_QUALITY = 5;
	private static final int SOUND_PRIORITY = 1;
	private static final float SOUND_RATE = 1.0f;
	private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 10;
	
	public SoundPlayer(Context context)
	{
		mContext = context;
		initData();
	}
	
	/**
	 * Returns the cached sample id for path and loads only on the first call. The returned id may
	 * still be loading, since SoundPool loads asynchronously.
	 */
	public int preloadSound(String path)
	{
		if (mPathSoundIdMap.get(path) == null) 
        {
            Integer soundId = createSoundIdFromAsset(path);
            mPathSoundIdMap.put(path, soundId);
        }
		
		return mPathSoundIdMap.get(path);
	}
	
	/**
	 * Stops every tracked stream of path before unloading its sample, then drops the path from the
	 * stream map, the pending-load map and the sample-id map.
	 */
	public void unloadSound(String path)
	{
		ArrayList<Integer> streams = mPathStreamIDsMap.get(path);
        if (streams != null) 
        {
            for (int stream : streams) 
            {
                mSoundPool.stop(stream);
            }
        }
        mPathStreamIDsMap.remove(path);
        
        int soundId = mPathSoundIdMap.get(path);
        mSoundPool.unload(soundId);
        mLoadingPathMap.remove(soundId);
        mPathSoundIdMap.remove(path);
	}
	
	SoundPool.OnLoadCompleteListener m_listener = new SoundPool.OnLoadCompleteListener() {
		
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// Status 0 means the load succeeded. Only samples that playSound asked for are played.
			// This runs on the main thread, so it shares playSound's lock.
			synchronized (SoundPlayer.this)
			{
				// The pending entries are removed first, so the playSound call below finds the
				// sample id cached and plays it instead of queueing it again.
				String path = mLoadingPathMap.remove(sampleId);
				Boolean isLoop = mLoadingLoopMap.remove(sampleId);
				if(status == 0 && path != null)
				{
					playSound(path, isLoop);
				}
			}
		}
	};
	
	public synchronized int playSound(String path, boolean isLoop)
	{
		int ret = INVALID_STREAM_ID;
		
		Integer soundId = mPathSoundIdMap.get(path);
		if(soundId != null)
		{
			// A loop value of -1 repeats until stopped and 0 plays once; the shared volume is
			// applied to both channels.
			ret = mSoundPool.play(soundId, SoundPlayer.mLeftVolume, SoundPlayer.mRightVolume, SOUND_PRIORITY,
     				isLoop?-1:0, SOUND_RATE);
			ArrayList<Integer> ids = mPathStreamIDsMap.get(path);
			if(ids == null)
			{
				ids = new ArrayList<Integer>();
				mPathStreamIDsMap.put(path, ids);
			}
			ids.add(ret);
		}
		else
		{
			// On this first call the sound only starts loading and INVALID_STREAM_ID is returned.
			// The listener plays it later, and playSound records that stream id.
			int soundIdl = preloadSound(path);
			if(soundIdl == INVALID_SOUND_ID)
			{
				return ret;
			}
			else
			{
				// play the sound as soon as it has finished loading
				mLoadingPathMap.put(soundIdl, path);
				mLoadingLoopMap.put(soundIdl, isLoop);
	  			mSoundPool.setOnLoadCompleteListener(m_listener);
			}
		}
		
		return ret;
	}
	
	/**
	 * Stops the stream, then drops its id from the first path list that contains it; an id that is
	 * not tracked is only stopped.
	 */
	public void stopSound(int streamID)
	{
		mSoundPool.stop(streamID);
		
		Set<String> set = mPathStreamIDsMap.keySet();
		
		for (Iterator<?> iter = set.iterator(); iter.hasNext();) 
		{
			String pathS = (String) iter.next();
			if(mPathStreamIDsMap.get(pathS).contains(streamID))
			{
				// indexOf and then remove(int) remove by position, because remove(streamID) with
				// an int argument would be taken as an index rather than the value.
				mPathStreamIDsMap.get(pathS).remove(mPathStreamIDsMap.get(pathS).indexOf(streamID));
				break;
			}
		}
	}
	
	public void pauseSound(int streamID)
	{
		mSoundPool.pause(streamID);
	}
	
	public void resumeSound(int streamID)
	{
		mSoundPool.resume(streamID);
	}
	
	public void pauseAllSounds()
	{
		mSoundPool.autoPause();
	}
	
	public void resumeAllSounds()
	{
		mSoundPool.autoResume();
	}
	
	/**
	 * Sample ids stay loaded and only the stream lists are emptied, so later plays need no reload.
	 */
	public void stopAllSounds()
    {
        // stop the sounds
		
		if (!mPathStreamIDsMap.isEmpty())
		{
			@SuppressWarnings("rawtypes")
			Iterator iter = mPathStreamIDsMap.entrySet().iterator();
	    	while (iter.hasNext()) 
	    	{
	            @SuppressWarnings({ "rawtypes", "unchecked" })
				Map.Entry<String, ArrayList<Integer> > entry = (Map.Entry) iter.next();
				for (int streamID : entry.getValue()) 
				{
					mSoundPool.stop(streamID);
				}
	    	}
		}

        // clear the stream ID vector
        mPathStreamIDsMap.clear();
    }
	
	public float getSoundsVolume()
	{
		return (SoundPlayer.mLeftVolume + SoundPlayer.mRightVolume) / 2.0f;
	}
	
	/**
	 * Clamps to [0, 1], so 1.7 becomes 1 and -0.2 becomes 0, then applies the result to every
	 * tracked stream and to later plays.
	 */
	public void setSoundsVolume(float volume)
	{
		// set the volume of all streams

        // bound checking
        if(volume < 0) volume = 0;
        if(volume > 1)  volume = 1;

        // set the volume for each stream
        mRightVolume = volume;
        mLeftVolume = volume;

        if (!mPathStreamIDsMap.isEmpty()) 
        {
            @SuppressWarnings("rawtypes")
			Iterator iter = mPathStreamIDsMap.entrySet().iterator();
	    	while (iter.hasNext()) 
	    	{
	            @SuppressWarnings({ "rawtypes", "unchecked" })
				Map.Entry<String, ArrayList<Integer>> entry = (Map.Entry) iter.next();
	            for (int streamID : entry.getValue()) 
	            {
	                mSoundPool.setVolume(streamID, mLeftVolume, mRightVolume);
	            }
	    	}
        }
	}
	
	/**
	 * Releasing the pool makes all sample and stream ids meaningless, so the maps are discarded
	 * and initData builds a fresh pool; the player stays usable, with volume back at 0.5.
	 */
	public void end()
	{
		mSoundPool.release();

        mPathStreamIDsMap.clear();
        mPathSoundIdMap.clear();
        initData();
	}
	
	public int createSoundIdFromAsset(String path) {
        int id = INVALID_SOUND_ID;
        try 
        {
			// Paths starting with / are loaded directly from the file system; anything else, such
			// as sfx/hit.ogg, is treated as relative.
			if(path.startsWith("/")) {
				id = mSoundPool.load(path, 0);
			} else {
				// prefer a file in the external directory, fall back to the assets
	        	String externalPath = MainActivity.GetExternalFileDirectory() + "/" + path;
	        	
	        	File toCheck = new File(externalPath);
	        	if(toCheck.exists()) {
	        		FileInputStream fs = new FileInputStream(toCheck);
	        		id = mSoundPool.load(fs.getFD(), 0, toCheck.length(), 0);
					fs.close();
	        	} else {
		            AssetFileDescriptor fd = mContext.getAssets().openFd(path);
		            id = mSoundPool.load(fd, 0);
		            fd.close();
	        	}
			}
		} 
        catch (Exception e) 
    	{
			id = INVALID_SOUND_ID;
			System.out.println("error: " + e.getMessage());
		}
                	
        return id;
    }
	
	/**
	 * Allows up to 10 simultaneous streams on the music stream type; each channel's volume starts
	 * at 0.5.
	 */
	private void initData()
	{
		mPathStreamIDsMap = new HashMap<String, ArrayList<Integer>>();
        mPathSoundIdMap = new HashMap<String, Integer>();
        mLoadingPathMap = new HashMap<Integer, String>();
        mLoadingLoopMap = new HashMap<Integer, Boolean>();
        mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
        SoundPlayer.mLeftVolume = 0.5f;
        SoundPlayer.mRightVolume = 0.5f;
	}
}
