package com.dralerio.laguterpopuleroffline;

/**
 * Shows the track info with only title and description, with artist, album, year and shoutcast
 * empty.
 */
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
      Audio597477.access$5300(this.audio);
      Audio597477.access$5500(this.audio);
      // The fields are set after the two helper calls here, while the metadata callback sets them
      // before.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio597477.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
