/*
 * Opens each of the three screens in Robolectric against a local media server on port 18080 and
 * checks the titles in the screen's track list adapter. setUp starts AppHost and the server, and
 * tearDown stops both, so every test begins with a fresh host and a running server. The first test
 * puts each screen through three states in turn: no saved file with the server up, a saved file
 * with the server down, then neither. The second test listens on the local broadcast manager for
 * each screen's expansion broadcast and presses Refresh.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dralerio.laguterpopuleroffline.stubs.mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The screens' playlist jobs: opening a screen builds, expands, saves and reloads its playlist;
 * Refresh expands it again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
	/**
	 * hasFeed treats the first of these screens as the one without a feed.
	 */
	private static final List<Class<? extends Activity>> SCREENS = List.of(Audio581100.class, Audio581106.class, Audio597477.class);

	private final Context context = RuntimeEnvironment.getApplication();
	private MediaServer server;

	@Before
	public void setUp() throws Exception
	{
		AppHost.start();
		// PlaylistManagerTest.startServer receives the new server and returns it. The result is
		// kept so tearDown can stop it.
		server = PlaylistManagerTest.startServer(new MediaServer(18080, new File("stubs/mediaserver/files")));
	}

	@After
	public void tearDown()
	{
		AppHost.stop();

		// setUp can throw before the server is assigned, and the null check keeps tearDown from
		// failing on top of that.
		if(server != null)
			server.stop();
	}

	/**
	 * Titles come from the adapter rather than from views, so items the RecyclerView has not laid
	 * out are counted too.
	 */
	private static List<String> titles(Activity activity)
	{
		TrackListAdapter adapter = (TrackListAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();

		for(int i = 0; i < adapter.getItemCount(); i++)
			titles.add(adapter.getItem(i).title);
		return titles;
	}

	private static boolean hasFeed(Class<? extends Activity> screen)
	{
		return screen != Audio581100.class;
	}

	@Test
	public void openingAScreenListsItsPlaylist() throws Exception
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			File saved = new File(context.getFilesDir(), screen.getSimpleName() + "_playlist.json");
			// The server is restarted because the previous screen's pass ended with it stopped.
			saved.delete();
			server.stop();
			PlaylistManagerTest.startServer(server);

			// No saved playlist: an expandable one is expanded from the feed and saved.
			List<String> titles = titles(AppHost.open(screen));

			if(!hasFeed(screen))
			{
				// Without a feed the list holds only the fixed tracks, and no file is written.
				assertEquals(List.of("Tone A4", "Tone B4", "Tone C5", "Stand-in Radio"), titles);
				assertFalse(saved.exists());
				continue;
			}
			// Two leading tracks, two expanded episodes and the last track make five. The first
			// two titles are not fixed here and are reused below.
			assertEquals(5, titles.size());
			assertEquals(List.of("Episode 1: C5 tone", "Episode 2: E5 tone", "Stand-in Radio"), titles.subList(2, 5));
			assertTrue(saved.exists());

			// Reopened, the saved playlist is loaded: the server is not asked again.
			server.stop();
			assertEquals(titles, titles(AppHost.open(screen)));

			// With nothing saved and the server stopped, the other tracks are still listed.
			saved.delete();
			// With the feed unreachable the two episodes drop out, and five titles shrink to
			// three.
			assertEquals(List.of(titles.get(0), titles.get(1), "Stand-in Radio"), titles(AppHost.open(screen)));
		}
	}

	@Test
	public void refreshExpandsThePlaylistAgain()
	{
		List<String> expanded = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				expanded.add(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter();
		// A broadcast is matched only if the filter has every category the intent carries, so the
		// default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		for(Class<? extends Activity> screen : SCREENS)
			filter.addAction("com.dralerio.laguterpopuleroffline." + screen.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = AppHost.open(screen);
			MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

			if(!hasFeed(screen))
			{
				// A screen without a feed has no Refresh item in its toolbar menu.
				assertEquals(null, refresh);
				continue;
			}
			// Cleared for each screen so the count covers only this Refresh.
			expanded.clear();
			activity.onOptionsItemSelected(refresh);
			// The action view stays expanded while expansion is pending. After AppHost.idle
			// exactly one broadcast has arrived and the view is collapsed.
			assertTrue(refresh.isActionViewExpanded());
			AppHost.idle();
			assertEquals(1, expanded.size());
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(5, titles(activity).size());
		}
	}
}
