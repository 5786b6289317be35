/*
 * Forwards shoutcast metadata for one item to showTrackInfoDialog, and keeps the raw HTML of
 * certain failed status responses on the Audio597477 instance.
 */
package com.dralerio.laguterpopuleroffline;

final class Audio597477_ShoutcastListener implements ShoutcastFetchTask.ProgressListener {
   final Audio597477 audio;
   final AudioItem item;

   Audio597477_ShoutcastListener(Audio597477 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(ShoutcastMetadata shoutcast) {
      this.audio.showTrackInfoDialog(this.item, shoutcast);
   }

   @Override
   public final void onStatus(String html, int code) {
      // Only these two status codes keep the HTML in lastBadHtml; any other code is ignored.
      if(code == ShoutcastFetchTask.STATUS_NOT_A_NUMBER || code == ShoutcastFetchTask.STATUS_TOO_FEW_FIELDS) {
         this.audio.lastBadHtml = html;
      }

   }
}
