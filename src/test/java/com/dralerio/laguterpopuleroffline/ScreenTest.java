/*
 * Drives each of the three audio screens through Robolectric against a local media server on port
 * 18080, with the hosted services that AppHost starts before and stops after every test. Every
 * test loops over SCREENS and reads TITLES and TRACKS at the same index, so the three arrays must
 * keep the same order and length. The open helper builds a screen and waits until its list adapter
 * holds exactly the expected track count. The row, item, menu and text helpers then read back what
 * the screen shows. The shuffle test destroys its screen and lets AppHost idle before opening the
 * same screen again.
 */
package com.dralerio.laguterpopuleroffline;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dralerio.laguterpopuleroffline.stubs.mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the three audio screens, each run on Audio581100, Audio581106 and Audio597477 with
 * their services hosted and the stand-in media server serving the feed and the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	/**
	 * Parallel to TITLES and TRACKS: index i in each array describes the same screen, so
	 * reordering one array breaks the loop of every test.
	 */
	private static final Class<?>[] SCREENS = {Audio581100.class, Audio581106.class, Audio597477.class};
	private static final int[] TITLES = {R.string.Audio581100_activity_title, R.string.Audio581106_activity_title, R.string.Audio597477_activity_title};
	// 581100: three assets and the stream; the others: two assets, the feed's two episodes and the stream.
	private static final int[] TRACKS = {4, 5, 5};
	/**
	 * The URL carried by the list item for the live stream; recreationKeepsStatusAndTrackInfo
	 * finds the stream's row by comparing against it, and its port must match the one the server
	 * is started on.
	 */
	private static final String STREAM = "http://localhost:18080/stream";

	private final Application app = RuntimeEnvironment.getApplication();
	private MediaServer server;

	@Before
	public void setUp() throws IOException
	{
		// The files directory is resolved against the working directory of the test run, and the
		// server is started before AppHost.
		server = new MediaServer(18080, new File("stubs/mediaserver/files"));
		server.start();
		AppHost.start();
	}

	@After
	public void tearDown()
	{
		// Stops the hosted services before the server, the reverse of the order in setUp.
		AppHost.stop();
		server.stop();
	}

	@Test
	public void opensAScreen()
	{
		for(int i = 0; i < SCREENS.length; i++)
		{
			// open waits until the list holds TRACKS[i] rows, so TRACKS[i] - 1 is the last
			// position, e.g. 3 for Audio581100 with its four tracks.
			AndromoActivity screen = open(SCREENS[i], TRACKS[i]).get();
			View decor = screen.getWindow().getDecorView();

			assertEquals(app.getString(TITLES[i]), ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle().toString());
			AudioItem last = item(screen, TRACKS[i] - 1);
			assertEquals(last.title, text(row(screen, TRACKS[i] - 1), R.id.row_title));
			assertEquals(last.description, text(row(screen, TRACKS[i] - 1), R.id.row_description));

			// Before any track plays, the status shows the no-track text, the elapsed time reads
			// 0:00, and only the play button is visible.
			assertEquals(app.getString(R.string.no_track), text(decor, R.id.track_title));
			assertEquals("0:00", text(decor, R.id.time_current));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

			// Choosing Up must start HomeActivity and finish the screen.
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void aScreenStoppedBeforeItsServiceConnectsLetsItGoAndBindsAgain()
	{
		for(Class<?> screen : SCREENS)
		{
			@SuppressWarnings("unchecked")
			ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity((Class<? extends AndromoActivity>)screen).create().start();
			assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

			controller.stop();
			// The screen's simple name labels a failure, since the loop runs all three screens.
			assertEquals(screen.getSimpleName(), 0, shadowOf(app).getBoundServiceConnections().size());
			// Idling before the restart runs whatever the dropped binding left queued, so the
			// count checked after the restart shows exactly one new connection.
			AppHost.idle();
			controller.restart();
			assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
			// Destroyed and idled so that the next screen in the loop starts with no bound
			// connections.
			controller.stop().destroy();
			AppHost.idle();
		}
	}

	@Test
	public void shuffleAndRepeatCycleAndPersist()
	{
		// The preferences file that holds the screens' repeat and playlist modes; mode 0 is
		// private. It is cleared at the end of each iteration, so every screen starts at OFF and
		// SEQUENTIAL.
		SharedPreferences modes = app.getSharedPreferences("com.dralerio.laguterpopuleroffline.AudioActivity", 0);

		for(int i = 0; i < SCREENS.length; i++)
		{
			ActivityController<? extends AndromoActivity> controller = open(SCREENS[i], TRACKS[i]);
			AndromoActivity screen = controller.get();
			ImageView repeat = (ImageView)screen.findViewById(R.id.indicator_repeat);
			// The repeat indicator's filter in the OFF state. ONE_TRACK and ALL_TRACKS must differ
			// from it, and the return to OFF must match it again.
			Object offTint = repeat.getColorFilter();

			// OFF -> ONE_TRACK -> ALL_TRACKS -> OFF, each with its toast, icon and tint.
			int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
			// Index step in toasts, modeNames and icons gives what the step-th click must produce;
			// ALL_TRACKS and OFF share one icon and differ only by tint.
			String[] modeNames = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
			int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};

			for(int step = 0; step < 3; step++)
			{
				repeat.performClick();
				assertEquals(app.getString(toasts[step]), ShadowToast.getTextOfLatestToast());
				assertEquals(modeNames[step], modes.getString("REPEAT_MODE", null));
				assertEquals(icons[step], shadowOf(repeat.getDrawable()).getCreatedFromResId());

				if(step < 2)
					assertNotEquals(offTint, repeat.getColorFilter());
				else
					assertEquals(offTint, repeat.getColorFilter());
			}

			// Shuffle toggles between two modes, so two clicks bring it back to SEQUENTIAL.
			View shuffle = screen.findViewById(R.id.indicator_shuffle);
			shuffle.performClick();
			assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
			shuffle.performClick();
			assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
			assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

			// The submenus set the modes; the checked items follow them.
			Menu menu = menu(screen);
			screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
			screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
			assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
			assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
			// The menu is prepared again so that its checked items reflect the modes just set.
			menu = menu(screen);
			assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

			// A restarted screen reads them back.
			controller.pause().stop().destroy();
			// Lets the destroyed screen's teardown finish before the same screen class is opened
			// again.
			AppHost.idle();
			screen = open(SCREENS[i], TRACKS[i]).get();
			menu = menu(screen);
			assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			// The restored mode reaches the service as well as the menu and the indicator's icon.
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.service(AudioService.class).getRepeatMode());
			assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView)screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

			// commit writes synchronously, unlike apply, so the next screen reads the cleared
			// modes.
			modes.edit().clear().commit();
		}
	}

	@Test
	public void optionsMenu()
	{
		for(int i = 0; i < SCREENS.length; i++)
		{
			AndromoActivity screen = open(SCREENS[i], TRACKS[i]).get();
			Menu menu = menu(screen);

			// Nothing has played yet, so going to the current track only shows a toast.
			screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
			assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

			// With nothing played the share text falls back to the app's name.
			screen.onOptionsItemSelected(menu.findItem(R.id.share));
			Intent share = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("text/plain", share.getType());
			assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), share.getStringExtra(Intent.EXTRA_TEXT));

			// Stop ends the track this screen plays.
			row(screen, 0).performClick();
			// Gives the service time to start the first track. The first row then shows its state
			// marker, and the second row does not.
			AppHost.advance(200);
			AudioService service = AppHost.service(AudioService.class);
			assertTrue(service.isPlaying());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_state).getVisibility());
			assertEquals(View.GONE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
			screen.onOptionsItemSelected(menu.findItem(R.id.stop));
			// The stop takes effect through the service, so AppHost idles before the state is
			// checked.
			AppHost.idle();
			assertTrue(service.isStopped());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

			// Refresh is offered for a playlist with a feed only; it shows progress until the
			// playlist is expanded again.
			MenuItem refresh = menu.findItem(R.id.refresh);

			// Index 0 is Audio581100, whose playlist has no feed, so its menu has no refresh item
			// at all.
			if(i == 0)
				assertNull(refresh);
			else
			{
				screen.onOptionsItemSelected(refresh);
				assertTrue(refresh.isActionViewExpanded());
				// Polls until the action view collapses, which happens once the playlist has been
				// expanded again.
				AppHost.waitFor(() -> !refresh.isActionViewExpanded());
			}
		}
	}

	@Test
	public void recreationKeepsStatusAndTrackInfo()
	{
		for(int i = 0; i < SCREENS.length; i++)
		{
			ActivityController<? extends AndromoActivity> controller = open(SCREENS[i], TRACKS[i]);
			AndromoActivity screen = controller.get();
			int stream = 0;

			// Assumes that exactly one item in each playlist carries the STREAM URL, and finds its
			// position by scanning from the top.
			while(!STREAM.equals(item(screen, stream).uri))
				stream++;

			// The first track plays: the status shows its title.
			row(screen, 0).performClick();
			AppHost.advance(200);
			String status = text(screen.getWindow().getDecorView(), R.id.track_title);
			assertEquals(item(screen, 0).title, status);
			// The stream's item and row are kept for comparing the dialog after recreation.
			AudioItem item = item(screen, stream);
			View row = row(screen, stream);

			// Track info from the row's context menu: the stream's status page fills the dialog.
			ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
			row.createContextMenu(contextMenu);
			MenuItem info = null;

			// Matches the entry by its visible title; if several entries matched, the last one
			// would win.
			for(int entry = 0; entry < contextMenu.size(); entry++)
				if(contextMenu.getItem(entry).getTitle().equals(app.getString(R.string.audio_context_menu_track_info)))
					info = contextMenu.getItem(entry);

			// The dialog shown before the choice is kept, so the wait can tell when a new
			// AlertDialog has replaced it.
			Dialog before = ShadowDialog.getLatestDialog();
			screen.onContextItemSelected(info);
			AppHost.waitFor(() -> (ShadowDialog.getLatestDialog() != before) && (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
			Dialog shown = ShadowDialog.getLatestDialog();
			String shoutcast = text(shown.getWindow().getDecorView(), R.id.shoutcast_text);
			// Any non-empty status text passes here; the recreated dialog must show exactly this
			// text.
			assertTrue(shoutcast, shoutcast.length() > 0);

			// recreate saves and restores the screen's state, so the status must come back without
			// the track being played again.
			controller.recreate();
			AppHost.idle();
			screen = controller.get();
			assertEquals(status, text(screen.getWindow().getDecorView(), R.id.track_title));

			// Robolectric does not restore managed dialogs: the test shows the track info dialog (2)
			// again as the framework would, built from the new screen's restored fields.
			screen.showDialog(2);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertNotSame(shown, dialog);
			View fields = dialog.getWindow().getDecorView();
			// startsWith, because the title field can carry more lines after the track's title.
			assertTrue(text(fields, R.id.title_text).startsWith(item.title));
			assertEquals(shoutcast, text(fields, R.id.shoutcast_text));
			assertEquals(item.description, text(fields, R.id.description_text));
			// A stream has no artist tag, so that section is hidden.
			assertEquals(View.GONE, fields.findViewById(R.id.artist_text).getVisibility());
		}
	}

	/**
	 * The screen opened and started, its services connected and its list filled.
	 */
	@SuppressWarnings("unchecked")
	private static ActivityController<? extends AndromoActivity> open(Class<?> screen, int tracks)
	{
		// setup runs create, start, post-create, resume and visible in one call.
		ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity((Class<? extends AndromoActivity>)screen).setup();
		// The list fills asynchronously. The count must equal tracks exactly, so a list still
		// missing the feed's episodes keeps the wait going.
		AppHost.waitFor(() -> {
			RecyclerView list = (RecyclerView)controller.get().findViewById(R.id.recycler);
			return((list.getAdapter() != null) && (list.getAdapter().getItemCount() == tracks));
		});
		return(controller);
	}

	/**
	 * The screen's options menu as the toolbar holds it, prepared again.
	 */
	private static Menu menu(Activity screen)
	{
		// Invalidating and idling makes the screen prepare the menu again, so checked states
		// follow the current modes.
		screen.invalidateOptionsMenu();
		AppHost.idle();
		Menu menu = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
		// Every screen's menu holds share, so a missing share item means the menu was not
		// inflated.
		assertNotNull(menu.findItem(R.id.share));
		return(menu);
	}

	private static AudioItem item(Activity screen, int position)
	{
		return(((TrackListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(position));
	}

	/**
	 * The list's row for the track, scrolled into view and laid out.
	 */
	private static View row(Activity screen, int position)
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// Rows that are off screen have no view holder. Scrolling to the position and advancing
		// 100 lets the list lay out the target row before it is looked up.
		list.scrollToPosition(position);
		AppHost.advance(100);
		return(list.findViewHolderForAdapterPosition(position).itemView);
	}

	private static String text(View parent, int id)
	{
		// A missing view or one that is not a TextView throws, which fails the calling test.
		return(((TextView)parent.findViewById(id)).getText().toString());
	}

}
