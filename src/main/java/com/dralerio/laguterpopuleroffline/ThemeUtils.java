/*
 * Resolves attributes of a context's theme, either to the resource they point at or to a colour,
 * with a fallback when unset.
 */
package com.dralerio.laguterpopuleroffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from the current theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource that the theme attribute points to, or 0 when the theme does not set it.
	 */
	public static int getThemeResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();

		// With references resolved, a literal value such as a plain colour has no resource, so
		// resourceId is 0 then too.
		if(context.getTheme().resolveAttribute(attr, value, true) == true)
			return(value.resourceId);

		return(0);
	}

	public static int getThemeColor(Context context, int attr)
	{
		// The fallback 0 gives a fully transparent colour when the theme leaves the attribute
		// unset.
		return(getColor(context, attr, 0));
	}

	public static Context getThemedContext(Context context, int themeId)
	{
		return(new ContextThemeWrapper(context, themeId));
	}

	public static int getPrimaryTextColor(Context context)
	{
		return(getColor(context, android.R.attr.textColorPrimary, 0));
	}

	public static int getSecondaryTextColor(Context context, int defaultColor)
	{
		return(getColor(context, android.R.attr.textColorSecondary, defaultColor));
	}

	private static int getColor(Context context, int attr, int defaultColor)
	{
		// The array is styled by the context's theme; the colour is read before recycle hands the
		// array back.
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, defaultColor);
		array.recycle();

		return(color);
	}
}
