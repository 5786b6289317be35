/*
 * Launches the app's launcher activity, then taps every entry in the home screen's list and checks
 * the screen each tap starts. open turns an intent into a set-up Robolectric activity and idles
 * AppHost. show lays the window out at 720 by 1280, gathers the visible texts, prints them and
 * writes a PNG under target. find returns the first view of a given type in a depth-first walk.
 * Native graphics mode is what lets draw produce real pixels for the PNG.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the manifest's LAUNCHER activity in Robolectric, prints the texts it
 * shows and writes target/start-*.png; then opens each screen that the home screen lists, as a tap does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Before
	public void setUp()
	{
		AppHost.start();
	}

	@After
	public void tearDown()
	{
		AppHost.stop();
	}

	@Test
	public void homeListsTheScreensAndOpensEach() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the test follows whichever activity is
		// declared as LAUNCHER.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity home = open(launch);
		List<String> homeTexts = show(home, "home");
		assertTrue(homeTexts.contains("Lagu Terpopuler Offline"));
		ListView list = find(home.getWindow().getDecorView(), ListView.class);
		// The home list holds one entry per screen, three in all.
		assertEquals(3, list.getAdapter().getCount());

		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// The adapter's items are the screen titles as strings, and each one must also be
			// among the texts shown on home.
			String title = (String) list.getAdapter().getItem(i);
			assertTrue(homeTexts.contains(title));
			// Clicks with the row's view, its position and an id equal to the position, as a tap
			// would. The intent this starts is then read back from home's shadow and opened.
			list.performItemClick(list.getChildAt(i), i, i);
			Activity screen = open(shadowOf(home).getNextStartedActivity());
			show(screen, "screen" + (i + 1));
			Toolbar toolbar = find(screen.getWindow().getDecorView(), Toolbar.class);
			assertEquals(title, toolbar.getTitle().toString());
			RecyclerView tracks = find(screen.getWindow().getDecorView(), RecyclerView.class);
			// At least one track must be listed here; the exact counts are checked in ScreenTest.
			assertTrue(tracks.getAdapter().getItemCount() > 0);
		}
	}

	private static Activity open(Intent intent) throws Exception
	{
		// Loads the class named in the intent and narrows it to Activity, so an intent naming a
		// non-activity fails at this point.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		AppHost.idle();
		return activity;
	}

	/** Lays the window out at a phone's size, prints its texts and saves it as target/start-NAME.png. */
	private static List<String> show(Activity activity, String name) throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		// EXACTLY specs force the phone-sized frame whatever size the window reports, and layout
		// then places the frame at the origin.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		List<String> texts = new ArrayList<>();
		collectTexts(decor, texts);
		// Prints the texts joined with " | " after the activity's simple name.
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// mkdirs does nothing when target already exists. The quality of 100 has no effect on PNG,
		// which is lossless.
		new File("target").mkdirs();
		try(FileOutputStream out = new FileOutputStream("target/start-" + name + ".png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return texts;
	}

	private static void collectTexts(View view, List<String> texts)
	{
		// A view that is not VISIBLE is skipped together with all its children, so hidden sections
		// add no text.
		if(view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped. Texts are collected depth-first, with a parent's text before
		// its children's.
		if(view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		// Checks the view itself before its children, so the first match in depth-first order
		// wins; null when nothing matches.
		if(type.isInstance(view))
			return type.cast(view);
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if(found != null)
					return found;
			}
		return null;
	}
}
