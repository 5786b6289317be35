/*
 * Runs the jobs of the three playlist managers directly on the test thread. Each job is a fresh
 * IntentService built by Robolectric, given CANCEL through onStartCommand and every other action
 * through onHandleIntent, and the main looper is then idled so local broadcasts reach the
 * receiver. Results are checked through the broadcasts, through the STATUS string in the manager's
 * shared preferences, and through the manager's current playlist. Fixtures are built from each
 * manager's four resource arrays with PlaylistBuilder and written with PlaylistLoader. The expand
 * test serves its feed from a MediaServer on port 18080.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.laguterpopuleroffline.stubs.mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the three playlist managers, each run through its intents: LOAD, EXPAND (from the
 * stand-in server's feed), SAVE and CANCEL, with the statuses in its preferences and its
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra names are shared by all three managers, while the action and broadcast prefixes differ
	 * per manager.
	 */
	private static final String EXTRA = "com.dralerio.laguterpopuleroffline.PlaylistManager.extra.";
	/**
	 * The same file name is written, overwritten and deleted for each manager in turn.
	 */
	private static final String FILE = "test_playlist.json";

	/**
	 * One manager with its screen's arrays.
	 */
	private static final class Manager
	{
		final Class<? extends IntentService> type;
		final String prefix;
		/**
		 * Getter and setter of the manager's current playlist, which the jobs read and replace.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		/**
		 * The order is files, titles, descriptions, types, as built() and expandExtras() index it.
		 */
		final int[] arrays;
		/**
		 * True when the arrays hold an entry that EXPAND replaces by episodes. When false, the
		 * expanded titles are just the arrays' titles.
		 */
		final boolean feed;

		Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent, int[] arrays, boolean feed)
		{
			this.type = type;
			this.prefix = prefix;
			this.current = current;
			this.setCurrent = setCurrent;
			this.arrays = arrays;
			this.feed = feed;
		}
	}

	/**
	 * The third manager's prefix comes from getPrefix rather than getActionPrefix.
	 */
	private final Manager[] managers = {
		new Manager(Audio581100_PlaylistManager.class, Audio581100_PlaylistManager.getActionPrefix(), Audio581100_PlaylistManager::getCurrentPlaylist, Audio581100_PlaylistManager::setCurrentPlaylist,
			new int[] {R.array.Audio581100_track_files, R.array.Audio581100_track_titles, R.array.Audio581100_track_descriptions, R.array.Audio581100_track_types}, false),
		new Manager(Audio581106_PlaylistManager.class, Audio581106_PlaylistManager.getActionPrefix(), Audio581106_PlaylistManager::getCurrentPlaylist, Audio581106_PlaylistManager::setCurrentPlaylist,
			new int[] {R.array.Audio581106_track_files, R.array.Audio581106_track_titles, R.array.Audio581106_track_descriptions, R.array.Audio581106_track_types}, true),
		new Manager(Audio597477_PlaylistManager.class, Audio597477_PlaylistManager.getPrefix(), Audio597477_PlaylistManager::getCurrentPlaylist, Audio597477_PlaylistManager::setCurrentPlaylist,
			new int[] {R.array.Audio597477_track_files, R.array.Audio597477_track_titles, R.array.Audio597477_track_descriptions, R.array.Audio597477_track_types}, true),
	};

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private MediaServer server;

	@Before
	public void listen()
	{
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		for(Manager manager : managers)
		{
			// One filter covers all managers' broadcasts. received() strips the prefix of the
			// manager under test.
			for(String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(manager.prefix + "broadcast." + broadcast);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void stopServer()
	{
		// Only the expand test starts a server, so this is null otherwise.
		if(server != null)
			server.stop();
	}

	/**
	 * The stand-in server on the port the arrays name; waits while another run holds the port.
	 */
	static MediaServer startServer(MediaServer server) throws Exception
	{
		// Starts the given server through onPort18080, which retries while the port is taken.
		return onPort18080(() -> {
			server.start();
			return server;
		});
	}

	/** Port 18080 is the one the playlists name; other test runs may hold it for a while. */
	static <T> T onPort18080(Callable<T> start) throws Exception
	{
		// Retries every 500 ms for up to 120 s while start throws BindException, then rethrows the
		// last one. Any other exception ends the loop at once.
		for(long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500))
		{
			try
			{
				return start.call();
			}
			catch(BindException error)
			{
				if(System.currentTimeMillis() > end)
					throw error;
			}
		}
	}

	/**
	 * Hands the intent to a new manager as the system would: CANCEL reaches onStartCommand on
	 * the main thread, every intent then onHandleIntent.
	 */
	private IntentService run(Manager manager, IntentService service, String action, String fileName, Object... extras)
	{
		// A null service means a new instance is built and created. Passing one in keeps its
		// state, as the cancel test needs for CANCEL followed by EXPAND.
		if(service == null)
			service = Robolectric.buildService(manager.type).create().get();

		Intent intent = new Intent(manager.prefix + "action." + action, null, context, manager.type);

		if(fileName != null)
			intent.putExtra(EXTRA + "FILENAME", fileName);

		// Extras come as name/value pairs. A Long or Integer value is put as that type, and
		// anything else is cast to Boolean. For example, "MAX_AGE_MILLISECS", 1L puts a long
		// extra.
		for(int i = 0; i < extras.length; i += 2)
		{
			if(extras[i + 1] instanceof Long)
				intent.putExtra(EXTRA + extras[i], (Long)extras[i + 1]);
			else if(extras[i + 1] instanceof Integer)
				intent.putExtra(EXTRA + extras[i], (Integer)extras[i + 1]);
			else
				intent.putExtra(EXTRA + extras[i], (Boolean)extras[i + 1]);
		}

		// onHandleIntent is protected in IntentService, whose package differs from this one.
		// Calling it needs the cast to each manager's class, whose override this package can
		// reach.
		if(action.equals("CANCEL"))
			service.onStartCommand(intent, 0, 1);
		else if(service instanceof Audio581100_PlaylistManager)
			((Audio581100_PlaylistManager)service).onHandleIntent(intent);
		else if(service instanceof Audio581106_PlaylistManager)
			((Audio581106_PlaylistManager)service).onHandleIntent(intent);
		else
			((Audio597477_PlaylistManager)service).onHandleIntent(intent);
		// Delivers the broadcasts the job sent, so received() sees them.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private IntentService run(Manager manager, String action, String fileName, Object... extras)
	{
		return run(manager, null, action, fileName, extras);
	}

	private String status(Manager manager)
	{
		String prefix = manager.prefix;
		// The preferences file is named by the prefix without its final character, and the status
		// is kept under "STATUS".
		return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
	}

	/**
	 * The broadcasts since the last call, as "NAME" or "NAME STATUS".
	 */
	private List<String> received(Manager manager)
	{
		List<String> names = new ArrayList<>();

		for(Intent intent : broadcasts)
		{
			// This assumes every recorded broadcast came from this manager, since its prefix
			// length is cut off the action.
			String name = intent.getAction().substring((manager.prefix + "broadcast.").length());
			String status = intent.getStringExtra(EXTRA + "STATUS");
			names.add(status != null ? name + " " + status : name);
		}
		// Cleared so each call returns only what arrived since the previous call.
		broadcasts.clear();
		return names;
	}

	private Playlist built(Manager manager, String id, boolean withTracks)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = id;

		// Without tracks, the playlist has only its name, and EXPAND fills it from the arrays.
		if(withTracks)
			builder.fromResources(context, manager.arrays[0], manager.arrays[1], manager.arrays[2], manager.arrays[3]);
		return builder.build();
	}

	private Object[] expandExtras(Manager manager, boolean save)
	{
		// The resource IDs go in as Integer and the save flag as Boolean, matching run's pair
		// handling.
		return new Object[] {"FILES_RES_ID", manager.arrays[0], "TITLES_RES_ID", manager.arrays[1], "DESCRIPTIONS_RES_ID", manager.arrays[2],
			"TRACK_TYPES_RES_ID", manager.arrays[3], "SAVE_AFTER_EXPANDING", save};
	}

	@Test
	public void loadReadsAFreshFileAndRefusesAStaleOrMissingOne() throws Exception
	{
		for(Manager manager : managers)
		{
			Playlist saved = built(manager, "load/" + manager.type.getSimpleName(), true);
			new Playlist.PlaylistLoader(saved).write(context, FILE);

			// A file written moments ago is well within this maximum age.
			run(manager, "LOAD", FILE, "MAX_AGE_MILLISECS", 86400000L);
			assertEquals(List.of("PLAYLIST_LOADED"), received(manager));
			assertEquals("FRESH", status(manager));
			Playlist loaded = manager.current.get();
			assertNotSame(saved, loaded);
			assertTrue(loaded.matches(saved));
			assertEquals(saved.size(), loaded.size());
			assertEquals(saved.getItem(0).title, loaded.getItem(0).title);

			// The 5 ms sleep makes the file older than the 1 ms maximum age, so it is refused as
			// STALE.
			Thread.sleep(5);
			run(manager, "LOAD", FILE, "MAX_AGE_MILLISECS", 1L);
			assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received(manager));
			assertEquals("STALE", status(manager));
			// A max age of 0, as createLoadIntent sends, takes the file however old.
			run(manager, "LOAD", FILE, "MAX_AGE_MILLISECS", 0L);
			assertEquals(List.of("PLAYLIST_LOADED"), received(manager));

			run(manager, "LOAD", "missing.json");
			assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received(manager));
			assertEquals("NOT_FOUND", status(manager));
		}
	}

	@Test
	public void expandReplacesTheFeedByItsEpisodesAndSavesWhenAsked() throws Exception
	{
		server = startServer(new MediaServer(18080, new File("stubs/mediaserver/files")));

		for(Manager manager : managers)
		{
			// Deleted first, so the existence check shows that an expand without saving writes no
			// file.
			new File(context.getFilesDir(), FILE).delete();
			String id = "expand/" + manager.type.getSimpleName();
			manager.setCurrent.accept(built(manager, id, false));

			run(manager, "EXPAND", FILE, expandExtras(manager, false));
			assertEquals(List.of("PLAYLIST_EXPANDED"), received(manager));
			assertEquals("EXPANDED", status(manager));
			assertFalse(new File(context.getFilesDir(), FILE).exists());

			// Reset to the unexpanded playlist, so the second run expands from the same start.
			manager.setCurrent.accept(built(manager, id, false));
			run(manager, "EXPAND", FILE, expandExtras(manager, true));
			assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received(manager));
			assertEquals("SAVED", status(manager));
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.open(context, FILE);
			Playlist expanded = manager.current.get();
			// The saved file holds as many tracks as the expanded current playlist.
			assertEquals(expanded.size(), loader.read(context).size());
			assertEquals(id, expanded.id);

			List<String> titles = new ArrayList<>();

			for(int i = 0; i < expanded.size(); i++)
				titles.add(expanded.getItem(i).title);

			// A manager without a feed keeps its array titles, so the episode checks below are
			// skipped.
			if(!manager.feed)
			{
				assertEquals(List.of("Tone A4", "Tone B4", "Tone C5", "Stand-in Radio"), titles);
				continue;
			}
			// The episodes with an enclosure take the feed's place; the show notes have none.
			assertEquals(List.of(titles.get(0), titles.get(1), "Episode 1: C5 tone", "Episode 2: E5 tone", "Stand-in Radio"), titles);
			// Index 3 is the second episode, after the two leading tracks and the first episode.
			AudioItem episode = expanded.getItem(3);
			assertEquals("http://localhost:18080/episode2.ogg", episode.uri);
			assertEquals("Two seconds of a 659 Hz tone.", episode.description);
			assertTrue(episode.isCacheable() && expanded.getItem(0).isAsset() && expanded.getItem(4).source.isLive());
			assertEquals("Stand-in Tone Podcast", expanded.title);
			assertEquals("Stand-in Media Server", expanded.author);
			assertEquals("Short test tones served by the stand-in media server.", expanded.description);
			assertEquals("Music", expanded.category);
			assertEquals("Music", expanded.genre);
			assertEquals("http://localhost:18080/artwork.png", expanded.artwork);
		}
	}

	@Test
	public void expandWithTheServerStoppedKeepsTheOtherTracks()
	{
		for(Manager manager : managers)
		{
			manager.setCurrent.accept(built(manager, "offline", false));
			run(manager, "EXPAND", FILE, expandExtras(manager, false));
			assertEquals(List.of("PLAYLIST_EXPANDED"), received(manager));
			Playlist expanded = manager.current.get();
			// Offline, the feed entry is dropped: five tracks with the server, minus the two
			// episodes, leaves three. A manager without a feed keeps all four.
			assertEquals(manager.feed ? 3 : 4, expanded.size());
			assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(expanded.size() - 1).source.isLive());
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception
	{
		for(Manager manager : managers)
		{
			new File(context.getFilesDir(), FILE).delete();
			manager.setCurrent.accept(built(manager, "save", true));
			run(manager, "SAVE", FILE);
			assertEquals(List.of("PLAYLIST_SAVED"), received(manager));
			assertEquals("SAVED", status(manager));
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.open(context, FILE);
			assertEquals(manager.current.get().size(), loader.read(context).size());

			// Without a file name nothing is written.
			run(manager, "SAVE", null);
			assertEquals(List.of("ERROR ERROR_SAVING"), received(manager));
		}
	}

	@Test
	public void cancelStopsTheQueuedLoadAndExpand() throws Exception
	{
		for(Manager manager : managers)
		{
			Playlist playlist = built(manager, "cancel", true);
			new Playlist.PlaylistLoader(playlist).write(context, FILE);
			manager.setCurrent.accept(playlist);

			// The cancel goes to a fresh instance, and the same instance then gets EXPAND and
			// LOAD. Both report a cancelled error, and the current playlist stays the same object.
			IntentService service = run(manager, "CANCEL", null);
			run(manager, service, "EXPAND", FILE, expandExtras(manager, true));
			// The manager goes on to report the missing result as ERROR_EXPANDING too.
			List<String> expandBroadcasts = received(manager);
			// The cancelled error comes first, and no PLAYLIST_EXPANDED follows.
			assertEquals("ERROR CANCELLED_EXPANDING", expandBroadcasts.get(0));
			assertFalse(expandBroadcasts.contains("PLAYLIST_EXPANDED"));
			run(manager, service, "LOAD", FILE);
			assertEquals(List.of("ERROR CANCELLED_LOADING"), received(manager));
			assertTrue(manager.current.get() == playlist);
		}
	}
}
