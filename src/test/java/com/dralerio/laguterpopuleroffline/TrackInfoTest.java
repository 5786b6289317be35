/*
 * Opens each screen in turn, asks for track info through a row's context menu, and reads the
 * AlertDialog that appears. Asset tags come from Robolectric's shadow MediaMetadataRetriever keyed
 * by file offset, and episode tags from the same shadow keyed by URL. The stream's figures come
 * from a server on port 18080, either the media server or a StatusPageServer with a set page, code
 * and hold. After recreation, showDialog(2) brings back the track info dialog and showDialog(3)
 * the progress dialog; close removes dialog 2 so the next request prepares it again. tearDown
 * stops whichever server the test started.
 */
package com.dralerio.laguterpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dralerio.laguterpopuleroffline.stubs.mediaserver.MediaServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from each screen's context menu: the tags of an asset and of a podcast episode, a
 * live stream's status from the stand-in server, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final List<Class<? extends Activity>> SCREENS = List.of(Audio581100.class, Audio581106.class, Audio597477.class);
	private static final String STREAM = "http://localhost:18080/stream";
	/**
	 * Multi-line sections are expected with their lines joined by the platform separator.
	 */
	private static final String LINE = System.lineSeparator();

	private MediaServer mediaServer;
	private ShoutcastMetadataTest.StatusPageServer statusServer;
	/**
	 * The controller of the screen that open returned last, kept so that tests can recreate or
	 * destroy that screen.
	 */
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp()
	{
		AppHost.start();
		// The shadow retriever knows a file descriptor by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown()
	{
		AppHost.stop();

		// Either server may be unset, since each test starts only the one it needs.
		if(mediaServer != null)
			mediaServer.stop();

		if(statusServer != null)
			statusServer.stop();
	}

	private Activity open(Class<? extends Activity> screen)
	{
		// setup brings the screen to resumed and visible, and idling lets its playlist load.
		controller = Robolectric.buildActivity(screen).setup();
		AppHost.idle();
		return controller.get();
	}

	private static TrackListAdapter adapter(Activity screen)
	{
		return (TrackListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
	}

	private static int find(Activity screen, AudioItem.Source source)
	{
		// The scan has no bound, so the playlist must hold an item of the given source.
		for(int i = 0; ; i++)
			if(adapter(screen).getItem(i).source == source)
				return i;
	}

	/** Chooses 'Track info' in the row's context menu, as a long press builds it. */
	private static void chooseTrackInfo(Activity screen, int position)
	{
		screen.onContextItemSelected(AppHost.contextItem(screen, position, R.string.audio_context_menu_track_info));
	}

	private static Dialog trackInfoDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog of this AlertDialog type counts; a dismissed dialog, or any other
		// type, gives null.
		return (dialog instanceof AlertDialog) && dialog.isShowing() ? dialog : null;
	}

	private static Dialog showTrackInfo(Activity screen, int position)
	{
		chooseTrackInfo(screen, position);
		// The dialog appears only once the info has been read, so the helper waits for it.
		AppHost.waitFor(() -> trackInfoDialog() != null);
		return trackInfoDialog();
	}

	/**
	 * Closes the track info dialog. Robolectric's showDialog prepares a dialog only when it makes
	 * it; removed, the next showDialog prepares it again, as Android does each time.
	 */
	private static void close(Activity screen, Dialog dialog)
	{
		dialog.dismiss();
		screen.removeDialog(2);
	}

	/** A section's text, or null when the dialog hides it. */
	private static String section(Dialog dialog, int textId)
	{
		TextView view = dialog.findViewById(textId);
		// A hidden section gives null, e.g. the album when no album tag was set.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndSurvivesRecreation() throws Exception
	{
		for(Class<? extends Activity> screenClass : SCREENS)
		{
			Activity screen = open(screenClass);
			int position = find(screen, AudioItem.Source.ASSET);
			AudioItem item = adapter(screen).getItem(position);

			try(AssetFileDescriptor file = screen.getAssets().openFd(item.uri))
			{
				// The key must match the transform set in setUp: "asset@" followed by the
				// descriptor's start offset. The descriptor is closed once the tags are stored.
				DataSource source = DataSource.toDataSource("asset@" + file.getStartOffset());
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
			}

			Dialog dialog = showTrackInfo(screen, position);
			assertEquals(item.title, section(dialog, R.id.title_text));
			assertEquals("Tone Maker", section(dialog, R.id.artist_text));
			// No album tag was added, so both the album section and its heading are hidden.
			assertNull(section(dialog, R.id.album_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
			assertEquals("2024", section(dialog, R.id.year_text));
			// An asset has no stream status.
			assertNull(section(dialog, R.id.shoutcast_text));
			assertEquals(item.description, section(dialog, R.id.description_text));

			// Robolectric's showDialog keeps no managed dialogs, so the recreated screen does not
			// bring dialog 2 back by itself: the test does it as the framework would, through
			// onCreateDialog and onPrepareDialog with the fields the screen restored.
			Dialog before = dialog;
			controller.recreate();
			AppHost.idle();
			controller.get().showDialog(2);
			dialog = trackInfoDialog();
			assertNotSame(before, dialog);
			assertEquals(screenClass.getSimpleName(), "Tone Maker", section(dialog, R.id.artist_text));
			assertEquals("2024", section(dialog, R.id.year_text));
			assertEquals(item.description, section(dialog, R.id.description_text));

			// Recreated while the tags are read, before a playlist the screen loads anew is back:
			// the progress dialog, restored as the framework would, reads them again.
			close(controller.get(), dialog);
			chooseTrackInfo(controller.get(), position);
			controller.recreate();
			controller.get().showDialog(3);
			AppHost.waitFor(() -> trackInfoDialog() != null);
			assertEquals(screenClass.getSimpleName(), "Tone Maker", section(trackInfoDialog(), R.id.artist_text));
			// Destroyed so that the next screen in the loop opens afresh.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void trackInfoOfRemoteTracksShowsTheStreamsFiguresAndTheEpisodesTags() throws Exception
	{
		for(Class<? extends Activity> screenClass : SCREENS)
		{
			// A server of its own for each screen, with one listener on the stream.
			mediaServer = PlaylistManagerTest.startServer(new MediaServer(18080, new File("stubs/mediaserver/files")));
			// Reading the response code completes the request, and the figures below expect one
			// current listener from it.
			HttpURLConnection listener = (HttpURLConnection)new URL(STREAM).openConnection();
			assertEquals(200, listener.getResponseCode());

			try
			{
				Activity screen = open(screenClass);
				int position = find(screen, AudioItem.Source.STREAM);
				AudioItem stream = adapter(screen).getItem(position);

				Dialog dialog = showTrackInfo(screen, position);
				// Audio581100 names the station under the title, the others the song playing.
				assertEquals(stream.title + LINE + LINE + (screenClass == Audio581100.class ? "Stand-in Radio" : "livetone.mp3"), section(dialog, R.id.title_text));
				// Each figure takes one line joined by LINE. The current-listeners text takes two
				// numbers, both 1 here.
				assertEquals(screen.getString(R.string.metadata_status_online) + LINE
						+ screen.getString(R.string.metadata_current_listeners, 1, 1) + LINE
						+ screen.getString(R.string.metadata_peak_listeners, 1) + LINE
						+ screen.getString(R.string.metadata_max_listeners, 32) + LINE
						+ screen.getString(R.string.metadata_bitrate, 32), section(dialog, R.id.shoutcast_text));
				assertNull(section(dialog, R.id.artist_text));
				assertNull(section(dialog, R.id.year_text));
				close(screen, dialog);

				// Audio581100 has no feed episodes, so only the other two screens check a remote
				// track.
				if(screenClass != Audio581100.class)
				{
					position = find(screen, AudioItem.Source.REMOTE);
					AudioItem episode = adapter(screen).getItem(position);
					// Episode tags are keyed by the episode's URL rather than by an offset.
					ShadowMediaMetadataRetriever.addMetadata(episode.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Host");
					ShadowMediaMetadataRetriever.addMetadata(episode.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

					dialog = showTrackInfo(screen, position);
					assertEquals(episode.title, section(dialog, R.id.title_text));
					assertEquals("Stand-in Host", section(dialog, R.id.artist_text));
					assertEquals("Tones", section(dialog, R.id.album_text));
					assertNull(section(dialog, R.id.year_text));
					assertNull(section(dialog, R.id.shoutcast_text));
					assertEquals(episode.description, section(dialog, R.id.description_text));
					close(screen, dialog);
				}
				controller.pause().stop().destroy();
			}
			finally
			{
				// Runs even when an assertion fails, so the port is freed for the next screen's
				// server.
				listener.disconnect();
				mediaServer.stop();
				mediaServer = null;
			}
		}
	}

	@Test
	public void cancellingTheProgressDialogStopsTheFetch() throws Exception
	{
		// The page parses well, so only the cancel can keep the track info dialog from opening.
		statusServer = PlaylistManagerTest.onPort18080(() -> new ShoutcastMetadataTest.StatusPageServer(18080));
		statusServer.page = "<html><body>1,1,1,32,1,32,Song</body></html>";

		for(Class<? extends Activity> screenClass : SCREENS)
		{
			Activity screen = open(screenClass);
			// The request count before this screen's fetch, used to wait for the held request once
			// it is released.
			int requests = statusServer.pageRequests;
			// A new latch for each screen holds that screen's status page request until it is
			// released.
			statusServer.hold = new CountDownLatch(1);

			chooseTrackInfo(screen, find(screen, AudioItem.Source.STREAM));
			// Right after the choice, the latest dialog is the progress dialog.
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			// cancel, not dismiss, so the dialog's cancel path runs.
			progress.cancel();
			AppHost.idle();

			// The server answers only now; the cancelled fetch opens no dialog.
			statusServer.hold.countDown();
			AppHost.waitFor(() -> statusServer.pageRequests > requests);
			// A short real-time pause lets the fetch post its result before the final idle, so any
			// dialog it opened would be seen.
			Thread.sleep(300);
			AppHost.idle();
			assertNull(screenClass.getSimpleName(), trackInfoDialog());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void assetThatCannotBeOpenedAndNoSelectedItemEndInTheirMessages()
	{
		for(Class<? extends Activity> screenClass : SCREENS)
		{
			Activity screen = open(screenClass);
			int position = find(screen, AudioItem.Source.ASSET);
			AudioItem item = adapter(screen).getItem(position);
			// Pointing the asset at a file that does not exist makes opening it fail.
			item.uri = "missing.ogg";

			chooseTrackInfo(screen, position);
			AppHost.idle();

			if(screenClass == Audio581106.class)
			{
				// Audio581106 shows what the item itself holds.
				Dialog dialog = trackInfoDialog();
				assertEquals(item.title, section(dialog, R.id.title_text));
				assertNull(section(dialog, R.id.artist_text));
				assertEquals(item.description, section(dialog, R.id.description_text));
				close(screen, dialog);
			}
			else
			{
				assertNull(trackInfoDialog());
				// Audio581100 reports that reading the info failed, and Audio597477 that the
				// selected item could not be got.
				assertEquals(screen.getString(screenClass == Audio581100.class ? R.string.error_getting_track_info : R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
			}

			// The progress dialog with no track chosen, as after the track was dropped.
			ShadowToast.reset();
			screen.showDialog(3);
			AppHost.idle();
			assertNull(trackInfoDialog());
			// With no track chosen, Audio581100 reports that nothing is selected, Audio581106 that
			// the info is unavailable, and Audio597477 the selected-item error.
			int message = screenClass == Audio581100.class ? R.string.error_track_info_no_current_selection
					: screenClass == Audio581106.class ? R.string.unable_to_get_track_info : R.string.error_could_not_get_selected_item;
			assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void aStatusPageThatDoesNotParseIsRemembered() throws Exception
	{
		statusServer = PlaylistManagerTest.onPort18080(() -> new ShoutcastMetadataTest.StatusPageServer(18080));
		// A 503 with an HTML error page gives no figures.
		statusServer.code = 503;
		statusServer.page = "<html><head><title>Service Unavailable</title></head><body><h1>Service Unavailable</h1></body></html>";

		for(Class<? extends Activity> screenClass : SCREENS)
		{
			Activity screen = open(screenClass);
			int position = find(screen, AudioItem.Source.STREAM);
			int requests = statusServer.pageRequests;

			Dialog dialog = showTrackInfo(screen, position);
			assertEquals(adapter(screen).getItem(position).title, section(dialog, R.id.title_text));
			assertNull(section(dialog, R.id.shoutcast_text));
			close(screen, dialog);
			// The first showing makes exactly one status page request.
			assertEquals(requests + 1, statusServer.pageRequests);

			// Asked again, also after recreation, the screen shows the track without fetching.
			close(screen, showTrackInfo(screen, position));
			controller.recreate();
			AppHost.idle();
			screen = controller.get();
			close(screen, showTrackInfo(screen, position));
			// Still one request after a second showing and a recreation, so the failed status
			// survives both.
			assertEquals(screenClass.getSimpleName(), requests + 1, statusServer.pageRequests);
			controller.pause().stop().destroy();
		}
	}
}
