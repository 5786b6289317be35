/*
 * Fills the track-info fields of the given Audio597477 with the item's own title and description,
 * clears the artist, album, year and shoutcast fields, drops the pending lookup, then swaps dialog
 * 3 for dialog 2.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio597477_AssetFailureRunnable implements Runnable {
   final Audio597477 audio;
   final AudioItem item;

   Audio597477_AssetFailureRunnable(Audio597477 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.pendingTrackInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The scroll position is reset so the newly shown info starts at the top.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
