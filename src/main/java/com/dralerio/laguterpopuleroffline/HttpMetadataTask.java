package com.dralerio.laguterpopuleroffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
class HttpMetadataTask extends BackgroundTask<String, TrackMetadata>
{
	private final ResultCallback callback;

	HttpMetadataTask(ResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls)
	{
		// One retriever per run, released in finally whatever happens.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The form with headers is the one that accepts http and https URLs.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			// Only the first URL is read.
			return(TrackMetadata.read(retriever));
		}
		catch(RuntimeException error)
		{
			// Not reachable, or not a media file the retriever can read.
			return(null);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch(IOException error)
			{
				error.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		// Null when the file could not be read; the callback must accept it.
		callback.onResult(metadata);
	}
}
