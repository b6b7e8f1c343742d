/*
 * Plays sound assets through one shared static map that caches a prepared MediaPlayer per asset
 * filename. On first use, play and loop build and prepare a player, store it, then call themselves
 * once so the cached branch starts it. pauseAll, resumeAll, stopAll and stop act on the cached
 * players. The two stop methods release players and drop them from the map, so the next play or
 * loop prepares a new one.
 */
package com.dramerex.support.utilities;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.dramerex.support.SupportApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SupportSound
{
	/**
	 * Every method shares this map; keys are asset paths as passed to play or loop, and values are
	 * prepared players.
	 */
	public static HashMap<String, MediaPlayer> map = new HashMap<>();

	public static void play(String filename)
	{
		try
		{
			// A cached player is rewound and started again, so repeated calls restart the sound
			// rather than overlap it.
			if (map.containsKey(filename))
			{
				MediaPlayer player = map.get(filename);

				player.seekTo(0);
				player.start();
			}

			else
			{
				AssetManager assets = SupportApplication.getInstance().getAssets();
				MediaPlayer player = new MediaPlayer();

				AssetFileDescriptor file_descriptor = assets.openFd(filename);
				player.setDataSource(file_descriptor.getFileDescriptor(), file_descriptor.getStartOffset(), file_descriptor.getLength());
				file_descriptor.close();
				player.prepare();

				// The player is cached only after prepare succeeds; if openFd or prepare throws,
				// nothing is stored and the catch below ends the call silently.
				map.put(filename, player);

				play(filename);
			}
		}

		catch (Exception e)
		{

		}
	}

	public static void loop(String filename)
	{
		try
		{
			if (map.containsKey(filename))
			{
				MediaPlayer player = map.get(filename);

				// A looping sound that is already playing is left alone, so calling loop
				// repeatedly does not restart it.
				if (player.isPlaying() == false)
				{
					player.setLooping(true);
					player.seekTo(0);
					player.start();
				}
			}

			else
			{
				AssetManager assets = SupportApplication.getInstance().getAssets();
				MediaPlayer player = new MediaPlayer();

				AssetFileDescriptor file_descriptor = assets.openFd(filename);
				player.setDataSource(file_descriptor.getFileDescriptor(), file_descriptor.getStartOffset(), file_descriptor.getLength());
				file_descriptor.close();
				player.prepare();

				map.put(filename, player);

				loop(filename);
			}
		}

		catch (Exception e)
		{

		}
	}

	public static void pauseAll()
	{
		Iterator<Map.Entry<String, MediaPlayer>> iterator = map.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, MediaPlayer> pair = iterator.next();

			MediaPlayer player = pair.getValue();
			{
				player.pause();
			}
		}
	}

	public static void resumeAll()
	{
		Iterator<Map.Entry<String, MediaPlayer>> iterator = map.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, MediaPlayer> pair = iterator.next();

			MediaPlayer player = pair.getValue();
			{
				// Only looping players resume; one-shot sounds paused by pauseAll stay paused.
				if (player.isLooping())
				{
					player.start();
				}
			}
		}
	}

	public static void stopAll()
	{
		Iterator<Map.Entry<String, MediaPlayer>> iterator = map.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<String, MediaPlayer> pair = iterator.next();

			MediaPlayer player = pair.getValue();
			{
				player.stop();
				player.release();
			}
		}

		// Stopped players cannot be restarted without preparing again, so they are released, the
		// cache is emptied and the next play or loop builds a fresh player.
		map.clear();
	}

	public static void stop(String filename)
	{
		if (map.containsKey(filename))
		{
			map.get(filename).stop();
			// The stopped player is released and dropped so the next call prepares a new one.
			map.remove(filename).release();
		}
	}
}
