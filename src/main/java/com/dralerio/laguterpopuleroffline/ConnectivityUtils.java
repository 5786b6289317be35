package com.dralerio.laguterpopuleroffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

// The device's state as the cache sees it: a network to download over, storage to read files from.
public final class ConnectivityUtils
{
	private ConnectivityUtils()
	{
	}

	// The callers pass no context, so the application is taken from the process's ActivityThread.
	static Context context()
	{
		try
		{
			// Reflection on a hidden platform class; any failure gives null, which isOnline reads
			// as offline.
			return((Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
		}
		catch(Exception e)
		{
			return(null);
		}
	}

	public static boolean isOnline()
	{
		Context context = context();
		ConnectivityManager manager = (context != null) ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		// No context, no manager or no active network all count as offline.
		return((info != null) && info.isConnected());
	}

	public static boolean isStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts as readable.
		return(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}
}
