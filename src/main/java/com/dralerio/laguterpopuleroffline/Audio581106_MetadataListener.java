/*
 * A callback for a track metadata lookup that removes dialog 3, clears the pending task, fills the
 * activity's track info fields and then opens dialog 2. Artist, album and year come from the
 * result, or become empty strings when it is null. Title and description always come from the
 * item.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio581106_MetadataListener implements ResultCallback
{
	final Audio581106 activity;
	final AudioItem item;

	Audio581106_MetadataListener(final Audio581106 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		}
		else {
			this.activity.trackInfoYear = (this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = ""));
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoItem = null;
		this.activity.showDialog(2);
	}
}
