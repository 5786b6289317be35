/*
 * Receives progress from a ShoutcastFetchTask for one item and passes metadata with that item to
 * the activity's showTrackInfo. The HTML is kept in lastFailedHtml only for the not-a-number and
 * too-few-fields codes; other codes are ignored.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio581106_ShoutcastListener implements ShoutcastFetchTask.ProgressListener
{
	final Audio581106 activity;
	final AudioItem item;

	Audio581106_ShoutcastListener(final Audio581106 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
		this.activity.showTrackInfo(this.item, shoutcastMetadata);
	}

	@Override
	public final void onStatus(final String lastFailedHtml, final int code) {
		if (code == ShoutcastFetchTask.STATUS_NOT_A_NUMBER || code == ShoutcastFetchTask.STATUS_TOO_FEW_FIELDS) {
			this.activity.lastFailedHtml = lastFailedHtml;
		}
	}
}
