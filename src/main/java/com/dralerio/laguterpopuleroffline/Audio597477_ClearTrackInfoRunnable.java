/*
 * Closes dialog 3 on the given Audio597477 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.dralerio.laguterpopuleroffline;

import android.widget.Toast;

final class Audio597477_ClearTrackInfoRunnable implements Runnable {
   final Audio597477 audio;

   Audio597477_ClearTrackInfoRunnable(Audio597477 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
