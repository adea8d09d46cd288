/*
 * Holds at most one prepared MediaPlayer, together with the path it was made for, a paused flag,
 * and a volume that each new player receives. preloadMusic swaps players only when the path
 * changes. playMusic resumes a paused player of the same path; otherwise it loads if needed and
 * restarts from the beginning. end releases the player and clears path and pause state.
 */
package com.DalbeVel.KnightsOfClan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

/**
 * Plays one music track at a time with one MediaPlayer. A track is found as SoundPlayer finds a
 * sound: an absolute path, else a file in the external files directory, else an asset.
 */
class MusicPlayer {
	private Context mContext;
	private MediaPlayer mMediaPlayer;
	private String mCurrentPath;
	private boolean mIsPaused;
	private float mVolume = 0.5f;

	public MusicPlayer(Context context)
	{
		mContext = context;
	}

	public void preloadMusic(String path)
	{
		// The same path keeps the prepared player; after a failed load mCurrentPath is null, so
		// the next call tries again.
		if (mCurrentPath == null || !mCurrentPath.equals(path))
		{
			end();
			mMediaPlayer = createMediaPlayer(path);
			mCurrentPath = mMediaPlayer == null ? null : path;
		}
	}

	public void playMusic(String path, boolean isLoop)
	{
		// Resuming skips seekTo, so a track paused at 1000 ms carries on from there.
		if (mIsPaused && path.equals(mCurrentPath))
		{
			mMediaPlayer.start();
			mIsPaused = false;
			return;
		}
		preloadMusic(path);
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.setLooping(isLoop);
				mMediaPlayer.seekTo(0);
				mMediaPlayer.start();
				mIsPaused = false;
			}
			catch (Exception e)
			{
				System.out.println("error: " + e.getMessage());
			}
		}
	}

	public void pauseMusic()
	{
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.pause();
			mIsPaused = true;
		}
	}

	public void stopMusic()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			end();
		}
	}

	public void setVolume(float volume)
	{
		// Clamped to 0..1, so 2 becomes 1 and -1 becomes 0, and kept for players created later.
		if (volume < 0) volume = 0;
		if (volume > 1) volume = 1;
		mVolume = volume;
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setVolume(mVolume, mVolume);
		}
	}

	public void end()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
		mCurrentPath = null;
		mIsPaused = false;
	}

	private MediaPlayer createMediaPlayer(String path)
	{
		MediaPlayer player = new MediaPlayer();
		try
		{
			// Lookup order: a leading slash means an absolute path, then the same relative path
			// under the external files directory, then an asset.
			if (path.startsWith("/"))
			{
				player.setDataSource(path);
			}
			else
			{
				File toCheck = new File(MainActivity.GetExternalFileDirectory() + "/" + path);
				if (toCheck.exists())
				{
					player.setDataSource(toCheck.getPath());
				}
				else
				{
					AssetFileDescriptor fd = mContext.getAssets().openFd(path);
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					fd.close();
				}
			}
			player.prepare();
			player.setVolume(mVolume, mVolume);
		}
		catch (Exception e)
		{
			// Any failure releases the half-built player and returns null, which the callers check
			// for.
			System.out.println("error: " + e.getMessage());
			player.release();
			player = null;
		}
		return player;
	}
}
