package com.dralerio.laguterpopuleroffline;

import android.app.IntentService;
import android.content.Intent;

import com.dralerio.laguterpopuleroffline.CacheItem.Status;

import java.io.File;

// Records a download that finished for a cache file that is not the current one: the item KEY of
// the cache AUDIO_CACHE_FILENAME (its registered map, else its file) becomes downloaded to PATH, and
// the file is written. Its broadcasts carry the request's extras back. Stopping the service before
// the file is written cancels the update.
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.dralerio.laguterpopuleroffline.";
	private static final int NOTIFICATION_ID = 0xCA5F;

	private volatile boolean stopped;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		// Only the SET_DOWNLOADED action is handled; any other request ends with no broadcast.
		if((request == null) || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(request.getAction()))
			return;

		String fileName = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(PREFIX + "extra.KEY");
		String path = request.getStringExtra(PREFIX + "extra.PATH");
		try
		{
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if(map == null)
				map = file.isFile() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

			// A map read from the file has no listener, so the status change is reported only for
			// a registered map.
			map.setItemPath(key, path);
			map.setItemFlag(key, true);
			map.setItemStatus(key, Status.DOWNLOADED);
			// A registered map has already changed even when the write is cancelled.
			if(stopped)
			{
				AudioCacheSaver.broadcast(this, request, "CANCELLED");
				return;
			}
			AudioCacheSaver.write(map, file);
			AudioCacheSaver.broadcast(this, request, "SAVED");
		}
		catch(Exception e)
		{
			AudioCacheSaver.broadcast(this, request, "ERROR");
		}
	}
}
