/*
 * A callback that takes the result of a track metadata lookup, fills the activity's track info
 * fields from it and then opens the track info dialog. A null result is handled like a failed
 * lookup: artist, album and year become empty strings. Title and description always come from the
 * item.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio581100_MetadataListener implements ResultCallback
{
	final Audio581100 activity;
	final AudioItem item;

	Audio581100_MetadataListener(final Audio581100 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		this.activity.removeDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
		this.activity.extendedTask = null;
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
		// Both references are cleared before showDialog, so the dialog never sees a lookup still
		// marked as running.
		this.activity.gettingTrackInfo = null;
		this.activity.showDialog(Audio581100.TRACK_INFO_DIALOG);
	}
}
