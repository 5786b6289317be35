/*
 * Stand-in for the ad service: the app's ad network is not part of this build. It shows no ads
 * and leaves the ad layout as the screen's layout declares it. It is not part of the app.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
	private AdManager()
	{
	}

	public static void showBanner(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refresh()
	{
	}
}
