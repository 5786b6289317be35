package com.dralerio.laguterpopuleroffline;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences
{
	/**
	 * Only static methods; the private constructor keeps the class from being made.
	 */
	private PodcastPreferences()
	{
	}

	/**
	 * The app offers no setting for another player, so every track is streamed from its source.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return(PlayerType.STREAM);
	}
}
