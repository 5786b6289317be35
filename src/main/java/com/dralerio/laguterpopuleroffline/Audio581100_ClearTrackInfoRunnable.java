/*
 * A Runnable that closes the activity's download progress dialog and shows a long toast saying
 * track info could not be obtained, leaving every track info field as it was.
 */
package com.dralerio.laguterpopuleroffline;

import android.widget.Toast;

final class Audio581100_ClearTrackInfoRunnable implements Runnable
{
    final Audio581100 activity;
    
    Audio581100_ClearTrackInfoRunnable(final Audio581100 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio581100.DOWNLOAD_PROGRESS_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
