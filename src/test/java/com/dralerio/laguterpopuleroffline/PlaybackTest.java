/*
 * Exercises playback on each of the three screens under Robolectric, with AppHost started before
 * and stopped after every test. AppHost.idle runs pending work and AppHost.advance moves playback
 * time forward. Each test loops over SCREENS and opens one screen at a time: open() keeps its
 * controller, and close() pauses, stops and destroys it. The helpers measure and lay out the track
 * list, so rows have view holders to tap and read. Results are read from AudioService, fetched
 * through AppHost, and from the screen's texts and view visibility.
 */
package com.dralerio.laguterpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playback through each screen with AudioService hosted: tap a track, the controls, the end of a
 * track by the playlist's modes, two screens, and a track that fails to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Every test repeats its steps for each of these screens.
	 */
	private static final List<Class<? extends Activity>> SCREENS = List.of(Audio581100.class, Audio581106.class, Audio597477.class);

	/**
	 * Holds the controller of the open screen, or null when none is open. tearDown's close() uses
	 * it to close a screen that a failed test left open.
	 */
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp()
	{
		AppHost.start();
	}

	@After
	public void tearDown()
	{
		// The screen is closed before AppHost stops.
		close();
		AppHost.stop();
	}

	@Test
	public void tappingATrackPlaysIt()
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = open(screen);
			// Until a track is tapped, the title reads "No track".
			assertEquals("No track", text(activity, R.id.track_title));

			tap(activity, 1);
			// After 1000 ms of a track whose length shows as 0:02, the elapsed time reads 0:01.
			AppHost.advance(1000);

			AudioService service = service();
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			assertEquals(rowTitle(activity, 1), text(activity, R.id.track_title));
			assertEquals("0:02", text(activity, R.id.time_total));
			assertEquals("0:01", text(activity, R.id.time_current));
			assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
			// markedRow also asserts that no second row shows its state icon.
			assertEquals(1, markedRow(activity));
			close();
		}
	}

	@Test
	public void playOnANewlyOpenedScreenPlaysTheFirstTrack()
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = open(screen);
			// Play with nothing selected starts the track at index 0.
			click(activity, R.id.play);
			AppHost.advance(1000);

			assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
			assertEquals(0, service().getPlaylist().getCurrentIndex());
			assertEquals(rowTitle(activity, 0), text(activity, R.id.track_title));
			close();
		}
	}

	@Test
	public void aTrackTappedWhileShuffledIsFollowedByEveryOtherTrack()
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = open(screen);
			menu(activity, R.id.repeat_mode_off);
			menu(activity, R.id.shuffle_mode_on);
			tap(activity, 1);
			Playlist playlist = service().getPlaylist();
			// Seeded with the tapped row. Each of the size−1 next clicks must add an index not yet
			// played, so together they cover every other track once.
			Set<Integer> played = new HashSet<>(List.of(1));

			for(int i = 1; i < playlist.size(); i++)
			{
				click(activity, R.id.next);
				assertTrue(played.add(playlist.getCurrentIndex()));
			}

			menu(activity, R.id.shuffle_mode_off);
			close();
		}
	}

	@Test
	public void controlsPauseResumeStopMoveAndSeek()
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = open(screen);
			AudioService service = service();
			tap(activity, 0);
			AppHost.advance(1000);

			// Pause: the elapsed time blinks, play replaces pause; play again resumes there.
			click(activity, R.id.pause);
			assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
			// Paused, the elapsed time blinks, so its visibility must differ 500 ms later.
			int shown = activity.findViewById(R.id.time_current).getVisibility();
			AppHost.advance(500);
			assertNotEquals(shown, activity.findViewById(R.id.time_current).getVisibility());
			int position = service.getCurrentPosition();
			// At least the 1000 ms played before the pause.
			assertTrue(position >= 1000);
			click(activity, R.id.play);
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			// Resuming continues from the paused position, within 100 ms of it.
			assertTrue(service.getCurrentPosition() - position < 100);

			// Seek with the bar.
			SeekBar seekBar = activity.findViewById(R.id.seekbar);
			// The listener is called directly with fromUser true. A position of 1500 ms must land
			// in [1500, 1600), and it displays as 0:01 because the shown time counts whole
			// seconds.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
			AppHost.idle();
			assertTrue(service.getCurrentPosition() >= 1500 && service.getCurrentPosition() < 1600);
			assertEquals("0:01", text(activity, R.id.time_current));

			// Next and previous while playing.
			click(activity, R.id.next);
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			assertEquals(rowTitle(activity, 1), service.getCurrentTitle());
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			click(activity, R.id.prev);
			assertEquals(rowTitle(activity, 0), service.getCurrentTitle());

			// Stop from the options menu; next and previous then only select.
			shadowOf(activity).clickMenuItem(R.id.stop);
			AppHost.idle();
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
			// While stopped, next and previous move only the marked row. The state stays Stopped.
			click(activity, R.id.next);
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
			assertEquals(1, markedRow(activity));
			click(activity, R.id.prev);
			assertEquals(0, markedRow(activity));
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
			close();
		}
	}

	@Test
	public void trackEndFollowsThePlaylistModes()
	{
		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = open(screen);
			AudioService service = service();

			// OFF: on to the next track, and stop after the last.
			menu(activity, R.id.repeat_mode_off);
			tap(activity, 0);
			Playlist playlist = service.getPlaylist();
			int last = playlist.size() - 1;
			// endTrack advances TRACK_MILLIS + 100, a little past the end of the track.
			endTrack();
			assertEquals(1, playlist.getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			tap(activity, last);
			endTrack();
			// With repeat off, the end of the last track keeps the index at the last track and
			// stops playback.
			assertEquals(last, playlist.getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

			// ONE_TRACK plays the track again; ALL_TRACKS wraps to the first.
			menu(activity, R.id.repeat_mode_single);
			tap(activity, 1);
			endTrack();
			assertEquals(1, playlist.getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			menu(activity, R.id.repeat_mode_all);
			tap(activity, last);
			endTrack();
			assertEquals(0, playlist.getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

			// Shuffle with repeat off: every track once, then stop.
			menu(activity, R.id.repeat_mode_off);
			menu(activity, R.id.shuffle_mode_on);
			tap(activity, 0);
			// Seeded with the tapped index 0. The loop runs until playback stops, and every track
			// that starts must be new, so the final size check proves each track played exactly
			// once.
			Set<Integer> played = new HashSet<>();
			played.add(0);

			while(service.isPlaying())
			{
				endTrack();

				if(service.isPlaying())
					assertTrue(played.add(playlist.getCurrentIndex()));
			}

			assertEquals(playlist.size(), played.size());
			menu(activity, R.id.shuffle_mode_off);
			close();
		}
	}

	@Test
	public void anotherScreenStaysIdleAndLeavesPlaybackAlone()
	{
		for(int i = 0; i < SCREENS.size(); i++)
		{
			// The track keeps playing in the service after this screen closes.
			Activity playing = open(SCREENS.get(i));
			tap(playing, 1);
			String title = rowTitle(playing, 1);
			close();

			// The next screen in the list, wrapping around: with three screens, i = 2 opens screen
			// 0.
			Activity other = open(SCREENS.get((i + 1) % SCREENS.size()));
			AudioService service = service();
			assertEquals("No track", text(other, R.id.track_title));
			assertEquals("0:00", text(other, R.id.time_total));
			assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
			assertEquals(-1, markedRow(other));
			// A screen that is not the one playing shows nothing selected, and its seek bar is
			// disabled.
			assertTrue(!other.findViewById(R.id.seekbar).isEnabled());

			// From no marked row, two nexts mark row 1 and the prev marks row 0, while the service
			// keeps playing the other screen's track at index 1.
			click(other, R.id.next);
			click(other, R.id.next);
			assertEquals(1, markedRow(other));
			click(other, R.id.prev);
			assertEquals(0, markedRow(other));
			assertEquals(title, service.getCurrentTitle());
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			assertEquals("No track", text(other, R.id.track_title));

			shadowOf(other).clickMenuItem(R.id.stop);
			AppHost.idle();
			close();
		}
	}

	@Test
	public void aTrackThatFailsToPrepareShowsTheError()
	{
		List<String> errors = new ArrayList<>();
		// Listens for the app's ERROR broadcast, with CATEGORY_DEFAULT so intents carrying that
		// category still match.
		IntentFilter filter = new IntentFilter("com.dralerio.laguterpopuleroffline.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent.getStringExtra("com.dralerio.laguterpopuleroffline.extra.ERROR_MESSAGE"));
			}
		}, filter);

		// Sources never finish preparing; the player reports the failure instead.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, -1));
		// Shadows are collected in creation order, so the last one belongs to the player made for
		// the tapped track.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		for(Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = open(screen);
			int last = ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
			tap(activity, last);
			// The player never finishes preparing, so the state stays Preparing until the error is
			// raised.
			assertEquals(AudioService.PlaybackState.Preparing, service().getPlaybackState());

			errors.clear();
			// Raises the error on the newest player with an unknown error code and an IO extra.
			players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			AppHost.idle();

			assertEquals(1, errors.size());
			// The error message begins with the track's title, and the title view shows the whole
			// message.
			assertTrue(errors.get(0).startsWith(rowTitle(activity, last)));
			assertEquals(errors.get(0), text(activity, R.id.track_title));
			assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
			close();
		}
	}

	@Test
	public void aPlayCarryingALoadIntentPlaysOnceThePlaylistIsLoaded()
	{
		// The screen saves its playlist when it stops.
		open(Audio581106.class);
		close();
		Context context = RuntimeEnvironment.getApplication();
		AudioService service = service();

		// First a saved playlist file, then a file that does not exist.
		for(String fileName : new String[] {"Audio581106_playlist.json", "missing.json"})
		{
			// As a download's autoplay intent is built.
			Intent play = new Intent("com.dralerio.laguterpopuleroffline.audio.action.PLAY", null, context, AudioService.class);
			play.putExtra("com.dralerio.laguterpopuleroffline.extra.TRACK_INDEX", 1);
			play.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_ID", "Audio581106/playlist_1");
			play.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_MANAGER_PREFIX", Audio581106_PlaylistManager.getActionPrefix());
			play.putExtra("com.dralerio.laguterpopuleroffline.extra.TITLE", "Tone E5");
			play.putExtra("com.dralerio.laguterpopuleroffline.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, fileName.length(), Audio581106_PlaylistManager.createLoadIntent(context, fileName), 0));
			context.startService(play);
			AppHost.idle();

			// When the load intent names a missing file, nothing plays.
			if(fileName.equals("missing.json"))
				assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
			else
			{
				assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
				assertEquals("Audio581106/playlist_1", service.getPlaylist().id);
				assertEquals(1, service.getPlaylist().getCurrentIndex());
				assertEquals("Tone E5", service.getCurrentItem().title);
				// The service's own stop action ends playback before the next round.
				context.startService(new Intent(service.getStopAction(), null, context, AudioService.class));
				AppHost.idle();
			}
		}

		// The manager later loading that playlist for another reason starts nothing.
		AudioService.playlistLoaded(service.getPlaylist());
		AppHost.idle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	private Activity open(Class<? extends Activity> screen)
	{
		// setup() drives the screen through create, start and resume before the pending work is
		// idled.
		controller = Robolectric.buildActivity(screen).setup();
		AppHost.idle();
		return(controller.get());
	}

	private void close()
	{
		// Does nothing when no screen is open, so tearDown can call it after a test has already
		// closed its screen.
		if(controller != null)
		{
			controller.pause().stop().destroy();
			controller = null;
			AppHost.idle();
		}
	}

	private static AudioService service()
	{
		return(AppHost.service(AudioService.class));
	}

	private static RecyclerView list(Activity activity)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measured exactly at 1080 by 4000 and laid out, so the list binds its rows.
		// findViewHolderForAdapterPosition returns null for a row that was never laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return(list);
	}

	private static void tap(Activity activity, int row)
	{
		list(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
		AppHost.idle();
	}

	private static String rowTitle(Activity activity, int row)
	{
		View item = list(activity).findViewHolderForAdapterPosition(row).itemView;
		return(((TextView)item.findViewById(R.id.row_title)).getText().toString());
	}

	// The row whose state icon shows, -1 for none.
	private static int markedRow(Activity activity)
	{
		RecyclerView list = list(activity);
		int marked = -1;

		for(int row = 0; row < list.getAdapter().getItemCount(); row++)
		{
			// The row's state icon is visible only on the current row. A second visible row fails
			// the assertion below.
			if(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_state).getVisibility() == View.VISIBLE)
			{
				assertEquals(-1, marked);
				marked = row;
			}
		}

		return(marked);
	}

	private static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		AppHost.idle();
	}

	private static void menu(Activity activity, int id)
	{
		shadowOf(activity).clickMenuItem(id);
		AppHost.idle();
	}

	private static String text(Activity activity, int id)
	{
		return(((TextView)activity.findViewById(id)).getText().toString());
	}

	private static void endTrack()
	{
		// The extra 100 ms carries the clock past the track's end, so the completion handling
		// runs.
		AppHost.advance(AppHost.TRACK_MILLIS + 100);
	}
}
