package com.dralerio.laguterpopuleroffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor. The task closes the descriptor it is
 * given.
 */
class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, TrackMetadata>
{
	private final ResultCallback callback;

	AssetMetadataTask(ResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files)
	{
		// Only the first descriptor is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// Offset and length limit the retriever to the asset's own bytes, since an asset's
			// descriptor can point into the larger APK file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return(TrackMetadata.read(retriever));
		}
		catch(RuntimeException error)
		{
			// The file is not a media file the retriever can read.
			return(null);
		}
		finally
		{
			// Runs whether reading succeeded or failed, so the descriptor is closed either way.
			try
			{
				retriever.release();
				file.close();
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
		callback.onResult(metadata);
	}
}
