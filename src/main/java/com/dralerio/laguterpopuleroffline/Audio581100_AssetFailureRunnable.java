/*
 * A Runnable that, when run, closes the activity's download progress dialog, drops its pending
 * task and track-info references, and opens the track info dialog. The dialog shows only the
 * item's title and description, with artist, album, year and stream text blanked and the scroll
 * reset.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio581100_AssetFailureRunnable implements Runnable
{
    final Audio581100 activity;
    final AudioItem item;
    
    Audio581100_AssetFailureRunnable(final Audio581100 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
        this.activity.extendedTask = null;
        this.activity.gettingTrackInfo = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoYear = (this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = ""));
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio581100.TRACK_INFO_DIALOG);
    }
}
