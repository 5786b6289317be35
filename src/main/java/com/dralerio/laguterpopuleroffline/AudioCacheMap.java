package com.dralerio.laguterpopuleroffline;

import android.content.Context;
import android.net.Uri;

import com.dralerio.laguterpopuleroffline.CacheItem.Status;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache's items by URI, oldest first. Past maxEntries the eldest item goes, and its downloaded
// file with it.
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
	/**
	 * Called after eviction tried to delete a downloaded file; status tells whether the file is
	 * now gone.
	 */
	public interface EntryDeleteCallback
	{
		void onEntryDeleted(String fromUri, String deletedPath, boolean status);
	}

	/**
	 * With maxEntries 0, every put evicts at once, so this map always stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int maxEntries;
	public volatile EntryDeleteCallback entryDeleteCallback;
	public volatile StatusListener statusListener;

	/**
	 * Insertion order is kept, so putting a URI again does not move it to the newest place.
	 */
	public AudioCacheMap(int maxEntries, EntryDeleteCallback entryDeleteCallback)
	{
		this.maxEntries = maxEntries;
		this.entryDeleteCallback = entryDeleteCallback;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
	{
		// Called by put after each insertion: with maxEntries 3, a fourth new URI evicts the
		// first.
		if(size() <= maxEntries)
			return(false);

		CacheItem item = eldest.getValue();
		// Items not downloaded, or with no path, leave without touching the disk or the callback.
		if(item.downloaded && (item.path.length() > 0))
		{
			File file = new File(item.path);
			// A file that is already gone counts as deleted.
			boolean deleted = file.delete() || !file.exists();
			// Read once into a local, since the volatile field may change between the check and
			// the call.
			EntryDeleteCallback callback = entryDeleteCallback;
			if(callback != null)
				callback.onEntryDeleted(eldest.getKey(), item.path, deleted);
		}
		return(true);
	}

	// Downloads go to a folder of the app's external cache, or of its internal cache without one.
	public String getDirectory()
	{
		Context context = ConnectivityUtils.context();
		if(context == null)
			return("");
		File base = context.getExternalCacheDir();
		if(base == null)
			base = context.getCacheDir();
		return(new File(base, "audio").getPath());
	}

	// A new empty file in the cache folder, named after the URI's extension; "" when none can be made.
	public String createTempPath(String fromUri)
	{
		// A URI ending in song.mp3 gives a file like audio123.mp3; a name with no dot, or only a
		// leading one, gets the default .tmp suffix. The folder is not created here.
		String name = Uri.parse(fromUri).getLastPathSegment();
		int dot = (name != null) ? name.lastIndexOf('.') : -1;
		try
		{
			return(File.createTempFile("audio", (dot > 0) ? name.substring(dot) : null, new File(getDirectory())).getPath());
		}
		catch(IOException e)
		{
			return("");
		}
	}

	/**
	 * Gets or creates the URI's item. Callers hold the map's lock, and creating goes through put,
	 * so it can evict the eldest.
	 */
	private CacheItem item(String fromUri)
	{
		CacheItem item = get(fromUri);
		if(item == null)
		{
			item = new CacheItem();
			item.uri = fromUri;
			put(fromUri, item);
		}
		return(item);
	}

	public synchronized boolean hasItem(String fromUri)
	{
		return(containsKey(fromUri));
	}

	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = get(fromUri);
		// Never returns null.
		return((item != null) ? item : CacheItem.empty());
	}

	public synchronized String getItemName(String fromUri)
	{
		return(getItem(fromUri).fileName);
	}

	// The path of the item held under a URI, or of the item whose downloaded file has that name.
	public synchronized String getItemPath(String key)
	{
		CacheItem item = get(key);
		// Falls back to a scan by file name; with several matches, the last in order wins.
		if(item == null)
			for(CacheItem other : values())
				if(other.fileName.equals(key))
					item = other;
		return((item != null) ? item.path : "");
	}

	public synchronized Status getItemStatus(String fromUri)
	{
		return(getItem(fromUri).status);
	}

	public synchronized boolean isDownloaded(String fromUri)
	{
		return(getItem(fromUri).downloaded);
	}

	public synchronized void setItemFlag(String fromUri, boolean downloaded)
	{
		item(fromUri).downloaded = downloaded;
	}

	public synchronized void setItemPath(String fromUri, String path)
	{
		CacheItem item = item(fromUri);
		item.path = path;
		// fileName follows the path's last segment, so lookups by file name find this item.
		item.fileName = new File(path).getName();
	}

	public synchronized void setItemSize(String fromUri, int size)
	{
		item(fromUri).size = size;
	}

	/**
	 * Not atomic: another thread may act between the size update and the status update.
	 */
	public void setItemSizeAndStatus(String fromUri, int size, Status status)
	{
		setItemSize(fromUri, size);
		setItemStatus(fromUri, status);
	}

	// A change of status is reported to the listener; setting the same status again is not.
	public void setItemStatus(String fromUri, Status status)
	{
		boolean changed;
		synchronized(this)
		{
			CacheItem item = item(fromUri);
			changed = (item.status != status);
			item.status = status;
		}
		// The listener is called outside the lock, so it can call back into the map.
		StatusListener listener = statusListener;
		if(changed && (listener != null))
			listener.onStatusChanged(fromUri, status);
	}

	// The other map's items are taken over, replacing those held under the same URIs.
	public void mergeFrom(AudioCacheMap other)
	{
		LinkedHashMap<String, CacheItem> items;
		// The other map is copied under its own lock and released before this one is locked, so
		// the two locks are never held together.
		synchronized(other)
		{
			items = new LinkedHashMap<String, CacheItem>(other);
		}
		synchronized(this)
		{
			// putAll can evict this map's eldest items and delete their files.
			putAll(items);
		}
	}
}
