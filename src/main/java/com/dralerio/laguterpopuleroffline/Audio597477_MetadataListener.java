/*
 * Receives the result of a track metadata lookup for one item, fills the Audio597477 track-info
 * fields from it, clears the task and pending item, and swaps dialog 3 for dialog 2.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio597477_MetadataListener implements ResultCallback {
   final Audio597477 audio;
   final AudioItem item;

   Audio597477_MetadataListener(Audio597477 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, showing the item's title and description with
      // artist, album and year blank.
      if(metadata != null) {
         this.audio.trackInfoArtist = metadata.artist;
         this.audio.trackInfoAlbum = metadata.album;
         this.audio.trackInfoYear = metadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingTrackInfoItem = null;
      this.audio.showDialog(2);
   }
}
