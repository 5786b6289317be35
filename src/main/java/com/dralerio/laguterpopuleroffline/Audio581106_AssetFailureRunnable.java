/*
 * A Runnable that removes activity dialog 3, drops the pending metadata task and item, and opens
 * dialog 2 with track info holding only the item's title and description. Artist, album, year and
 * stream text are blanked and the scroll is reset.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio581106_AssetFailureRunnable implements Runnable
{
	final Audio581106 activity;
	final AudioItem item;

	Audio581106_AssetFailureRunnable(final Audio581106 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoYear = (this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = ""));
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
