/*
 * Checks Playlist on its own, without a screen: the JSON round trip through
 * Playlist.PlaylistLoader, how next and previous move the current index under each repeat mode,
 * the order shuffle produces, and Playlist.isExpandable over the screens' track type and file
 * arrays. The helpers build asset-only playlists of a given size. They walk them with COMPLETED
 * advances until next returns false, collecting each index reached.
 */
package com.dralerio.laguterpopuleroffline;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the playlist jobs rest on: the JSON file, moving between tracks, shuffling and what
 * makes a playlist expandable.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Builds count asset tracks named track0.ogg, Track 0 and so on, with no description and no
	 * playlist title. The current index starts at -1, as the repeat-mode test shows.
	 */
	private static Playlist playlist(int count)
	{
		List<AudioItem> items = new ArrayList<>();

		for(int i = 0; i < count; i++)
			items.add(new AudioItem("track" + i + ".ogg", "Track " + i, null, AudioItem.Source.ASSET));
		return new Playlist("test/playlist", null, items);
	}

	/**
	 * The starting index is not collected, only the index after each successful advance. Under
	 * ALL_TRACKS or ONE_TRACK, next keeps returning true, so the loop ends only for a playlist in
	 * OFF mode.
	 */
	private static List<Integer> walk(Playlist playlist)
	{
		List<Integer> visited = new ArrayList<>();

		while(playlist.next(Playlist.AdvanceReason.COMPLETED))
			visited.add(playlist.getCurrentIndex());
		return visited;
	}

	@Test
	public void jsonFileGivesThePlaylistBackWithItsWriteTime() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		List<AudioItem> items = new ArrayList<>();
		items.add(new AudioItem("tone.ogg", "Tone", "An asset", AudioItem.Source.ASSET));
		items.add(new AudioItem("http://localhost:18080/episode1.ogg", "Episode", null, AudioItem.Source.REMOTE));
		items.add(new AudioItem("http://localhost:18080/stream", "Radio", "Live", AudioItem.Source.STREAM));
		// The artist is set after construction, so the round trip also covers a field the
		// constructor does not take.
		items.get(1).artist = "Host";
		Playlist saved = new Playlist("Audio581106/playlist_1", "Feed title", items);
		saved.ownerName = "owner";
		saved.author = "Author";
		saved.genre = "Music";
		saved.artwork = "http://localhost:18080/artwork.png";
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Track 1 is made current before shuffle, so it leads the shuffled order, and the loaded
		// copy must start there too.
		saved.setCurrentIndex(1);
		saved.shuffle();

		// Taken before the write, so the loader's timestamp must fall between this time and the
		// time just after the read.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).write(context, "test_playlist.json");
		// A loader built without a playlist is opened on the same file name and then read. Its
		// timestamp and failure state are checked afterwards.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "test_playlist.json");
		Playlist loaded = loader.read(context);

		assertTrue((loader.timestamp >= before) && (loader.timestamp <= System.currentTimeMillis()));
		assertFalse(loader.hasFailed() || loader.isCancelled());
		assertEquals(saved.id, loaded.id);
		assertEquals("Feed title", loaded.title);
		assertEquals("owner", loaded.ownerName);
		assertEquals("Author", loaded.author);
		assertEquals("Music", loaded.genre);
		assertEquals(saved.artwork, loaded.artwork);
		// A description that was never set comes back as null.
		assertNull(loaded.description);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(3, loaded.size());

		for(int i = 0; i < 3; i++)
		{
			assertTrue(AudioItem.areSame(saved.getItem(i), loaded.getItem(i)));
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
		}
		assertEquals("Host", loaded.getItem(1).artist);
		// Sources survive the file: the REMOTE episode is cacheable and the STREAM item is live.
		assertTrue(loaded.getItem(1).isCacheable() && loaded.getItem(2).source.isLive());
		// The shuffled order comes back too.
		assertEquals(1, loaded.getCurrentIndex());

		// Four COMPLETED advances from index 1 in a three-track ALL_TRACKS playlist go past the
		// end. Matching indexes at each step show the order itself came back, not just the set.
		for(int i = 0; i < 4; i++)
		{
			saved.next(Playlist.AdvanceReason.COMPLETED);
			loaded.next(Playlist.AdvanceReason.COMPLETED);
			assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = playlist(3);

		// OFF: from no track to the first, then stops at both ends.
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals(List.of(0, 1, 2), walk(playlist));
		assertEquals(2, playlist.getCurrentIndex());
		// MANUAL advances are refused at the end too. From index 2 it takes two previous steps to
		// reach 0, where previous fails and the index stays put.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(playlist.previous() && playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From 0, previous wraps to the last index, 2, and a COMPLETED next from 2 wraps back to
		// 0.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());

		// ONE_TRACK stays at a track's end; the user's next and previous still move.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// A COMPLETED advance returns true but leaves the index at 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		// From 1 the two previous steps reach 0 and then wrap to 2, as under ALL_TRACKS.
		assertTrue(playlist.previous() && playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceInANewOrder()
	{
		Set<List<Integer>> orders = new HashSet<>();

		// Five playlists are shuffled from the same start, so more than one order is expected. All
		// five match only by a chance of one in 5040 to the fourth power, since seven tracks can
		// follow in 5040 orders.
		for(int round = 0; round < 5; round++)
		{
			Playlist playlist = playlist(8);
			playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			playlist.setCurrentIndex(5);
			playlist.shuffle();

			// The walk starts after index 5, so it must visit the other seven tracks once each.
			// Adding 5 back gives all eight indexes.
			List<Integer> visited = walk(playlist);
			Set<Integer> all = new HashSet<>(visited);
			all.add(5);
			assertEquals(7, visited.size());
			assertEquals(8, all.size());
			orders.add(visited);

			// previous goes back along the same order, to the track that was current.
			for(int i = visited.size() - 2; i >= 0; i--)
			{
				assertTrue(playlist.previous());
				assertEquals(visited.get(i).intValue(), playlist.getCurrentIndex());
			}
			assertTrue(playlist.previous());
			assertEquals(5, playlist.getCurrentIndex());
			assertFalse(playlist.previous());
		}
		assertTrue(orders.size() > 1);

		// A playlist put in SHUFFLE mode without shuffle() still plays each track once.
		Playlist unshuffled = playlist(6);
		unshuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertEquals(6, new HashSet<>(walk(unshuffled)).size());
	}

	@Test
	public void aPlaylistIsExpandableWhenItHoldsAPodcastFeed()
	{
		Context context = RuntimeEnvironment.getApplication();

		// False only for Audio581100's arrays, the same split that hasFeed makes in
		// PlaylistScreenTest.
		assertFalse(Playlist.isExpandable(context, R.array.Audio581100_track_types, R.array.Audio581100_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio581106_track_types, R.array.Audio581106_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio597477_track_types, R.array.Audio597477_track_files));
	}
}
