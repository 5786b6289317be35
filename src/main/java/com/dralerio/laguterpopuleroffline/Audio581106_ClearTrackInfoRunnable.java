/*
 * A Runnable that removes activity dialog 3 and shows a long toast saying track info could not be
 * obtained, leaving every track info field unchanged.
 */
package com.dralerio.laguterpopuleroffline;

import android.widget.Toast;

final class Audio581106_ClearTrackInfoRunnable implements Runnable
{
	final Audio581106 activity;

	Audio581106_ClearTrackInfoRunnable(final Audio581106 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
