package com.dralerio.laguterpopuleroffline;

/**
 * The attribute sets that the app's own views read from their layouts.
 */
public final class ViewAttributes
{
	private ViewAttributes()
	{
	}

	public static final class Styleable
	{
		/**
		 * fitMode, heightRatio, relativeTo, widthRatio: indices 0 to 3, as AspectRatioImageView
		 * reads them.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable()
		{
		}
	}
}
