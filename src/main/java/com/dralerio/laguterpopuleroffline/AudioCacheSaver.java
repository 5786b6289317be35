/*
 * Each request looks up the map registered under FILENAME, turns it into JSON while holding the
 * map's lock, writes it as UTF-8 and reports SAVED, CANCELLED or ERROR as a local broadcast. The
 * class also holds the helpers showForeground, write and broadcast, which AudioCacheLoader and
 * AudioCacheUpdater reuse.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Writes the map AudioCacheService registered under FILENAME to that file of the app's files dir,
// as a JSON array of its items, oldest first.
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.dralerio.laguterpopuleroffline.";
	/**
	 * AudioCacheUpdater uses its own id, so the two services' notifications stay apart.
	 */
	private static final int NOTIFICATION_ID = 0xCA5E;

	private volatile boolean stopped;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// Started with startForegroundService, so it has to go to the foreground at once.
	static void showForeground(IntentService service, int id)
	{
		// Before Android O the service stays in the background and no notification is built.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showForeground(this, NOTIFICATION_ID);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}

	static void write(AudioCacheMap map, File file) throws Exception
	{
		JSONArray items = new JSONArray();
		// Locking the map as its synchronized setters do keeps items from changing during the
		// copy. The file is written after the lock is released.
		synchronized(map)
		{
			for(CacheItem item : map.values())
			{
				JSONObject object = new JSONObject();
				object.put("uri", item.uri);
				object.put("fileName", item.fileName);
				object.put("path", item.path);
				object.put("size", item.size);
				object.put("status", item.status.name());
				object.put("downloaded", item.downloaded);
				items.put(object);
			}
		}
		// FileOutputStream truncates the file, so each save replaces the whole previous contents.
		try(OutputStream out = new FileOutputStream(file))
		{
			out.write(items.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// Tells how a worker's request ended, under the worker's name, with the request's extras.
	static void broadcast(IntentService worker, Intent request, String name)
	{
		// For example, AudioCacheSaver ending with "SAVED" sends
		// "com.dralerio.laguterpopuleroffline.AudioCacheSaver.broadcast.SAVED".
		Intent intent = new Intent(PREFIX + worker.getClass().getSimpleName() + ".broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers tell which FILENAME the result belongs to.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(worker).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if(request == null)
			return;

		String fileName = request.getStringExtra(PREFIX + "extra.FILENAME");
		// When getCache returns null, write throws when it locks the map, and the request ends as
		// ERROR.
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		// Stopping is checked only here, so once the write has begun it runs to the end.
		if(stopped)
		{
			broadcast(this, request, "CANCELLED");
			return;
		}

		try
		{
			write(map, getFileStreamPath(fileName));
			broadcast(this, request, "SAVED");
		}
		catch(Exception e)
		{
			broadcast(this, request, "ERROR");
		}
	}
}
