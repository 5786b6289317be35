package com.dralerio.laguterpopuleroffline;

import android.content.Context;

/**
 * The app's name, which the share text falls back to when there is nothing else to share.
 */
public final class AccentPalette
{
	private AccentPalette()
	{
	}

	/**
	 * The string resource of the app's label, or 0 when the label is not a resource.
	 */
	public static int defaultAccent(Context context)
	{
		return(context.getApplicationInfo().labelRes);
	}

	/**
	 * A positive id is read as a string resource; 0 or less falls back to the package manager's
	 * label for the app.
	 */
	public static String accentLabel(Context context, int labelId)
	{
		if(labelId > 0)
			return(context.getString(labelId));

		return(String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo())));
	}
}
