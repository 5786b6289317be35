package com.dralerio.laguterpopuleroffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as the track info dialog shows them. A tag the file does not hold is
 * null.
 */
class TrackMetadata
{
	String title;
	String artist;
	String album;
	String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever)
	{
		TrackMetadata metadata = new TrackMetadata();

		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// The year stays as the text the file stores.
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return(metadata);
	}
}
