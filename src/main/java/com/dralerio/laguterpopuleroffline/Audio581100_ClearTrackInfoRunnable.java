package com.dralerio.laguterpopuleroffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio581100_ClearTrackInfoRunnable implements Runnable
{
    final Audio581100 activity;
    
    Audio581100_ClearTrackInfoRunnable(final Audio581100 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
