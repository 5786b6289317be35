package com.dralerio.laguterpopuleroffline;

/**
 * Receives the tags that AssetMetadataTask or HttpMetadataTask read, on the main thread. The
 * metadata is null when the file could not be read.
 */
interface ResultCallback
{
	/**
	 * Even a non-null metadata can hold null tags the file lacks.
	 */
	void onResult(TrackMetadata metadata);
}
