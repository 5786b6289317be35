package com.dralerio.laguterpopuleroffline;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * AspectRatioImageView measured as a layout declares it (fitMode, widthRatio, relativeTo), in
 * the cases its comments describe.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The view with the layout attributes given as name/value pairs, a drawable of 200x100 and
	 * 10 px padding on every side, inside a parent with id android:id/content and width 400.
	 */
	private AspectRatioImageView view(String... attributes)
	{
		org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();

		// Attributes come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for(int i = 0; i < attributes.length; i += 2)
			builder.addAttribute(context.getResources().getIdentifier(attributes[i], "attr", context.getPackageName()), attributes[i + 1]);

		AttributeSet set = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(context, set);
		ShapeDrawable drawable = new ShapeDrawable();
		// A 2:1 drawable. The expected sizes below scale it and then add 20 px of padding.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);

		FrameLayout parent = new FrameLayout(context);
		// This is the id that the relativeTo cases name as the ancestor.
		parent.setId(android.R.id.content);
		// The ancestor width the cap examples compute with: 400 x 0.5 = 200.
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
		parent.addView(view);

		return(view);
	}

	private static String measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
		// Given as WxH, so one assertion checks both sides.
		return(view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void fitsTheDrawablesAspectRatio()
	{
		// Both: the smaller scale keeps both sides inside 280x280 (300 less padding): 1.4.
		assertEquals("300x160", measure(view("fitMode", "width|height"), 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));

		// Width: the height follows the width (280 -> 140), the width keeps its spec.
		assertEquals("300x160", measure(view("fitMode", "width"), 300, MeasureSpec.EXACTLY, 900, MeasureSpec.AT_MOST));

		// Height: the width follows the height (180 -> 360), the height keeps its spec.
		assertEquals("380x200", measure(view("fitMode", "height"), 900, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY));

		// A drawable without an intrinsic size is measured as a plain ImageView would.
		AspectRatioImageView plain = view("fitMode", "width|height");
		plain.setImageDrawable(new ColorDrawable(0xff000000));
		// A ColorDrawable has no intrinsic size (-1), so the EXACTLY specs are taken as given.
		assertEquals("300x300", measure(plain, 300, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY));
	}

	@Test
	public void capsBySizeOfTheNamedAncestor()
	{
		// Ancestor width 400 x 0.5 less 20 padding caps the width at 180: 200x100 scales by 0.9.
		assertEquals("200x110", measure(view("fitMode", "width|height", "widthRatio", "0.5", "relativeTo", "@android:id/content"), 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));

		// A cap larger than the spec does not widen it.
		assertEquals("300x160", measure(view("fitMode", "width|height", "widthRatio", "0.9", "relativeTo", "@android:id/content"), 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));

		// Ratios of 1 skip the ancestor; an id that no ancestor has sets no cap.
		assertEquals("300x160", measure(view("fitMode", "width|height", "relativeTo", "@android:id/content"), 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));
		// No ancestor has @android:id/list, so the result is the uncapped 300x160.
		assertEquals("300x160", measure(view("fitMode", "width|height", "widthRatio", "0.5", "relativeTo", "@android:id/list"), 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));

		// Nor in a window, where the walk ends at the window's root, which is no view.
		AspectRatioImageView shown = view("fitMode", "width|height", "widthRatio", "0.5", "relativeTo", "@android:id/list");
		// The cast holds because view() put the view in a FrameLayout. setup() gives the activity
		// a window, so the walk reaches the window's root.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView((View)shown.getParent());
		assertEquals("300x160", measure(shown, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));
	}
}
