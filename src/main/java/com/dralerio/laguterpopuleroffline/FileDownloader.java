/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast. Each broadcast carries the request's extras plus any of its own. A cancel intent is
 * caught in onStartCommand and recorded per URI with a time. onHandleIntent compares each
 * request's timestamp with that record before connecting and again before every read.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Fetches FROM_URI to TO_PATH, one download at a time, and tells AudioCacheService how it goes.
// CANCEL stops the downloads of its URI that were asked for before it.
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.dralerio.laguterpopuleroffline.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MS = 250;

	/**
	 * Latest cancel time per URI. It is written by onStartCommand and read by the worker thread,
	 * hence the concurrent map. Entries are never removed, so a cancel also covers later requests
	 * whose timestamps are not newer.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Recorded here, as the download it stops is still running on the worker thread.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
			if(fromUri != null)
				cancelTimes.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return(super.onStartCommand(intent, flags, startId));
	}

	/**
	 * A request counts as cancelled when the cancel's time is at or after its own. For example, a
	 * download stamped 1000 is stopped by a cancel stamped 1000 or 1200, but not by one stamped
	 * 900.
	 */
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromUri);
		return((cancelTime != null) && (cancelTime >= timestamp));
	}

	/**
	 * The request's extras are copied in so receivers can tell which download the broadcast is
	 * about. The action is BROADCAST plus the name, e.g. the prefix followed by
	 * FileDownloader.broadcast.PROGRESS.
	 */
	private void broadcast(Intent request, String name, Intent extras)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if(extras != null)
			intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message)
	{
		broadcast(request, "ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private static Intent progress(long progressBytes, long totalBytes)
	{
		return(new Intent().putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes).putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		// Cancel intents still reach this queue through super.onStartCommand, but they were
		// already recorded there, so they do nothing here.
		if((request == null) || ACTION_CANCEL.equals(request.getAction()))
			return;

		String fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
		String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
		String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
		// A missing timestamp defaults to 0, which any recorded cancel for the URI matches.
		long timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		ArrayList<String> unacceptables = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");

		File file = new File(toPath);
		if(isCancelled(fromUri, timestamp))
		{
			file.delete();
			broadcast(request, "CANCELLED", null);
			return;
		}

		broadcast(request, "DOWNLOADING", null);

		String failure = null;
		boolean cancelled = false;
		long progress = 0;
		long total = -1;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if(accept != null)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Parameters after ';' are dropped and case is lowered, so "Audio/MPEG; charset=x" is
			// compared as "audio/mpeg". A missing type is compared as the empty string.
			String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
			if(code != HttpURLConnection.HTTP_OK)
			{
				failure = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
			}
			else if((unacceptables != null) && unacceptables.contains(mimeType))
			{
				failure = "Refused content type " + mimeType + ": " + fromUri;
			}
			else
			{
				// This is -1 when the server sends no length, and that value is passed on as the
				// total.
				total = connection.getContentLength();
				long lastReport = 0;
				byte[] buffer = new byte[8192];
				try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					int count;
					// The cancel check runs before every read, so a cancel takes effect within one
					// buffer. The flag keeps whether the loop ended by cancellation or by end of
					// stream.
					while(!(cancelled = isCancelled(fromUri, timestamp)) && ((count = in.read(buffer)) >= 0))
					{
						out.write(buffer, 0, count);
						progress += count;

						long now = System.currentTimeMillis();
						// At most one PROGRESS broadcast per 250 ms. Because lastReport starts at
						// 0, the first chunk is always reported.
						if(now - lastReport >= PROGRESS_INTERVAL_MS)
						{
							lastReport = now;
							broadcast(request, "PROGRESS", progress(progress, total));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, a timeout or a bad URL included, becomes the error message, and the
			// partial file is then deleted.
			failure = e.toString();
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}

		// What a failed, refused or cancelled download leaves is not kept.
		if(cancelled || (failure != null))
			file.delete();

		if(cancelled)
		{
			broadcast(request, "CANCELLED", null);
		}
		else if(failure != null)
		{
			broadcastError(request, failure);
		}
		else
		{
			// A final full report so receivers see completion. When the length was unknown, the
			// total is the bytes read, e.g. 5000 of 5000.
			broadcast(request, "PROGRESS", progress(progress, (total >= 0) ? total : progress));
			broadcast(request, "DOWNLOADED", null);
		}
	}
}
