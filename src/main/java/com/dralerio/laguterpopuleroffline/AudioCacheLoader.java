/*
 * Each request runs on the IntentService worker thread. It reads the whole file into memory,
 * parses it as a JSON array into an AudioCacheMap sized by AudioCacheService.defaultCacheSize(),
 * and reports the outcome through AudioCacheSaver.broadcast. AudioCacheUpdater calls read directly
 * to get a map when none is registered.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.IntentService;
import android.content.Intent;

import com.dralerio.laguterpopuleroffline.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// Reads the cache file FILENAME of the app's files dir (written by AudioCacheSaver) into a map that
// it registers with AudioCacheService under that name. Stopping the service drops the load.
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.dralerio.laguterpopuleroffline.";

	/**
	 * Set by onDestroy and read on the worker thread, so it is volatile. It is checked only after
	 * parsing, so a stop during the read still finishes reading, but the map is never registered.
	 */
	private volatile boolean stopped;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}

	static AudioCacheMap read(File file) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try(InputStream in = new FileInputStream(file))
		{
			int count;
			while((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
		}
		JSONArray items = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for(int i = 0; i < items.length(); i++)
		{
			JSONObject object = items.getJSONObject(i);
			CacheItem item = new CacheItem();
			// A missing uri makes getString throw, so the whole load ends as ERROR.
			item.uri = object.getString("uri");
			item.fileName = object.optString("fileName");
			item.path = object.optString("path");
			item.size = object.optInt("size");
			// A missing status reads as NONE. A name that is not a Status throws
			// IllegalArgumentException, which the catch below reports as ERROR.
			item.status = Status.valueOf(object.optString("status", Status.NONE.name()));
			item.downloaded = object.optBoolean("downloaded");
			// Items keep file order, oldest first. Past the size limit, removeEldestEntry drops
			// the oldest items, deleting their downloaded files. A repeated URI replaces the
			// earlier item but keeps its place in the order.
			map.put(item.uri, item);
		}
		return(map);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if(request == null)
			return;

		String fileName = request.getStringExtra(PREFIX + "extra.FILENAME");
		File file = getFileStreamPath(fileName);
		if(!file.isFile())
		{
			AudioCacheSaver.broadcast(this, request, "FILE_NOT_FOUND");
			return;
		}

		try
		{
			AudioCacheMap map = read(file);
			if(stopped)
			{
				AudioCacheSaver.broadcast(this, request, "CANCELLED");
				return;
			}
			AudioCacheService.registerCache(fileName, map);
			AudioCacheSaver.broadcast(this, request, "LOADED");
		}
		catch(Exception e)
		{
			AudioCacheSaver.broadcast(this, request, "ERROR");
		}
	}
}
